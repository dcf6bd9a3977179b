/*
 * Listener with a single no-argument method, for notifications that carry no data.
 */
package com.github.prirodor.bilisound.callback;

public interface Callback0 {
    void onCallback();
}
