/*
 * Request to attach the tag with id tagId to the hosts whose ids are in hostIds on the given site.
 * The host list is stored as passed, so it may be null or empty, and the no-arg constructor leaves
 * it null and tagId 0.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class AddTagForHost extends Message {
    private List<Long> hostIds;
    private long tagId;

    public AddTagForHost(String cyvivioSite, List<Long> hostIds, long tagId) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostIds = hostIds;
        this.tagId = tagId;
    }

    public AddTagForHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public long getTagId() {
        return tagId;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

 }
