/*
 * Carries one version report from an agent: version, hotfix, revision and status are copied from a
 * VersionInfoBase at construction, while host, agent date and the consistency report are filled in
 * later through setters. Both constructors pass an empty site and -1 to Message, with the
 * operation and user ids read from OperationIDStorage at that moment.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class VersionConsistencyAutoReportMessage extends Message {

    private String version;
    private String hotfix;
    private String revision;
    private VersionStatus status;
    private String host;
    /**
     * Starts as an empty report, so getReport returns non-null until setReport is given null.
     */
    private VersionConsistencyReport report = new VersionConsistencyReport();
    private Date agentDate;

    /**
     * Takes a snapshot of the four version fields; later changes to versionInfoBase are not seen
     * here, and host and agentDate stay null until set.
     */
    public VersionConsistencyAutoReportMessage(VersionInfoBase versionInfoBase) {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        version = versionInfoBase.getVersion();
        hotfix = versionInfoBase.getHotfix();
        revision = versionInfoBase.getRevision();
        status = versionInfoBase.getStatus();
    }

    /**
     * Leaves version, hotfix, revision and status null, and no setters exist for them.
     */
    public VersionConsistencyAutoReportMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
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
