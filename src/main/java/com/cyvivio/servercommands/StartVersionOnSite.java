/*
 * Command message that carries a site name and one flag, runDataIntegrity, which
 * isRunDataIntegrity reads back.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class StartVersionOnSite extends Message {
    
    /**
     * No setter exists, so only the two-argument constructor can make this true.
     */
    private boolean runDataIntegrity;

    /**
     * Starts the Cyvivio version on the site
     * 
     * @param siteName
     * @param runDataIntegrity
     */
    public StartVersionOnSite(String siteName, boolean runDataIntegrity) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.runDataIntegrity = runDataIntegrity;
    }
    
    public StartVersionOnSite() {
        // runDataIntegrity stays false with this constructor.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public boolean isRunDataIntegrity() {
        return runDataIntegrity;
    }
}
