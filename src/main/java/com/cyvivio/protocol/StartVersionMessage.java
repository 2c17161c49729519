/*
 * Carries a version, hotfix and revision to start, a name-server array and a data-integrity flag,
 * and holds a started flag, host and date. The version fields and runDataIntegrity are set only by
 * the constructor. Connection mode, user, password and DSN name have setters only and stay null
 * until those run.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class StartVersionMessage extends Message {

    private String version;
    private String hotfix;
    private String revision;

    /**
     * Stored as given, not copied, so later changes to the caller's array show here, and
     * getNameservers hands back that same array.
     */
    private String[] nameservers;
    private String host;
    /**
     * Stays false until setStarted is called.
     */
    private boolean isStarted;
    private Date agentDate;
    private boolean runDataIntegrity;
    private String cyvivioConnectionMode;
    private String cyvivioUser;
    private String cyvivioUserPwd;
    private String dsnName;

    /**
     * cyvivioSite is only forwarded to the base constructor; no field here keeps it.
     */
    public StartVersionMessage(String cyvivioSite, String version, String hotfix, String revision, String[] nameServers, long maxTimeExecutionSec, boolean runDataIntegrity) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.nameservers = nameServers;
        this.runDataIntegrity = runDataIntegrity;
    }

    /**
     * Leaves the version fields and nameservers null and runDataIntegrity false; of these only
     * nameservers can be set later.
     */
    public StartVersionMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public String[] getNameservers() {
        return nameservers;
    }

    public void setNameservers(String[] nameservers) {
        this.nameservers = nameservers;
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

    /**
     * No setter exists, so the value chosen at construction stays fixed.
     */
    public boolean isRunDataIntegrity() {
        return runDataIntegrity;
    }

    public String getCyvivioConnectionMode() {
        return cyvivioConnectionMode;
    }

    public void setCyvivioConnectionMode(String cyvivioConnectionMode) {
        this.cyvivioConnectionMode = cyvivioConnectionMode;
    }

    public String getCyvivioUser() {
        return cyvivioUser;
    }

    public void setCyvivioUser(String cyvivioUser) {
        this.cyvivioUser = cyvivioUser;
    }

    public String getCyvivioUserPwd() {
        return cyvivioUserPwd;
    }

    public void setCyvivioUserPwd(String cyvivioUserPwd) {
        this.cyvivioUserPwd = cyvivioUserPwd;
    }

    public String getDsnName() {
        return dsnName;
    }

    public void setDsnName(String dsnName) {
        this.dsnName = dsnName;
    }
}
