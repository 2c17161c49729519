/*
 * Command message that carries a site name, a numeric site id, and an old and a new path string,
 * each with a getter and a setter.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class UpdateUncStorage extends Message {

    private long siteId;
    private String oldPath;
    private String newPath;
    
    public UpdateUncStorage() {
        // siteId is 0 and both paths are null until the setters are called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public UpdateUncStorage(String cyvivioSite, long siteId, String oldPath, String newPath) {
        // oldPath and newPath are adjacent String parameters, so passing them in swapped order
        // still compiles.
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }
}
