/*
 * Single-method callback that receives two values, typed A and B.
 */
package com.github.prirodor.cappuccino.callback;

public interface Callback2<A, B> {
	public void onCallback(A param0, B param1);
}
