package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * server command for repeating version installation for list of hosts
 */
public class RepeatVersionInstallationOnHosts extends Message {

    private List<String> hosts;
    private String version;
    private String hotfix;
    private String revision;

    /**
     * class constructor
     * @param site site name
     * @param hosts names of hosts to repeat installation on
     * @param version installation site version
     * @param hotfix installation site hotfix
     * @param revision installation site revision
     */
    public RepeatVersionInstallationOnHosts(String site, List<String> hosts, String version, String hotfix, String revision) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Host names, not ids, are stored as given, without copying. A null or empty list is not
        // rejected here.
        this.hosts = hosts; 
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision; 
    }
    
    /**
     * Empty constructor
     */
    public RepeatVersionInstallationOnHosts() {
        // hosts, version, hotfix and revision stay null. There are no setters to fill them later.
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

    public List<String> getHosts() {
        return hosts;
    }

}
