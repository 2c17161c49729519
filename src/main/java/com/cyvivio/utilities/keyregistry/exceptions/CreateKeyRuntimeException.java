/*
 * Unchecked wrapper holding only a cause; its message becomes the cause's toString().
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class CreateKeyRuntimeException extends RuntimeException {
    public CreateKeyRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
