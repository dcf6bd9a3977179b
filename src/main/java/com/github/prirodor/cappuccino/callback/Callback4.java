/*
 * Single-method callback that receives four values, typed A through D.
 */
package com.github.prirodor.cappuccino.callback;

public interface Callback4<A, B, C, D> {
	public void onCallback(A param0, B param1, C param2, D param3);
}
