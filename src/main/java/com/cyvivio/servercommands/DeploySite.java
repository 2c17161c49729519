/*
 * Request to deploy the named site; the name goes both to the Message base and into siteName.
 * After the no-arg constructor siteName stays null, with no setter to change it.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class DeploySite extends Message {

    private String siteName;

    public DeploySite(String siteName)  {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteName = siteName;
    }

    public DeploySite () {
        super("" , OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
    }
}
