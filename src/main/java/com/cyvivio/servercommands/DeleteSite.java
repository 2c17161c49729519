package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to delete the site with the given id. deleteCyvivioDb has no setter, so it stays false
 * after the no-arg constructor.
 */
public class DeleteSite extends Message {
    private long id;
    private boolean deleteCyvivioDb;

    public DeleteSite(String cyvivioSite, long id, boolean deleteCyvivioDb) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
        this.deleteCyvivioDb = deleteCyvivioDb;
    }

    public DeleteSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isDeleteCyvivioDb() {
        return deleteCyvivioDb;
    }
}
