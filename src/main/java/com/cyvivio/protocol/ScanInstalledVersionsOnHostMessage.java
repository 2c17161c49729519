/*
 * Collects a set of VersionInfoBase entries and a set of error strings for one host, with a date.
 * Both sets start empty. The getters return the fields themselves rather than copies, so callers
 * fill the sets by adding to what the getters return.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ScanInstalledVersionsOnHostMessage extends Message {
    /**
     * HashSet drops entries that are equal under VersionInfoBase's equals and hashCode.
     * setCyvivioVersions may replace the set with null.
     */
    private Set<VersionInfoBase> cyvivioVersions = new HashSet<>();
    /**
     * Has no setter and is assigned only here, so it is never null, and entries can only be added
     * through the set that getVersionInfoErr returns.
     */
    private Set<String> versionInfoErr = new HashSet<>();
    private String host;
    private Date agentDate;

    public ScanInstalledVersionsOnHostMessage(String cyvivioSite, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
    }

    public ScanInstalledVersionsOnHostMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public Set<VersionInfoBase> getCyvivioVersions() {
        return cyvivioVersions;
    }

    public void setCyvivioVersions(Set<VersionInfoBase> cyvivioVersions) {
        this.cyvivioVersions = cyvivioVersions;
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

    public Set<String> getVersionInfoErr() {
        return versionInfoErr;
    }
}
