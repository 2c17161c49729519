/*
 * Checked error used when a requested key path or value name is absent.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

public class RegKeyDoesNotExistException extends Exception {
    public RegKeyDoesNotExistException(String s) {
        super(s);
    }
}
