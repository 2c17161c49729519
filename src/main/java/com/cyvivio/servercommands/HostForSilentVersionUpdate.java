/*
 * Carries a host name together with a site name; both constructors pass the operation and user ids
 * read from OperationIDStorage, plus -1, to the Message base.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class HostForSilentVersionUpdate extends Message {
    private String hostName;
    public HostForSilentVersionUpdate(String site, String hostName) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostName = hostName;
    }
    /**
     * Empty constructor
     */
    public HostForSilentVersionUpdate() {
        // The site is empty and hostName stays null until setHostName is called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
