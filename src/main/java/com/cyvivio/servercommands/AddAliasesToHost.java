/*
 * Request to attach the alias ids in aliasIds to the host with id hostId on the given site. The
 * list is kept by reference, not copied, so changes the caller makes afterwards show up in the
 * message.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class AddAliasesToHost extends Message {
    private List<Long> aliasIds;
    private long hostId;

    public AddAliasesToHost(String cyvivioSite, long hostId, List<Long> aliasIds) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostId = hostId;
        this.aliasIds = aliasIds;
    }

    public AddAliasesToHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public long getHostId() {
        return hostId;
    }

    public List<Long> getAliasIds() {
        return aliasIds;
    }
}
