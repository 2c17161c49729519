/*
 * Request to delete a version, hotfix and revision from a site, together with the ids listed in
 * idsForDelete. The identity strings are fixed by the full constructor, and only the id list can
 * be replaced, through its setter.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class DeleteVersionFromSite extends Message {
    private String siteName;
    private String version;
    private String hotfix;
    private String revision;
    /**
     * Stored by reference, and null after the no-arg constructor.
     */
    private List<Long> idsForDelete;

    public DeleteVersionFromSite(String siteName, String version, String hotfix,
            String revision, List<Long> idsForDelete)  {
        // siteName goes to the Message base and is also kept in its own field, so getSiteName
        // reads the local copy.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteName = siteName;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.idsForDelete = idsForDelete;
    }

    public DeleteVersionFromSite() {
        super("" , OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
    }

    public String getVersion() {
        return version;
    }

    public String getHotfix() {
        return hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public List<Long> getIdsForDelete() {
        return idsForDelete;
    }

    public void setIdsForDelete(List<Long> idsForDelete) {
        this.idsForDelete = idsForDelete;
    }
}
