/*
 * Request to remove the tag tagId from the hosts listed in hostIds on a site. The id list is
 * stored by reference, and the no-arg constructor leaves it null and tagId 0.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class DeleteTagOnHost extends Message {
    private long tagId;
    private List<Long> hostIds;

    public DeleteTagOnHost(String cyvivioSite, List<Long> hostIds, long tagId) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostIds = hostIds;
        this.tagId = tagId;
    }

    public DeleteTagOnHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public long getTagId() {
        return tagId;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }
}
