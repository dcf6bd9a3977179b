/*
 * Listener whose single method receives four values, typed by the method's own type parameters.
 */
package com.github.prirodor.bilisound.callback;

public interface Callback4<A, B, C, D> {
    <A, B, C, D> void onCallback(A obj1, B obj2, C obj3, D obj4);
}
