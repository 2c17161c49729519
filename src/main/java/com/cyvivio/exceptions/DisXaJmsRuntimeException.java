/*
 * Unchecked exception carrying only a message; MessageHandler throws it after rolling back an XA
 * transaction.
 */
package com.cyvivio.exceptions;

/**
 * Exceptions wrapper for lambda.
 */
public class DisXaJmsRuntimeException extends RuntimeException {

    public DisXaJmsRuntimeException(String message) {
        super(message);
    }

}
