/*
 * Declares an annotation with one required string value.
 */
package com.github.prirodor.cappuccino.logger;

public @interface LoggerTag {
    String value();
}
