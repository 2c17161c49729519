package com.cyvivio.exceptions;

/**
 * Exception for validation steps on the server's side.
 */
public class ValidationException extends Exception {

    /**
     * Checked, so callers must handle or declare it; only a message is kept.
     */
    public ValidationException(String message) {
        super(message);
    }
}
