/*
 * Request message naming a site and the version, hotfix and revision whose installation is to be
 * aborted. Each constructor stamps the message with the operation id and user id that
 * OperationIDStorage holds at the moment of construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class AbortInstallationVersionOnSite extends Message {
    private String siteName;
    private String version;
    private String hotfix;
    private String revision;

    /**
     * siteName goes both to the Message base and into this class's own field, so getSiteName reads
     * the local copy.
     */
    public AbortInstallationVersionOnSite(String siteName, String version, String hotfix, String revision)  {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteName = siteName;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public AbortInstallationVersionOnSite () {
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
}
