/*
 * Single-method callback that receives three values, typed A, B and C.
 */
package com.github.prirodor.cappuccino.callback;

public interface Callback3<A, B, C> {
	public void onCallback(A param0, B param1, C param2);
}
