package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * server command for ignoring some host from version operaion
 */
public class IgnoreHostInVersionOperation extends Message {

    private String siteName;
    private String hostName;
    private String version;
    private String hotfix;
    private String revision;

    /**
     * class constructor 
     * @param site site name
     * @param hostName name of host to ignore
     * @param version installation version
     * @param hotfix installation hotfix
     * @param revision installation revision
     */
    public IgnoreHostInVersionOperation(String site, String hostName, String version, String hotfix, String revision) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The site is kept both in the Message base and in siteName, which is what getSiteName
        // returns.
        this.siteName = site;
        this.hostName = hostName;
        this.version = version;
        this.hotfix = hotfix; 
        this.revision = revision; 
    }
    
    /**
     * Empty constructor
     */
    public IgnoreHostInVersionOperation() {
        // The base gets an empty site name, while siteName and the other fields stay null. There
        // are no setters, so they stay null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
    }

    public String getHostName() {
        return hostName;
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
