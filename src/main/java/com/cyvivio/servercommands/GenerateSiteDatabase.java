package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to generate site database
 */
public class GenerateSiteDatabase extends Message {
    /**
     * Constructor
     * @param siteName Name of the site
     */
    public GenerateSiteDatabase(final String siteName) {
        // Carries nothing but the site name and the ids OperationIDStorage holds at construction.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /** Empty constructor */
    public GenerateSiteDatabase() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
