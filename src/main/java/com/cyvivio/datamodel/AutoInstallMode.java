/*
 * Maps the site's auto-install setting to the integer stored for it and back.
 */
package com.cyvivio.datamodel;

/**
 * Stored as its numeric value in SITE.AUTO_INSTALL_MODE.
 */
public enum AutoInstallMode {
    DISABLED(0), FULL_AUTO(1);
    private final int value;

    AutoInstallMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unlike the inherited valueOf(String), an unknown number does not throw: 7 matches no
     * constant and returns DISABLED.
     */
    public static AutoInstallMode valueOf(int value) {
        for (AutoInstallMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return DISABLED;
    }
}
