package com.cyvivio.utilities.keyregistry.exceptions;

/**
  * Raised when the config db is found to be corrupted.
  */
public class ConfigurationDbCorruptedException extends Exception {

    /**
     * Checked. It carries only a message and no cause.
     */
    public ConfigurationDbCorruptedException(String msg) {
        super(msg);
    }
}
