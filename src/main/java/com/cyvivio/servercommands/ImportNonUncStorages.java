package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to import site Non-Unc storages
 */
public class ImportNonUncStorages extends Message {
    /** ID of site whose Non-Unc storages should be imported */
    private long siteId;
    /**
     * Whether all previous Non-UNC storages are to be deleted; false unless set.
     */
    private boolean resetNonUncStorages;

    /**
     * Constructor
     * @param siteName Name of site
     * @param siteId ID of site
     * @param resetNonUnsStorages if all previous Non-UNC storages should be deleted
     */
    public ImportNonUncStorages(final String siteName, final long siteId, final boolean resetNonUnsStorages) {
        // The site name goes to the Message base and the site id is kept here; nothing checks that
        // they agree.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.resetNonUncStorages = resetNonUnsStorages;
    }

    /**
     * Empty constructor
     */
    public ImportNonUncStorages() {
        // siteId stays 0 and resetNonUncStorages stays false until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Set ID of site whose Non-Unc storages should be imported
     * @param siteId ID of site
     */
    public void setSiteId(final long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get ID of site whose Non-Unc storages should be imported
     * @return ID of site
     */
    public long getSiteId() {
        return siteId;
    }

    public boolean isResetNonUncStorages() {
        return resetNonUncStorages;
    }

    public void setResetNonUncStorages(final boolean resetNonUncStorages) {
        this.resetNonUncStorages = resetNonUncStorages;
    }
}
