/*
 * Pairs one VersionInfoBase with three result fields: a restored flag, a host and a date. The
 * three-argument constructor sets the site, version and time limit and reads the operation and
 * user IDs from OperationIDStorage at that moment. The result fields stay false or null until
 * their setters run.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class RestoreVersionConfigurationFromBackupMessage extends Message {

    private VersionInfoBase version;
    private boolean isRestored;
    private String host;
    private Date agentDate;

    public RestoreVersionConfigurationFromBackupMessage() {
        // Passes an empty site and a time limit of -1; version stays null until setVersion is
        // called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public RestoreVersionConfigurationFromBackupMessage(String cyvivioSite, VersionInfoBase version, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
    }

    public VersionInfoBase getVersion() {
        return version;
    }

    public void setVersion(VersionInfoBase version) {
        this.version = version;
    }

    public boolean isRestored() {
        return isRestored;
    }

    public void setRestored(boolean restored) {
        isRestored = restored;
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
}
