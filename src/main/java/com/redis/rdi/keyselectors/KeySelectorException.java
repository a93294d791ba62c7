/*
 * Checked exception thrown when a key cannot be derived from an event, optionally carrying a
 * cause.
 */
package com.redis.rdi.keyselectors;

public class KeySelectorException extends Exception {

    public KeySelectorException(String message) {
        super(message);
    }

    public KeySelectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
