/*
 * Carries only a site id, which also serves as its entity id, so every notification for one site
 * has the same id.
 */
package com.cyvivio.datamodel;

/**
 * Change-notification entity: tells clients that the version report of a site changed.
 */
public class VersionReport implements DisEntity {
    private final long siteId;

    public VersionReport(long siteId) {
        this.siteId = siteId;
    }

    @Override
    public long getId() {
        return siteId;
    }
}
