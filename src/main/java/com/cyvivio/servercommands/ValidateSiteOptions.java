/*
 * Command message that carries a site name, a creation request id string and a numeric site id,
 * all fixed at construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ValidateSiteOptions extends Message {

    private String creationRequestId;
    private long siteId;

    public ValidateSiteOptions(String siteName, String creationRequestId, long siteId) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.creationRequestId = creationRequestId;
        this.siteId = siteId;
    }    

    public ValidateSiteOptions() {
        // For an object built this way, creationRequestId is null and siteId is 0.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getCreationRequestId() {
        return creationRequestId;
    }

    public long getSiteId() {
        return siteId;
    }
}
