/*
 * Carries a heartbeat for an operation running for one version, hotfix and revision on a host,
 * with the agent date set after construction.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class OnHostVersionOperationHeartbeatMessage  extends Message{
    private String host;
    private String version;
    private String hotfix;
    private String revision;
    private Date agentDate;

    /**
     * Leaves all four identifying fields null.
     */
    public OnHostVersionOperationHeartbeatMessage(){
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * host, version, hotfix and revision have no setters, so they are fixed here; the time limit
     * is always -1 in this class.
     */
    public OnHostVersionOperationHeartbeatMessage(String cyvivioSite, String host, String version, String hotfix, String revision){
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.host = host;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public String getHost() {
        return host;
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

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }
}
