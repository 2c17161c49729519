package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * version, hotfix, revision and stopAllCyvivioProcesses are set only by the constructor and have no
 * setters. isStopped stays false until setStopped is called.
 */
public class StopVersionMessage extends Message {

    private String version;
    private String hotfix;
    private String revision;

    private String host;
    private boolean isStopped;
    private Date agentDate;
    private boolean stopAllCyvivioProcesses;

    public StopVersionMessage(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec, boolean stopAllCyvivioProcesses) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.stopAllCyvivioProcesses = stopAllCyvivioProcesses;
    }

    public StopVersionMessage() {
        // Leaves the site empty, the time limit at -1, the version fields null and
        // stopAllCyvivioProcesses false.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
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

    public boolean isStopAllCyvivioProcesses() {
        return stopAllCyvivioProcesses;
    }
}
