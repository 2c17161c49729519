/*
 * Checked failure of a create operation, with or without an underlying cause.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class CouldNotCreateRegKeyException extends Exception {

    public CouldNotCreateRegKeyException(String msg){
        super(msg);
    }

    public CouldNotCreateRegKeyException(String msg, Throwable cause){
        super(msg, cause);
    }
}
