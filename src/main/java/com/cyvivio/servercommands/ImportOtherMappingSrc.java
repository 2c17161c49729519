package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Message for importing Other Sources Mapping
 */
public class ImportOtherMappingSrc extends Message{
    /** ID of site whose Other Mappings Sources should be imported */
    private long siteId;
    /** whether to delete previous Other Mappings Sources or not */
    private boolean resetOtherMapping;

    /**
     * Constructor
     *
     * @param siteName Name of site
     * @param siteId ID of site
     * @param resetOtherMapping whether to delete previous Other Mappings Sources or not
     */
    public ImportOtherMappingSrc(final String siteName, final long siteId, final boolean resetOtherMapping) {
        // The site is named twice: by name in the Message base and by siteId here. The code does
        // not check that the two agree.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.resetOtherMapping = resetOtherMapping;
    }

    /**
     * Empty constructor
     */
    public ImportOtherMappingSrc() {
        // siteId stays 0 and resetOtherMapping stays false until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Set ID of site whose Other Mappings should be imported
     * @param siteId ID of site
     */
    public void setSiteId(final long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get ID of site whose Other Mappings should be imported
     * @return ID of site
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Whether to delete previous Other Mappings or not
     * @return true if previous Other Mappings should be deleted
     */
    public boolean isResetOtherMapping() {
        return resetOtherMapping;
    }

    /**
     * Set boolean flag whether to delete previous Other Mappings
     * @param resetOtherMapping boolean flag
     */
    public void setResetOtherMapping(final boolean resetOtherMapping) {
        // Can be changed after construction, so the value read is whatever was set last.
        this.resetOtherMapping = resetOtherMapping;
    }
}
