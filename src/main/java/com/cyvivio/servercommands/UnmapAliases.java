/*
 * Command message that carries a site name and a list of alias ids, with no setters.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class UnmapAliases extends Message {

    private List<Long> aliasIds;
    
    public UnmapAliases(String cyvivioSite, List<Long> aliasIds) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.aliasIds = aliasIds;
    }

    public UnmapAliases() {
        // For an object built this way, getAliasIds returns null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public List<Long> getAliasIds() {
        return aliasIds;
    }
}
