/*
 * Carries a database-upgrade request for one version, hotfix and revision and reports the outcome
 * through isCyvivioDbUpgraded. Of the constructor values, only singleUpgrade can change
 * afterwards. The version fields, both startup flags, database name, type and last user have
 * getters but no setters. Nothing here checks that the setter-supplied connection settings were
 * given, so they can still be null when read.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * The constructor sets the version fields, both startup flags, the database name, type, last user
 * and singleUpgrade. The SQL user, password, DSN, server, host, repair status and
 * cleanCyvivioDatabase come through setters.
 */
public class UpgradeCyvivioDbMessage extends Message {

    private String version;
    private String hotfix;
    private String revision;

    /**
     * Null until setHost is called; neither constructor sets it.
     */
    private String host;
    private String sqlCyvivioUser;
    private String sqlCyvivioUserPassword;
    private String sqlCyvivioDsn;
    private String sqlCyvivioServer;
    private String sqlCyvivioDbName;
    /**
     * Set only by the long constructor; nothing here limits it to fixed values, so any string is
     * kept as passed.
     */
    private String type;
    private String lastUser;
    /**
     * Defaults to true, so a reply that never calls setCyvivioDbUpgraded reads as upgraded.
     */
    private boolean isCyvivioDbUpgraded = true;
    /**
     * Null until setAgentDate is called.
     */
    private Date agentDate;
    /**
     * Null until setRepairTargetVersionStatus is called; no constructor takes a VersionStatus.
     */
    private VersionStatus repairTargetVersionStatus;
    private boolean startConfigIniGeneration;
    /**
     * The explicit false matches the Java default and is overwritten by the long constructor; no
     * setter exists.
     */
    private boolean startDPAutoconfig = false;
    /**
     * No constructor sets this, so it stays false unless setCleanCyvivioDatabase is called.
     */
    private boolean cleanCyvivioDatabase = false;
    /**
     * The only constructor flag with a setter, so it can be changed after construction.
     */
    private boolean singleUpgrade;

    /**
     * The two startup flags are adjacent booleans, and type and lastUser are adjacent strings, so
     * swapped arguments in either pair compile without error and land in the wrong field.
     */
    public UpgradeCyvivioDbMessage(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec,
                                 boolean startConfigIniGeneration, boolean startDPAutoconfig, String cyvivioDbName,
                                 String type, String lastUser, boolean singleUpgrade) {
        // OperationIDStorage is read at construction, so the IDs passed on are those current in
        // the code building the message.
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.startConfigIniGeneration = startConfigIniGeneration;
        this.startDPAutoconfig = startDPAutoconfig;
        // Stored as sqlCyvivioDbName, which has a getter but no setter. The same goes for type and
        // lastUser.
        this.sqlCyvivioDbName = cyvivioDbName;
        this.type = type;
        this.lastUser = lastUser;
        this.singleUpgrade = singleUpgrade;
    }

    public UpgradeCyvivioDbMessage() {
        // Leaves the site empty, the time limit at -1, isCyvivioDbUpgraded true, both startup flags
        // false and every string null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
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

    public boolean isCyvivioDbUpgraded() {
        return isCyvivioDbUpgraded;
    }

    /**
     * A failure has to be reported by passing false here, because the field starts true and
     * nothing else clears it.
     */
    public void setCyvivioDbUpgraded(boolean cyvivioDbUpgraded) {
        isCyvivioDbUpgraded = cyvivioDbUpgraded;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSqlCyvivioUser() {
        return sqlCyvivioUser;
    }

    public void setSqlCyvivioUser(String sqlCyvivioUser) {
        this.sqlCyvivioUser = sqlCyvivioUser;
    }

    public String getSqlCyvivioUserPassword() {
        return sqlCyvivioUserPassword;
    }

    public void setSqlCyvivioUserPassword(String sqlCyvivioUserPassword) {
        this.sqlCyvivioUserPassword = sqlCyvivioUserPassword;
    }

    public String getSqlCyvivioDsn() {
        return sqlCyvivioDsn;
    }

    public void setSqlCyvivioDsn(String sqlCyvivioDsn) {
        this.sqlCyvivioDsn = sqlCyvivioDsn;
    }

    public String getSqlCyvivioServer() {
        return sqlCyvivioServer;
    }

    public void setSqlCyvivioServer(String sqlCyvivioServer) {
        this.sqlCyvivioServer = sqlCyvivioServer;
    }

    public VersionStatus getRepairTargetVersionStatus() {
        return repairTargetVersionStatus;
    }

    public void setRepairTargetVersionStatus(VersionStatus repairTargetVersionStatus) {
        this.repairTargetVersionStatus = repairTargetVersionStatus;
    }

    public boolean isStartConfigIniGeneration() {
        return startConfigIniGeneration;
    }

    public boolean isStartDPAutoconfig() { return startDPAutoconfig; }

    public boolean isCleanCyvivioDatabase() {
        return cleanCyvivioDatabase;
    }

    public void setCleanCyvivioDatabase(boolean cleanCyvivioDatabase) {
        this.cleanCyvivioDatabase = cleanCyvivioDatabase;
    }

    public String getSqlCyvivioDbName() {
        return sqlCyvivioDbName;
    }

    public String getType() {
        return type;
    }

    public String getLastUser() {
        return lastUser;
    }

    /**
     * Returns the constructor argument unless setSingleUpgrade has run since.
     */
    public boolean isSingleUpgrade() {
        return singleUpgrade;
    }

    public void setSingleUpgrade(boolean singleUpgrade) {
        this.singleUpgrade = singleUpgrade;
    }
}
