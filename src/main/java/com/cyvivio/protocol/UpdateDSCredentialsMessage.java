/*
 * Carries a user name and password, a version, hotfix and revision, and a name-server array, and
 * holds an updated flag, host and date. The constructor, the getter and the setter each copy the
 * name-server array, so the message never shares it with a caller. The array starts empty, and a
 * null passed to the setter also becomes an empty array.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class UpdateDSCredentialsMessage extends Message {

    private String[] nameServers = new String[0];
    private String dsUser;
    private String dsUserPassword;
    private String version;
    private String hotfix;
    private String revision;

    private String host;
    /**
     * Stays false until setUpdated is called.
     */
    private boolean isUpdated;
    private Date agentDate;

    public UpdateDSCredentialsMessage(String cyvivioSite, String dsUser, String dsUserPassword, String version, String hotfix, String revision, String[] nameServers, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.dsUser = dsUser;
        this.dsUserPassword = dsUserPassword;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        // Unlike setNameservers, this has no null check, so a null array throws
        // NullPointerException when its length is read.
        this.nameServers = Arrays.copyOf(nameServers, nameServers.length);
    }

    public UpdateDSCredentialsMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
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

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public String getDSUser() {
        return dsUser;
    }

    public void setDSUser(String dsUser) {
        this.dsUser = dsUser;
    }

    public String getDSUserPassword() {
        return dsUserPassword;
    }

    public void setDSUserPassword(String dsUserPassword) {
        this.dsUserPassword = dsUserPassword;
    }

    @NotNull
    public String[] getNameServers() {
        // Returns a fresh copy on each call; with {"a","b"} stored, writing result[0] changes only
        // the copy.
        return Arrays.copyOf(nameServers, nameServers.length);
    }

    public void setNameservers(String[] nameServers) {
        // A null argument becomes an empty array, so the field keeps its non-null rule.
        if (null == nameServers) {
            this.nameServers = new String[0];
        } else {
            this.nameServers = Arrays.copyOf(nameServers, nameServers.length);
        }
    }
}
