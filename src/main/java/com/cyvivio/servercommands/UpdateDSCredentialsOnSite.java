/*
 * Command message that carries a site name and version, hotfix and revision strings, all set once
 * in the four-argument constructor.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class UpdateDSCredentialsOnSite extends Message {

    private String siteName;
    private String version;
    private String hotfix;
    private String revision;

    public UpdateDSCredentialsOnSite(String siteName, String version, String hotfix, String revision) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The site name is also kept in this class, so getSiteName returns it without going
        // through the superclass.
        this.siteName = siteName;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public UpdateDSCredentialsOnSite() {
        // Every local field, including siteName, stays null here.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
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
    
}
