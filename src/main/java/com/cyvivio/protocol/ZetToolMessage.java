/*
 * Message naming one host on a site, with site and host name set by the constructor, or the host
 * name set later.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

public class ZetToolMessage extends Message{
    private String hostName;

    public ZetToolMessage(String cyvivio_site, String hostName) {
        super(cyvivio_site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostName = hostName;
    }

    /**
     * Uses an empty site, and hostName stays null until setHostName.
     */
    public ZetToolMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
