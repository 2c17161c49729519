/*
 * Carries a version, hotfix and revision to check and holds four boolean findings about a host:
 * whether a queue is empty, whether a queue listener is alive, and whether version directories
 * exist and are locked. The version fields come only from the constructor. The findings, host and
 * date are filled through setters.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class ValidateOnRepairMessage extends Message {
    private String version;
    private String hotfix;
    private String revision;

    private String host;
    /**
     * Null until setAgentDate is called.
     */
    private Date agentDate;
    /**
     * All four findings start false, so a check that was never reported reads the same as a
     * negative result.
     */
    private boolean isAgentQueueEmpty = false;
    private boolean isAgentQueueListenerAlive = false;
    private boolean areVersionDirectoriesExist = false;
    private boolean areVersionDirectoriesLocked = false;

    /**
     * cyvivioSite is only forwarded to the base constructor.
     */
    public ValidateOnRepairMessage(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    /**
     * The version fields stay null with no setter to fill them, and the time limit is -1.
     */
    public ValidateOnRepairMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public boolean isAgentQueueListenerAlive() {
        return isAgentQueueListenerAlive;
    }

    public void setAgentQueueListenerAlive(boolean agentQueueListenerAlive) {
        isAgentQueueListenerAlive = agentQueueListenerAlive;
    }

    public boolean isAreVersionDirectoriesExist() {
        return areVersionDirectoriesExist;
    }

    public void setAreVersionDirectoriesExist(boolean areVersionDirectoriesExist) {
        this.areVersionDirectoriesExist = areVersionDirectoriesExist;
    }

    public boolean isAreVersionDirectoriesLocked() {
        return areVersionDirectoriesLocked;
    }

    public void setAreVersionDirectoriesLocked(boolean areVersionDirectoriesLocked) {
        this.areVersionDirectoriesLocked = areVersionDirectoriesLocked;
    }

    /**
     * Reads false until setAgentQueueEmpty runs.
     */
    public boolean isAgentQueueEmpty() {
        return isAgentQueueEmpty;
    }

    public void setAgentQueueEmpty(boolean agentQueueEmpty) {
        isAgentQueueEmpty = agentQueueEmpty;
    }
}
