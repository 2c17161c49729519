/*
 * Carries a request to delete one version, hotfix and revision, together with an active flag. The
 * host, deletion result and agent date are recorded through setters, and the ids come from
 * OperationIDStorage at construction.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class DeleteVersionMessage extends Message {
    private String version;
    private String hotfix;
    private String revision;
    private String host;
    /**
     * False until setDeleted(true), so an unanswered message reads as not deleted.
     */
    private boolean isDeleted;
    private Date agentDate;
    /**
     * Set only through the argument constructor or setActive; false in a no-argument instance.
     */
    private boolean isActive;

    public DeleteVersionMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * version, hotfix and revision have no setters and are fixed here; isActive can still be
     * changed later through setActive.
     */
    public DeleteVersionMessage(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec, boolean isActive) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.isActive = isActive;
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

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
