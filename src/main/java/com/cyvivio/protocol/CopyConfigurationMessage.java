/*
 * Carries a request to copy configuration from one VersionInfoBase to another, with the source
 * VersionStatus and a rules string. It also holds the outcome flag, host name and agent date,
 * which are written back through setters. Operation and user ids are read from OperationIDStorage
 * in both constructors.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class CopyConfigurationMessage extends Message {
    private VersionInfoBase toVersion;
    private VersionStatus sourceStatus;
    private VersionInfoBase fromVersion;
    /**
     * False until setCopiedConfiguration(true), so a message that was never answered reads as not
     * copied.
     */
    private boolean isCopiedConfiguration;
    private Date agentDate;
    private String hostName;
    private String copyConfigRules;


    /**
     * Leaves both versions, the status and the rules null and the time limit at -1, which cannot
     * be changed later because Message offers no setter for it.
     */
    public CopyConfigurationMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * sourceStatus is fixed here because it has no setter; the other arguments can be replaced
     * afterwards through their setters.
     */
    public CopyConfigurationMessage(String cyvivioSite, VersionInfoBase toVersion, VersionStatus sourceStatus,
                                    VersionInfoBase fromVersion, String copyConfigRules, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.toVersion = toVersion;
        this.sourceStatus = sourceStatus;
        this.fromVersion = fromVersion;
        this.copyConfigRules = copyConfigRules;
    }

    public VersionInfoBase getToVersion() {
        return toVersion;
    }

    public void setToVersion(VersionInfoBase toVersion) {
        this.toVersion = toVersion;
    }

    public VersionInfoBase getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(VersionInfoBase fromVersion) {
        this.fromVersion = fromVersion;
    }

    public boolean isCopiedConfiguration() {
        return isCopiedConfiguration;
    }

    public void setCopiedConfiguration(boolean copiedConfiguration) {
        isCopiedConfiguration = copiedConfiguration;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }


    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public VersionStatus getSourceStatus() {
        return sourceStatus;
    }

    public String getCopyConfigRules() {
        return copyConfigRules;
    }

    public void setCopyConfigRules(String copyConfigRules) {
        this.copyConfigRules = copyConfigRules;
    }
}
