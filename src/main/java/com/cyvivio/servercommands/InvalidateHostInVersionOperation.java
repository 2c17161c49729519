package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * server command for invalidating some host in version operaion
 */
public class InvalidateHostInVersionOperation extends Message {

    private String siteName;
    /**
     * Id of the operation being invalidated. It is separate from this message's own operation id,
     * which the base takes from OperationIDStorage.
     */
    private String invalidatingOperationId;
    private String hostName;
    private String version;
    private String hotfix;
    private String revision;

    /**
     * class constructor 
     * @param site site name
     * @param operationId id of the operation to invalidate
     * @param hostName name of host to invalidate
     * @param version installation version
     * @param hotfix installation hotfix
     * @param revision installation revision
     */
    public InvalidateHostInVersionOperation(String site, String operationId, String hostName, String version, String hotfix, String revision) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The site is kept both in the Message base and in siteName.
        this.siteName = site;
        this.invalidatingOperationId = operationId;
        this.hostName = hostName;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }
    
    /**
     * Empty constructor
     */
    public InvalidateHostInVersionOperation() {
        // The base gets an empty site name and every field here stays null. There are no setters,
        // so they stay null.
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

    public String getInvalidatingOperationId() {
        return invalidatingOperationId;
    }

}
