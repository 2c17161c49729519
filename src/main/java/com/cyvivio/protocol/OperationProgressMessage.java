/*
 * Reports progress of a named stage of an operation for one version, hotfix and revision on a
 * host. All fields are read-only and are set once by the argument constructor.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class OperationProgressMessage extends Message {
    private String host;
    private String version;
    private String hotfix;
    private String revision;
    private String stageName;
    private int progress;
    private Date agentDate;

    /**
     * Gives a message with null fields, progress 0 and a null agent date, since only the argument
     * constructor stamps the time.
     */
    public OperationProgressMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public OperationProgressMessage(String cyvivioSite, String host, String version, String hotfix, String revision, String stageName, int progress) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.host = host;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.stageName = stageName;
        this.progress = progress;
        // Stamps the current time at construction, so the date reflects when the progress report
        // was built, not when it is read.
        this.agentDate = new Date();
    }

    public String getHost() {
        return host;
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

    public int getProgress() {
        return progress;
    }

    public String getStageName() {
        return stageName;
    }

    public Date getAgentDate() {
        return agentDate;
    }

}
