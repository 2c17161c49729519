/*
 * Carries DSN settings from the server to an agent and the agent's answer back. The full
 * constructor fills the DSN fields and passes the site to the base Message with the operation and
 * user ids read at construction. The no-argument constructor leaves every field null and gives the
 * base an empty site. Only hostName and agentDate have setters, so they are the only fields that
 * can change after construction.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * Request to generate a DSN on one host, and the agent's reply. agentDate stays null until the
 * agent sets it.
 */
public class GenerateDSNMessage extends Message {
    private String hostName;
    private String dsnName;
    private String sqlServer;
    private String dbName;
    /** "SQL" or "WIN" authentication */
    private String type;
    /** SQL user for "SQL" authentication, otherwise "" */
    private String user;
    private Date agentDate;

    /**
     * Leaves every DSN field null.
     */
    public GenerateDSNMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public GenerateDSNMessage(String cyvivioSite, String hostName, String dsnName, String sqlServer, String dbName,
                              String type, String user) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.hostName = hostName;
        this.dsnName = dsnName;
        this.sqlServer = sqlServer;
        this.dbName = dbName;
        this.type = type;
        this.user = user;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDsnName() {
        return dsnName;
    }

    public String getSqlServer() {
        return sqlServer;
    }

    public String getDbName() {
        return dbName;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }
}
