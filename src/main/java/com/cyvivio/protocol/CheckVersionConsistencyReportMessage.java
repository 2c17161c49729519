/*
 * Carries a version-consistency check for one version, hotfix and revision with its VersionStatus,
 * together with the resulting VersionConsistencyReport. The host and agent date are filled in
 * through setters, and the ids come from OperationIDStorage when the message is built.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class CheckVersionConsistencyReportMessage extends Message {
    private String version;
    private String hotfix;
    private String revision;
    private VersionStatus status;
    private String host;
    private Date agentDate;
    /**
     * Starts as an empty report rather than null, so getReport returns an object to fill unless
     * setReport(null) is called.
     */
    private VersionConsistencyReport report = new VersionConsistencyReport();

    public CheckVersionConsistencyReportMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * version, hotfix, revision and status have no setters and are fixed here; host and agentDate
     * stay null until set.
     */
    public CheckVersionConsistencyReportMessage(String cyvivioSite, String version, String hotfix,
                                                String revision, VersionStatus status, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.status = status;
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

    public VersionConsistencyReport getReport() {
        return report;
    }

    public void setReport(VersionConsistencyReport report) {
        this.report = report;
    }

    public VersionStatus getStatus() {
        return status;
    }

}
