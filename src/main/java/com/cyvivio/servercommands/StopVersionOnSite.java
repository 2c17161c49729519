package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class StopVersionOnSite extends Message {

    private boolean stopAllCyvivioProcesses;

    /**
     * 	Stops the Cyvivio version on the site
     *  
     * @param siteName
     * @param stopAllCyvivioProcesses whether all Cyvivio processes are stopped on all hosts
     */
    public StopVersionOnSite(String siteName, boolean stopAllCyvivioProcesses) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.stopAllCyvivioProcesses = stopAllCyvivioProcesses;
    }
    
    /**
     * stopAllCyvivioProcesses stays false here; no setter is declared, so only the two-argument
     * constructor sets it.
     */
    public StopVersionOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public boolean isStopAllCyvivioProcesses() {
        return stopAllCyvivioProcesses;
    }
}
