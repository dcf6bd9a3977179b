/*
 * Listener whose single method receives one value; the method declares its own type parameter T.
 */
package com.github.prirodor.bilisound.callback;

public interface Callback1<T> {
    <T> void onCallback(T obj);
}
