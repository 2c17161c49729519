/*
 * Checked exception MessageProcessor.addHandler throws when a handler for the same message type is
 * already registered.
 */
package com.cyvivio.exceptions;

public class DuplicateName extends Exception {

    public DuplicateName(String message) {
        super(message);
    }

}
