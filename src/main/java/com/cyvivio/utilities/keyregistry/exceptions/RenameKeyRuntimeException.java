/*
 * Unchecked wrapper holding only a cause; its message becomes the cause's toString().
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class RenameKeyRuntimeException extends RuntimeException {
    public RenameKeyRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
