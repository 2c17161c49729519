/*
 * Checked exception for lookups that find no matching entity.
 */
package com.cyvivio.server.db;

public class DisEntityNotFoundException extends Exception {
    public DisEntityNotFoundException(String message) {
        super(message);
    }
}
