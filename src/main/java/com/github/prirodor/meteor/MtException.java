/*
 * A checked exception that carries only a message, with no cause.
 */
package com.github.prirodor.meteor;

public class MtException extends Exception {
    public MtException(String message) {
        super(message);
    }
}
