package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ScanInstalledVersionsOnSite extends Message {

    /**
     * Scans the Cyvivio Server hosts and updates Installed Versions
     * 
     * @param siteName
     */
    public ScanInstalledVersionsOnSite(String siteName) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
    
    /**
     * The no-argument form passes an empty site name to the base message, not null.
     */
    public ScanInstalledVersionsOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
