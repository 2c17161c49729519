/*
 * Checked failure raised for deletions and for missing paths or values when editing.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class DeletingRegKeyException extends Exception {
    public DeletingRegKeyException(String s) {
        super(s);
    }

    public DeletingRegKeyException(String s, Throwable cause) {
        super(s, cause);
    }
}
