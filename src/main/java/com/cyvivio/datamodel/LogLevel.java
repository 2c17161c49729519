/*
 * Log severities; toString returns the stored label, which equals each constant name.
 */
package com.cyvivio.datamodel;

public enum LogLevel {
    INFO("INFO"), ERROR("ERROR"), WARNING("WARNING");
    private final String text;

    LogLevel(final String message) {
        text = message;
    }

    public String toString() {
        return text;
    }
}
