/*
 * A checked exception that carries a message and, optionally, the Throwable that caused it.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class OperationFailedException extends Exception {
    public OperationFailedException(String s) {
        super(s);
    }

    public OperationFailedException(String s, Throwable cause) {
        super(s, cause);
    }
}
