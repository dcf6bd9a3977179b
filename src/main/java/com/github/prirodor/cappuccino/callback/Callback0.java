/*
 * Callback with no arguments, run through its single onCallback method.
 */
package com.github.prirodor.cappuccino.callback;

public interface Callback0 {
    public void onCallback();
}
