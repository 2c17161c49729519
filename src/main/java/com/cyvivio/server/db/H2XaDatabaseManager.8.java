package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method takes its own pooled connection and logs SQLException instead of throwing it,
 * falling back to false, 0, null or an empty list.
 */
public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
    /**
     * Timestamps are written into SQL literals with millisecond precision in this pattern.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final AtomikosDataSourceBean dbPool;

    /**
     * sets status of versionInfo for the given host only
     */
    @Override
    public void setVersionStatusForHostOnly(long siteId, long hostId, VersionInfo versionInfo) {
        // Only the host row is updated; site-level status and the active version are left as they
        // are.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            updateVersionStatus(s, siteId, hostId, versionInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * sets status on versionInfo, must be specified, if status=ACTIVE than set version as active on site
     */
    @Override
    public void setVersionStatus(long siteId, long hostId, VersionInfo versionInfo) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            updateVersionStatus(s, siteId, hostId, versionInfo);
            int hostsInProgress = getHostQtyInProgress(s);
            // The site-level status is settled only once every host row of the current operation
            // is completed or failed.
            if (hostsInProgress == 0) {
                // One FAILED host outweighs every other host status for the site.
                if (getFailedHostQty(s, siteId, versionInfo) > 0) {
                    //if at least one host has failed, set FAILED status for whole site
                    updateVersionStatusOnSite(s, siteId, versionInfo.getId(), VersionStatus.FAILED);
                } else {
                    //check if some hosts are non ACTIVE for (site, version, hotfix, revision)
                    boolean nonActive = nonActivePresent(s, siteId, versionInfo);
                    VersionStatus status = versionInfo.getStatus();
                    // nonActivePresent is true only for a mix of active-like and other hosts, and
                    // also when its query gives no answer. Either way an ACTIVE request is lowered
                    // to INSTALLED for the site.
                    if (status == VersionStatus.ACTIVE && nonActive) {
                        status = VersionStatus.INSTALLED;
                    }
                    updateVersionStatusOnSite(s, siteId, versionInfo.getId(), status);
                    if (status == VersionStatus.ACTIVE) {
                        setActiveVersionIdOnSite(s, siteId, versionInfo.getId());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns 0 when no row comes back or the result cannot be read. Errors while preparing or
     * executing still propagate.
     */
    private int getFailedHostQty(Statement s, long siteId, VersionInfo versionInfo) throws SQLException {
        String sql = "SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE " +
                "OPERATION_ID = ? AND SITE = (SELECT NAME FROM SITE WHERE ID = ?) AND " +
                "VERSION = ? AND HOTFIX = ? AND REVISION = ? AND VERSION_STATUS = 'FAILED'";
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            // Every key is bound as a string. A null object is bound as the text "null".
            ps.setString(1, String.valueOf(OperationIDStorage.getId()));
            ps.setLong(2, siteId);
            ps.setString(3, String.valueOf(versionInfo.getVersion()));
            ps.setString(4, String.valueOf(versionInfo.getHotfix()));
            ps.setString(5, String.valueOf(versionInfo.getRevision()));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        return 0;
    }

    /**
     * Returns true only when the (operation, site, version, hotfix, revision) group has at least
     * one host in an active-like status and at least one outside that set. All active-like, all
     * not, or no rows gives false. If the result cannot be read it falls back to true.
     */
    private boolean nonActivePresent(Statement s, long siteId, VersionInfo versionInfo) throws SQLException {
        // ACTIVE, RUNNING, STARTING and STOPPING count as active-like. Enum names are written into
        // the SQL as quoted literals.
        String activeStatuses = String.format("'%s', '%s', '%s', '%s'",
                VersionStatus.ACTIVE, VersionStatus.RUNNING, VersionStatus.STARTING, VersionStatus.STOPPING);
        String sql = String.format("SELECT " +
                        "EXISTS(" +
                        "SELECT 1 FROM OPERATION_ON_HOST WHERE " +
                        "operation_id = ? AND site = (SELECT name FROM SITE WHERE id = ?) AND " +
                        "version = ? AND hotfix = ? AND revision = ? " +
                        "AND version_status IN (%s))" +
                        " AND " +
                        "EXISTS(" +
                        "SELECT 1 FROM OPERATION_ON_HOST WHERE " +
                        "operation_id = ? AND site = (SELECT name FROM SITE WHERE id = ?) AND " +
                        "version = ? AND hotfix = ? AND revision = ? " +
                        "AND version_status NOT IN (%s))",

                activeStatuses,
                activeStatuses);
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            // The same five values are bound twice, at indexes 1-5 for the first EXISTS and 6-10
            // for the second. The loop order must match the placeholder order in both clauses.
            int index = 1;
            for (int i = 0; i < 2; i++) {
                ps.setString(index++, String.valueOf(OperationIDStorage.getId()));
                ps.setLong(index++, siteId);
                ps.setString(index++, String.valueOf(versionInfo.getVersion()));
                ps.setString(index++, String.valueOf(versionInfo.getHotfix()));
                ps.setString(index++, String.valueOf(versionInfo.getRevision()));
            }
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        // Reached only when the query gave no row or the result could not be read.
        return true;
    }

    private void setActiveVersionIdOnSite(Statement s, long siteId, long versionId) throws SQLException {
        // Both ids are longs, so formatting them into the SQL yields digits only.
        String sql = String.format("UPDATE SITE SET ACTIVE_VERSION_ID = %s, " +
                        "STATUS_LAST_MODIFIED = '%s' WHERE ID = %s",
                versionId, dateFormatter.format(new Date()), siteId);
        s.execute(sql);
    }

    private void updateVersionStatusOnSite(Statement s, long siteId, long versionId, VersionStatus status) throws SQLException {
        String sql;
        // DELETED removes the site row instead of storing that status. Both branches touch only
        // the row whose LAST_OPERATION_ID is the current operation.
        if (status == VersionStatus.DELETED) {
            sql = String.format("DELETE FROM VERSION_ON_SITE WHERE " +
                            "LAST_OPERATION_ID = '%s' AND SITE_ID = %s AND VERSION_ID = %s",
                    OperationIDStorage.getId(), siteId, versionId);
        } else {
            sql = String.format("UPDATE VERSION_ON_SITE SET " +
                            "VERSION_STATUS = '%s' WHERE " +
                            "LAST_OPERATION_ID = '%s' AND SITE_ID = %s AND VERSION_ID = %s",
                    status, OperationIDStorage.getId(), siteId, versionId);
        }
        s.execute(sql);
    }

    /**
     * Site and host are matched by name looked up from their ids. An unknown id makes the subquery
     * null, so no row is updated and no error is raised.
     */
    private void updateVersionStatus(Statement s, long siteId, long hostId, VersionInfo versionInfo) throws SQLException {
        String sql = "UPDATE OPERATION_ON_HOST SET " +
                "VERSION_STATUS = ? WHERE " +
                "OPERATION_ID = ? AND " +
                "SITE = (SELECT NAME FROM SITE WHERE ID = ?) AND " +
                "HOST = (SELECT NAME FROM HOST WHERE ID = ?) AND " +
                "VERSION = ? AND HOTFIX = ? AND REVISION = ?";
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            ps.setString(1, String.valueOf(versionInfo.getStatus()));
            ps.setString(2, String.valueOf(OperationIDStorage.getId()));
            ps.setLong(3, siteId);
            ps.setLong(4, hostId);
            ps.setString(5, String.valueOf(versionInfo.getVersion()));
            ps.setString(6, String.valueOf(versionInfo.getHotfix()));
            ps.setString(7, String.valueOf(versionInfo.getRevision()));
            ps.execute();
        }
    }

    /**
     * Counts open rows of the current operation across all sites and hosts, not just one site.
     * Returns -1 on SQL error, so setVersionStatus then skips the site update as if hosts were
     * still running.
     */
    private int getHostQtyInProgress(Statement s) {
        try {
            String sql = String.format("SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE " +
                    "OPERATION_ID = '%s' AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE", OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return -1;
    }

    @Override
    public void closeOperationOnHostRecord(String operationId,
                                           String site,
                                           String host,
                                           String version,
                                           String hotfix,
                                           String revision,
                                           VersionStatus status,
                                           LogLevel level) {
        // Uses "Finished" as the stage name.
        closeOperationOnHostRecord(operationId, site, host, version, hotfix, revision, status, level, "Finished");
    }

    @Override
    public void closeOperationOnHostRecord(String operationId,
                                           String site,
                                           String host,
                                           String version,
                                           String hotfix,
                                           String revision,
                                           VersionStatus status,
                                           LogLevel level,
                                           String stage) {
        // level must not be null; it is read with equals before the query runs. INFO or WARNING
        // marks the row completed, ERROR marks it failed, and any other level leaves both flags
        // false so the row still counts as in progress. A null status leaves VERSION_STATUS
        // unchanged. A null version, hotfix or revision is matched as an empty string, not as SQL
        // NULL.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // single quotes in the string values are doubled so they stay inside the SQL literals
            String sql = String.format("UPDATE OPERATION_ON_HOST SET " +
                            "END_DATETIME = '%s'," +
                            "%s" +
                            "LAST_MODIFIED_DATETIME = '%s'," +
                            "PROGRESS = %s," +
                            "PROGRESS_STAGE_NAME = '%s', " +
                            "IS_COMPLETED = %s," +
                            "IS_FAILED = %s " +
                            "WHERE " +
                            "OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s'",

                    dateFormatter.format(new Date()),
                    status == null ? "" : String.format("VERSION_STATUS = '%s',", status.toString()),
                    dateFormatter.format(new Date()),
                    100,
                    String.valueOf(stage).replace("'", "''"),
                    level.equals(LogLevel.INFO) || level.equals(LogLevel.WARNING),
                    level.equals(LogLevel.ERROR),
                    String.valueOf(operationId).replace("'", "''"),
                    String.valueOf(site).replace("'", "''"),
                    String.valueOf(host).replace("'", "''"),
                    version == null ? "" : version.replace("'", "''"),
                    hotfix == null ? "" : hotfix.replace("'", "''"),
                    revision == null ? "" : revision.replace("'", "''"));
            // Exactly one row is expected. Any other count is only logged, never raised.
            int count = s.executeUpdate(sql);
            if (count != 1) {
                logger.error("closeOperationOnHostRecord update count = " + count);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Closes every still-open row for this site and host, whatever operation or version it belongs
     * to.
     */
    @Override
    public void closeOperationOnHostRecord(String site, String host, LogLevel level) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET " +
                            "END_DATETIME = '%s', " +
                            "LAST_MODIFIED_DATETIME = '%s', " +
                            "PROGRESS = %s, " +
                            "PROGRESS_STAGE_NAME = '%s',"+
                            "IS_COMPLETED = %s," +
                            "IS_FAILED = %s " +
                            "WHERE " +
                            "SITE = '%s' AND HOST = '%s' " +
                            "AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE",

                    dateFormatter.format(new Date()), dateFormatter.format(new Date()),
                    100, "Finished",
                    level.equals(LogLevel.INFO) || level.equals(LogLevel.WARNING),
                    level.equals(LogLevel.ERROR),
                    String.valueOf(site).replace("'", "''"), String.valueOf(host).replace("'", "''"));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Operation and version rows are removed only for hosts that belong to this site and to no
     * other site, so shared hosts keep them. License rows are removed for every host on the site,
     * shared or not.
     */
    @Override
    public void resetInstalledVersions(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("" +
                            "DELETE FROM OPERATION_ON_HOST WHERE " +
                            "HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND " +
                            "HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); " +

                            "DELETE FROM VERSION_ON_HOST WHERE " +
                            "HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND " +
                            "HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); " +

                            "DELETE FROM VERSION_ON_SITE WHERE SITE_ID = %s;" +
                            "UPDATE SITE SET ACTIVE_VERSION_ID = NULL WHERE ID = %s;" +
                            "DELETE FROM LICENSE_INFO WHERE HOST IN (" +
                            "SELECT h.name FROM HOST_ON_SITE hos LEFT JOIN HOST h ON h.id = hos.HOST_ID " +
                            "WHERE hos.SITE_ID = %s);",

                    siteId, siteId, siteId, siteId,
                    siteId,
                    siteId,
                    siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * check for stuck operations on hosts and set FAILED status for each of them
     * returns list of the stuck operations as site:host:version:hotfix:revision
     */
    @Override
    public List<String> checkStuckOperationsOnHosts(long checkDateForHostOp, long checkDateForServerOp) {
        // Entries take the form site:host:version:hotfix:revision.
        List<String> fixedHosts = new ArrayList<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Hyphens are replaced because they are not allowed in an unquoted identifier. A fresh
            // UUID per call keeps concurrent checks from sharing a table name, e.g. HOST_IDS
            // followed by 32 hex digits in five underscore-separated groups.
            String temporaryTable = String.format("HOST_IDS%s", UUID.randomUUID().toString().replace('-', '_'));
            // Host operations (SERVER_WORK null) are judged against checkDateForHostOp, server
            // operations against checkDateForServerOp. AND binds tighter than OR, so each date
            // pairs with its own SERVER_WORK test.
            String sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (" +
                            "site VARCHAR(128) NOT NULL," +
                            "host VARCHAR(128) NOT NULL," +
                            "version VARCHAR(16) NULL," +
                            "hotfix VARCHAR(16) NULL," +
                            "revision VARCHAR(16) NULL" +
                            ") NOT PERSISTENT TRANSACTIONAL;" +
                            "INSERT INTO %s (SELECT SITE, HOST, VERSION, HOTFIX, REVISION FROM OPERATION_ON_HOST " +
                            "WHERE IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE AND " +
                            "(LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NULL OR LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NOT NULL));"
                    , temporaryTable, temporaryTable
                    , dateFormatter.format(new Date(checkDateForHostOp))
                    , dateFormatter.format(new Date(checkDateForServerOp))
            );
            // The stuck rows are copied before the update below marks them failed. The returned
            // list is read from this copy.
            s.execute(sql);
            s.execute(String.format("SELECT * FROM %s", temporaryTable));
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    String site = rs.getString("SITE");
                    String host = rs.getString("HOST");
                    String version = rs.getString("VERSION");
                    String hotfix = rs.getString("HOTFIX");
                    String revision = rs.getString("REVISION");

                    // Null columns appear as the text "null", e.g. "siteA:host1:null:null:null".
                    String fixedInfo = String.format("%s:%s:%s:%s:%s", site, host, version, hotfix, revision);
                    fixedHosts.add(fixedInfo);
                }
            }
            //update operation_on_host after temporary table being created
            sql = String.format("UPDATE OPERATION_ON_HOST " +
                            "SET " +
                            "IS_FAILED = TRUE, " +
                            "END_DATETIME = now(), " +
                            "VERSION_STATUS = 'FAILED', " +
                            "LAST_MODIFIED_DATETIME = now(), " +
                            "PROGRESS = 100, " +
                            "PROGRESS_STAGE_NAME = CASEWHEN(SERVER_WORK IS NULL, 'Rollback', 'Timeout'), " +
                            "SERVER_WORK = CASEWHEN(SERVER_WORK IS NULL, NULL, 'TIMEOUT') " +
                            "WHERE ID IN (" +
                            "SELECT ID FROM OPERATION_ON_HOST " +
                            "WHERE IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE AND " +
                            "(LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NULL OR LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NOT NULL)" +
                            ");" +
                            "DROP TABLE IF EXISTS %s;"
                    , dateFormatter.format(new Date(checkDateForHostOp))
                    , dateFormatter.format(new Date(checkDateForServerOp))
                    , temporaryTable
            );
            // The update selects rows by the same criteria rather than from the copy. Host
            // operations get stage 'Rollback'. Server operations get stage 'Timeout' and
            // SERVER_WORK 'TIMEOUT'. The copy is dropped in the same batch.
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return fixedHosts;
    }

    /**
     * get host ids which have a metrics status equal to CHECKING last modified before checkDate
     *
     * @return list of host IDs to reset status
     */
    @Override
    public List<Long> checkHostDetailStuckIds(long checkDate) {
        List<Long> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // %%s survives the first format as %s, giving per column e.g. "CREDENTIAL_STATUS =
            // 'CHECKING' AND CREDENTIAL_STATUS_LAST_MODIFIED < '<date>' OR ". The last column uses
            // the template without OR so the clause ends cleanly.
            String template = String.format("%%s = '%s' AND %%s < '%s' ", "CHECKING", dateFormatter.format(new Date(checkDate)));
            String templateOr = template + "OR ";
            String sql = String.format("SELECT DISTINCT HOST_ID FROM HOST_SERVICES WHERE %s %s %s %s %s",
                    String.format(templateOr, "CREDENTIAL_STATUS", "CREDENTIAL_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "DALETSERVICE_STATUS", "DALETSERVICE_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "NAMESERVICE_STATUS", "NAMESERVICE_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "OS_STATUS", "OS_STATUS_LAST_MODIFIED"),
                    String.format(template, "DISK_STATUS", "DISK_STATUS_LAST_MODIFIED")
            );
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    result.add(rs.getLong("HOST_ID"));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * for all stuck values set ERROR status
     */
    @Override
    public void clearHostDetailStuckChecking(long checkDate) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Builds five UPDATE statements, one per status column. Each resets to ERROR only the
            // columns stuck in CHECKING since before checkDate, leaving the other columns of the
            // row alone.
            String template = String.format("UPDATE HOST_SERVICES SET %%s = '%s' WHERE %%s = '%s' AND %%s < '%s'; ",
                    "ERROR", "CHECKING", dateFormatter.format(new Date(checkDate)));
            String sql = String.format(template,
                    "CREDENTIAL_STATUS", "CREDENTIAL_STATUS", "CREDENTIAL_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "DALETSERVICE_STATUS", "DALETSERVICE_STATUS", "DALETSERVICE_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "NAMESERVICE_STATUS", "NAMESERVICE_STATUS", "NAMESERVICE_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "OS_STATUS", "OS_STATUS", "OS_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "DISK_STATUS", "DISK_STATUS", "DISK_STATUS_LAST_MODIFIED"
            );
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * reset disUser updated flag for hosts of the given user
     * return true if any row was updated
     */
    @Override
    public boolean setDisUserChangedStatus(long changedUserId) {
        try {
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                String sql = String.format("UPDATE HOST SET dis_user_updated = FALSE WHERE dis_user_id = %s", changedUserId);
                s.execute(sql);
                // The update count is the number of HOST rows that matched the user.
                return s.getUpdateCount() > 0;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * set lock flag for setup repository
     */
    @Override
    public void lockSetupRepository() {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // The repository lock lives in the SETUP_REPOSITORY row with SITE_ID 1. Lock, unlock
            // and the check all use that row.
            String sql = String.format("UPDATE SETUP_REPOSITORY SET IS_LOCKED = TRUE WHERE SITE_ID = %s",
                    1);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * unset lock flag for setup repository
     */
    @Override
    public void unlockSetupRepository() {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SETUP_REPOSITORY SET IS_LOCKED = FALSE WHERE SITE_ID = %s",
                    1);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * return lock flag for setup repository
     */
    @Override
    public boolean isSetupRepositoryLocked() {
        try {
            try (Connection conn = dbPool.getConnection()) {
                try (Statement s = conn.createStatement()) {
                    String sql = String.format("SELECT IS_LOCKED FROM SETUP_REPOSITORY WHERE SITE_ID = %s",
                            1);
                    s.execute(sql);
                    try (ResultSet rs = s.getResultSet()) {
                        if (rs.next()) {
                            return rs.getBoolean(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // False also when the row is missing or the query failed.
        return false;
    }

    @Override
    public VersionInfo loadSiteActiveVersion(long siteId) {
        try {
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                return loadSiteActiveVersion(siteId, s);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // Null both when the site has no active version and when the query failed.
        return null;
    }

    @Override
    public VersionInfo loadSiteActiveVersion(long siteId, Statement s) throws SQLException {
        // STATUS comes from VERSION_ON_SITE for the site's active version and is null when that
        // row is missing.
        String sql = String.format("SELECT ID, VERSION, HOTFIX, REVISION, (SELECT VERSION_STATUS FROM VERSION_ON_SITE " +
                "WHERE SITE_ID = %s AND VERSION_ID = (SELECT ACTIVE_VERSION_ID FROM SITE WHERE ID = %s)) AS STATUS " +
                "FROM VERSIONINFO WHERE ID = (SELECT ACTIVE_VERSION_ID FROM SITE WHERE ID = %s)",
                siteId, siteId, siteId);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (rs.next()) {
                String version = rs.getString("VERSION");
                long id = rs.getLong("ID");
                String hotfix = rs.getString("HOTFIX");
                String revision = rs.getString("REVISION");
                VersionInfo vi = new VersionInfo(id, version, hotfix, revision);
                String status = rs.getString("STATUS");
                // With no status row, the VersionInfo keeps whatever status it was constructed
                // with.
                if (status != null) {
                    // VersionStatus.valueOf throws IllegalArgumentException for a stored name that
                    // is not an enum constant.
                    vi.setStatus(VersionStatus.valueOf(status));
                }
                return vi;
            }
            return null;
        }
    }

    @Override
    public void cleanGenerationLog(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Removes every generation log row of the site, not only finished ones.
            String sql = String.format("DELETE FROM SITE_GENERATION_LOG WHERE SITE_ID = %s", siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The new record starts as EXECUTING with progress 0 and no end time.
     */
    @Override
    public long openGenerationLogRecord(long siteId, String stageName) {
        try {
            String sql = String.format("INSERT INTO SITE_GENERATION_LOG " +
                            "(SITE_ID, STAGE_NAME, START_DATETIME, END_DATETIME, STATUS, PROGRESS, COMMENTS) VALUES " +
                            "(%s, '%s', now(), null, 'EXECUTING', 0, '')",
                    siteId, String.valueOf(stageName).replace("'", "''"));
            return executeSql(sql, true);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // Returned when the insert fails.
        return 0;
    }

}
