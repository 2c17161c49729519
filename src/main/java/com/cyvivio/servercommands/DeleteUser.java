/*
 * Request to delete the user with the given id on a site. id is 0 after the no-arg constructor
 * until setId sets it.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class DeleteUser extends Message {

    private long id;

    public DeleteUser(String cyvivioSite, long id) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
    }

    public DeleteUser() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
