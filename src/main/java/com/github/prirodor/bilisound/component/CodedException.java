/*
 * Checked exception with a message; its constructor always sets code to -1.
 */
package com.github.prirodor.bilisound.component;

public final class CodedException extends Exception {
    int code = 0;

    public CodedException(String msg) {
        super(msg);
        code = -1;
    }
}
