/*
 * Listener whose single method receives three values, typed by the method's own type parameters.
 */
package com.github.prirodor.bilisound.callback;

public interface Callback3<A, B, C> {
    <A, B, C> void onCallback(A obj1, B obj2, C obj3);
}
