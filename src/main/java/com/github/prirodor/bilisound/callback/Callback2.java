/*
 * Listener whose single method receives two values, typed by the method's own A and B.
 */
package com.github.prirodor.bilisound.callback;

public interface Callback2<A, B> {
    <A, B> void onCallback(A obj1, B obj2);
}
