/*
 * Command message that carries a site name and a numeric site id, which setSiteId can replace.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class UpdateHostAliasesInCyvivioDb extends Message {

    private long siteId;

    public UpdateHostAliasesInCyvivioDb(String cyvivioSite, long siteId) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The id is kept apart from the site name that is handed to the superclass.
        this.siteId = siteId;

    }
    
    public UpdateHostAliasesInCyvivioDb() {
        // siteId starts at 0 here until setSiteId is called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getSiteId() {
        return siteId;
    }
}
