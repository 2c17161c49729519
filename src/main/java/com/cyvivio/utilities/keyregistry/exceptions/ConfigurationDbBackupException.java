package com.cyvivio.utilities.keyregistry.exceptions;

/***
 * This exception is raised whenever something prevents the system from creating
 * a backup for the config db
 */
public class ConfigurationDbBackupException extends Exception {

    /**
     * Checked. It carries only a message and no cause.
     */
    public ConfigurationDbBackupException(String msg) {
        super(msg);
    }
}
