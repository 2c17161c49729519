/*
 * Message with the new params, name and mapped flag for one transfer session row, addressed by
 * site id and row id. The six-argument constructor stores them as given and takes the operation
 * and user ids from OperationIDStorage.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to update one Transfer Session row of a site.
 */
public class UpdateTransferSession extends Message {

    /**
     * Both ids are primitives, so a message built with the no-arg constructor addresses site 0,
     * row 0 until the setters run.
     */
    private long siteId;
    private long id;
    /**
     * Opaque text; nothing in this class parses it.
     */
    private String params;
    private String name;
    /**
     * Its bean accessors are isIsmapped and setIsmapped.
     */
    private boolean ismapped;

    public UpdateTransferSession() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public UpdateTransferSession(String cyvivioSite, long siteId, long id, String params, String name, boolean ismapped) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.id = id;
        this.params = params;
        this.name = name;
        this.ismapped = ismapped;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIsmapped() {
        return ismapped;
    }

    public void setIsmapped(boolean ismapped) {
        this.ismapped = ismapped;
    }
}
