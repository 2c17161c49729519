/*
 * Request to delete the hosts named in hosts on a site. The list is stored by reference and this
 * class has no setter for it, so after the no-arg constructor it stays null.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class DeleteHost extends Message {
    private List<String> hosts;


    public DeleteHost(String cyvivioSite, List<String> hosts) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hosts = hosts;
    }

    public DeleteHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public List<String> getHosts() {
        return hosts;
    }
}
