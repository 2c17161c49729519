/*
 * Request with no fields of its own. The site to approve travels only in the Message base, set
 * from the siteName constructor argument.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ApproveSiteConfiguration extends Message {

    public ApproveSiteConfiguration(String siteName) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public ApproveSiteConfiguration() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
}
