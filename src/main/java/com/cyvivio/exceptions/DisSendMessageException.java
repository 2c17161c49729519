package com.cyvivio.exceptions;

/**
 * Exception for throwing during sending message to client.
 */
public class DisSendMessageException extends Exception {

    /**
     * Keeps the underlying cause so its stack trace stays attached to the send failure.
     */
    public DisSendMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
