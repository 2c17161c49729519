package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to refresh site licenses
 */
public class RefreshSiteLicenses extends Message {
    /** version of software */
    private String version;
    /** hotfix of software */
    private String hotfix;
    /** revision of software */
    private String revision;

    /**
     * Basic constructor
     * @param site site name
     * @param version version of software
     * @param hotfix hotfix of software
     * @param revision revision of software
     */
    public RefreshSiteLicenses(final String site, final String version, final String hotfix, final String revision) {
        // The site name is only passed to the Message base; this class keeps no site field and has
        // no getter for it.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    /** Empty constructor */
    public RefreshSiteLicenses() {
        // version, hotfix and revision stay null. There are no setters, so they stay null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * get version
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * get revision
     * @return revision
     */
    public String getRevision() {
        return revision;
    }

    /**
     * get hotfix
     * @return hotfix
     */
    public String getHotfix() {
        return hotfix;
    }
}
