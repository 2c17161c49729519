/*
 * Pairs a target VersionInfoBase with the version, hotfix and revision being left, plus name
 * servers, a delete-logs flag and an upgrade-wizard flag. It also holds a switched flag, host and
 * date. The five-argument constructor sets only the site, target, name servers, deleteLogs and
 * time limit; every other field, including the service user, comes through its setter. Since every
 * field has a setter, a message built with the no-arg constructor can still be filled completely.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.UserBase;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class SwitchVersionMessage extends Message {
    private boolean deleteLogs;
    private VersionInfoBase toVersion;
    private UserBase cyvivioServiceUser;

    private String host;
    /**
     * Stays false until setSwitched is called.
     */
    private boolean isSwitched;
    /**
     * Unlike the target, the previous version is kept as three plain strings, null until their
     * setters run.
     */
    private String fromVersion;
    private String fromHotfix;
    private String fromRevision;
    private Date agentDate;

    /**
     * Stored as passed without copying, so the caller and this message share one array.
     */
    private String[] nameServer;

    /**
     * No constructor changes this, so it is true only after setStartUpgradeWizard(true).
     */
    private boolean startUpgradeWizard = false;

    /**
     * Leaves toVersion, nameServer and the service user null and deleteLogs false.
     */
    public SwitchVersionMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public SwitchVersionMessage(String cyvivioSite, VersionInfoBase toVersion, String[] nameServers, long maxTimeExecutionSec, boolean deleteLogs) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.nameServer = nameServers;
        // Writes the inherited cyvivioSite field again, with the value already passed to the base
        // constructor.
        this.cyvivioSite = cyvivioSite;
        this.toVersion = toVersion;
        // The service user stays null until setCyvivioServiceUser is called.
        this.cyvivioServiceUser = null;
        this.deleteLogs = deleteLogs;
    }

    public boolean isDeleteLogs() {
        return deleteLogs;
    }

    public void setDeleteLogs(boolean deleteLogs) {
        this.deleteLogs = deleteLogs;
    }

    public VersionInfoBase getToVersion() {
        return toVersion;
    }

    public void setToVersion(VersionInfoBase toVersion) {
        this.toVersion = toVersion;
    }

    public UserBase getCyvivioServiceUser() {
        return cyvivioServiceUser;
    }

    public void setCyvivioServiceUser(UserBase cyvivioServiceUser) {
        this.cyvivioServiceUser = cyvivioServiceUser;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isSwitched() {
        return isSwitched;
    }

    public void setSwitched(boolean switched) {
        isSwitched = switched;
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }

    public String getFromHotfix() {
        return fromHotfix;
    }

    public void setFromHotfix(String fromHotfix) {
        this.fromHotfix = fromHotfix;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public String[] getNameServer() {
        return nameServer;
    }

    public void setNameServer(String[] nameServer) {
        this.nameServer = nameServer;
    }

    public boolean isStartUpgradeWizard() {
        return startUpgradeWizard;
    }

    public void setStartUpgradeWizard(boolean startUpgradeWizard) {
        this.startUpgradeWizard = startUpgradeWizard;
    }
}
