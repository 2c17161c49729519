package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to import site Transfer Sessions
 */
public class ImportTransferSessions extends Message {
    /** ID of site whose Transfer Sessions should be imported */
    private long siteId;
    /** Whether to Reset TransferSessions or not */
    private boolean resetTransferSessions;

    /**
     * Constructor 
     * @param siteName Site name
     * @param siteId Site id
     * @param resetTransferSessions Whether to Reset TransferSessions or not
     */
    public ImportTransferSessions(final String siteName, final long siteId, final boolean resetTransferSessions) {
        // The site is named twice: by name in the Message base and by siteId here. The code does
        // not check that the two agree.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.resetTransferSessions = resetTransferSessions;
    }

    /**
     * Empty constructor
     */
    public ImportTransferSessions() {
        // siteId stays 0 and resetTransferSessions stays false until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Set ID of site whose Transfer Sessions should be imported
     * @param siteId ID of site
     */
    public void setSiteId(final long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get ID of site whose Transfer Sessions should be imported
     * @return ID of site
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Whether to Reset TransferSessions or not
     * @return True if should reset TransferSessions
     */
    public boolean isResetTransferSessions() {
        return resetTransferSessions;
    }

    /**
     * Set Whether to Reset TransferSessions or not
     * @param resetTransferSessions whether to Reset TransferSessions or not
     */
    public void setResetTransferSessions(final boolean resetTransferSessions) {
        // Can be changed after construction, so the value read is whatever was set last.
        this.resetTransferSessions = resetTransferSessions;
    }
}
