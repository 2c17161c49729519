/*
 * Plain holder for one install delay group, filled through setters with no checks. Only id and
 * installationDelay can be read back; name and predefined can only be written.
 */
package com.cyvivio.datamodel;

/**
 * One row of VERSION_INSTALL_DELAY: a group of hosts that waits installationDelay msec before installing.
 */
public class DelayGroup {
    private long id;
    private String name;
    private boolean predefined;
    private long installationDelay;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public long getInstallationDelay() {
        return installationDelay;
    }

    public void setInstallationDelay(long installationDelay) {
        this.installationDelay = installationDelay;
    }
}
