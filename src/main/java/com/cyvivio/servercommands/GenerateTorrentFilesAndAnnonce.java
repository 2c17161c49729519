package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to generate torrent files and annonce site
 */
public class GenerateTorrentFilesAndAnnonce extends Message {
    /**
     * Constructor
     * @param siteName Name of the site
     */
    public GenerateTorrentFilesAndAnnonce(final String siteName) {
        // Only the site name and the ids read from OperationIDStorage at construction travel with
        // this command.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /** Empty constructor */
    public GenerateTorrentFilesAndAnnonce() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
