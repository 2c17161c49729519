package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to import site hosts aliases
 */
public class ImportAliases extends Message {
    /** ID of site whose hosts aliases should be imported */
    private long siteId;

    /**
     * Constructor
     * @param siteName Name of site
     * @param siteId ID of site
     */
    public ImportAliases(final String siteName, final long siteId) {
        // The site name goes to the Message base and the site id is kept here; nothing checks that
        // they match.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
    }

    /**
     * Empty constructor
     */
    public ImportAliases() {
        // siteId stays 0 until setSiteId is called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Set ID of site whose hosts aliases should be imported
     * @param siteId ID of site
     */
    public void setSiteId(final long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get ID of site whose hosts aliases should be imported
     * @return ID of site
     */
    public long getSiteId() {
        return siteId;
    }
}
