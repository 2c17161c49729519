/*
 * Command message that carries only a site name; both constructors stamp it with the operation id
 * and user id that OperationIDStorage returns when the object is created.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ResetInstalledVersionsOnSite extends Message {

    /**
     * Reset Installed Versions Command
     * 
     * @param siteName
     */
    public ResetInstalledVersionsOnSite(String siteName) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
    
    public ResetInstalledVersionsOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
