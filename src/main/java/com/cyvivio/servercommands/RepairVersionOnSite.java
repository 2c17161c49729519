package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * server command for repairing selected version
 */
public class RepairVersionOnSite extends Message {

    /** version of software which files should operate */
    private String version;
    /** hotfix of software which files should operate */
    private String hotfix;
    /** revision of software */
    private String revision;
    /** id of operation which should be repaired */
    private String repairingOperationId;

    /**
     * class constructor 
     * @param site site name
     * @param operationId id of operation to repair
     * @param version installation site version
     * @param hotfix installation site hotfix
     * @param revision installation site revision
     */
    public RepairVersionOnSite(String site, String operationId, String version, String hotfix, String revision) {
        // The site name goes only to the Message base; this class keeps no site field.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Id of the operation being repaired. It is separate from the id this message itself gets
        // from OperationIDStorage.
        this.repairingOperationId = operationId; 
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision; 
    }
    
    /**
     * Empty constructor
     */
    public RepairVersionOnSite() {
        // All fields stay null. There are no setters, so an instance built here carries no repair
        // target.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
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

    public String getRepairingOperationId() {
        return repairingOperationId;
    }

}
