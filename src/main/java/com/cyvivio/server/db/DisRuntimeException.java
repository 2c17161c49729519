/*
 * Unchecked exception carrying a message; callers need not declare it.
 */
package com.cyvivio.server.db;

public class DisRuntimeException extends RuntimeException {
    public DisRuntimeException(String message) {
        super(message);
    }
}
