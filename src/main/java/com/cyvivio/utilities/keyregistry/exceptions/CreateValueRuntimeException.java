/*
 * Unchecked wrapper that keeps both a message and the causing exception.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class CreateValueRuntimeException extends RuntimeException {
    public CreateValueRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
