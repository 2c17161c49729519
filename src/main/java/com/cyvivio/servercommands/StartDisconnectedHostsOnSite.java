/*
 * Command message that carries a site name and a list of host ids held as Long values.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.ArrayList;
import java.util.List;

public class StartDisconnectedHostsOnSite extends Message {

    private List<Long> hostIds;

    /**
     * Start disconnected hosts on the site
     * 
     * @param siteName
     * @param hostIds
     */
    public StartDisconnectedHostsOnSite(String siteName, List<Long> hostIds) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Stores the given list reference, so a null argument makes getHostIds return null.
        this.hostIds = hostIds;
    }
    
    public StartDisconnectedHostsOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Starts with an empty list, so getHostIds is non-null until setHostIds replaces it.
        this.hostIds= new ArrayList<>();
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }
}
