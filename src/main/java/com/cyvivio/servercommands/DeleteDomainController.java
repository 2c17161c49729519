/*
 * Request to delete the domain controller whose id is carried in id. The no-arg constructor leaves
 * id at 0 until setId is called.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class DeleteDomainController extends Message {

    private long id;

    public DeleteDomainController(String cyvivioSite, long id) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
    }

    public DeleteDomainController() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
