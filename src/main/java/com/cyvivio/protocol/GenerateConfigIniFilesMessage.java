/*
 * Carries a request to generate configuration ini files for one version, hotfix and revision, with
 * a list of nameservers and a source VersionStatus. The host and agent date are set afterwards.
 * The nameserver array is copied on the way in and on the way out, so callers never share the
 * array with the message.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class GenerateConfigIniFilesMessage extends Message {

    private String[] nameservers = new String[0];
    private String version;
    private String hotfix;
    private String revision;
    private String host;
    private Date agentDate;
    private VersionStatus sourceStatus;

    public GenerateConfigIniFilesMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public GenerateConfigIniFilesMessage(String cyvivioSite, String version, String hotfix, String revision,
                                         String[] nameservers, VersionStatus sourceStatus, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        // Unlike setNameservers, this reads nameservers.length directly, so the array passed here
        // must not be null.
        this.nameservers = Arrays.copyOf(nameservers, nameservers.length);
        this.sourceStatus = sourceStatus;
    }

    @NotNull
    public String[] getNameservers() {
        // Returns a fresh copy; changing an element of the result leaves the stored array as it
        // was.
        return Arrays.copyOf(nameservers, nameservers.length);
    }

    public void setNameservers(String[] nameservers) {
        // A null argument becomes an empty array, so a later getNameservers call returns length 0
        // instead of failing.
        if(nameservers == null){
            this.nameservers = new String[0];
        }else{
            this.nameservers = Arrays.copyOf(nameservers, nameservers.length);
        }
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

    public VersionStatus getSourceStatus() {
        return sourceStatus;
    }

    public void setSourceStatus(VersionStatus sourceStatus) { this.sourceStatus = sourceStatus; }
}
