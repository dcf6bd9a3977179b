/*
 * Single-method callback that receives one value of type T.
 */
package com.github.prirodor.cappuccino.callback;

public interface Callback1<T> {
	public void onCallback(T param0);
}
