package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to import site Unc storages
 */
public class ImportUncStorages extends Message {
    /** ID of site whose Unc storages should be imported */
    private long siteId;
    /** Whether to Reset Unc storages or not */
    private boolean resetUncStorages;

    /**
     * Constructor
     * @param siteName Name of site
     * @param siteId ID of site
     * @param resetUncStorages if all previous UNC storages should be deleted
     */
    public ImportUncStorages(final String siteName, final long siteId, final boolean resetUncStorages) {
        // The site is named twice: by name in the Message base and by siteId here. The code does
        // not check that the two agree.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.resetUncStorages = resetUncStorages;
    }

    /**
     * Empty constructor
     */
    public ImportUncStorages() {
        // siteId stays 0 and resetUncStorages stays false until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Set ID of site whose Unc storages should be imported
     * @param siteId ID of site
     */
    public void setSiteId(final long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get ID of site whose Unc storages should be imported
     * @return ID of site
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Whether to Reset uncStorages or not
     * @return True if should reset uncStorages
     */
    public boolean isResetUncStorages() {
        return resetUncStorages;
    }

    /**
     * Set Whether to Reset uncStorages or not
     * @param resetUncStorages whether to Reset uncStorages or not
     */
    public void setResetUncStorages(final boolean resetUncStorages) {
        // Can be changed after construction, so the value read is whatever was set last.
        this.resetUncStorages = resetUncStorages;
    }
}
