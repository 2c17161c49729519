package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.utilities.ThrowingFunction;
import com.cyvivio.utilities.logger.OperationIDStorage;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final AtomikosDataSourceBean dbPool;
    private Map<String, ThrowingFunction<ResultSet, DisEntity, SQLException>> entityConstructors;

    @Override
    public void updateGenerationLogRecordProgress(long recordId, int progress) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE_GENERATION_LOG SET PROGRESS = %s WHERE ID = %s", progress, recordId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void closeGenerationLogRecord(long recordId, String status, String comment) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE_GENERATION_LOG SET PROGRESS = %s, END_DATETIME = now(), STATUS = '%s', COMMENTS = '%s' WHERE ID = %s AND END_DATETIME is null",
                    100, status, comment, recordId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateRestartedVersionInstallationHostsStatus(String siteName, List<String> hosts, String version, String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET VERSION_STATUS = '%s'," +
                            "END_DATETIME = '%s'," +
                            "LAST_MODIFIED_DATETIME = '%s'," +
                            "PROGRESS = %s," +
                            "PROGRESS_STAGE_NAME = '%s'," +
                            "IS_COMPLETED = FALSE, IS_FAILED = FALSE " +
                            "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST IN (%s) AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND VERSION_STATUS = 'FAILED'",
                    "INSTALLING", dateFormatter.format(new Date()),
                    dateFormatter.format(new Date()), 0, "Retry Version Installation",
                    OperationIDStorage.getId(), siteName, hosts.stream().map(host -> String.format("'%s'", host)).collect(Collectors.joining(",")),
                    version, hotfix != null ? hotfix : "", revision);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void discardSiteConfiguration(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String temporaryTable = String.format("HostIds%s", UUID.randomUUID().toString().replace('-', '_'));
            String sql = String.format("UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'APPROVED' " +
                            "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ON_SITE_STATUS = 'DELETED' AND IS_APPROVED IS TRUE;" +
                            "UPDATE HOST SET NETWORK_STATUS = 'CONNECTING', NETWORK_STATUS_LAST_MODIFIED = now(), RECORD_STATUS = 'APPROVED' " +
                            "WHERE RECORD_STATUS = 'DELETED';" +
                            "CREATE LOCAL TEMPORARY TABLE %2$s (HOST_ID BIGINT(19));" +
                            "INSERT INTO %2$s (SELECT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND IS_APPROVED IS FALSE);" +
                            "DELETE FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DELETE FROM HOST WHERE ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DELETE FROM TAG_ON_HOST WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DROP TABLE IF EXISTS %2$s;",
                    siteName, temporaryTable);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean checkIfScanningIsHanging(long siteId, long checkDate) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM SITE WHERE ID = %s AND STATUS = 'SCANNING' AND STATUS_LAST_MODIFIED < '%s') > 0, TRUE, FALSE)",
                        siteId, dateFormatter.format(new Date(checkDate)));
                s.execute(sql);
                try (ResultSet rs = s.getResultSet()) {
                    if (rs.next()) {
                        return rs.getBoolean(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public Date getLastModifiedDate(String operationId, String site, String host) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT LAST_MODIFIED_DATETIME FROM OPERATION_ON_HOST WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s'",
                    operationId, site, host);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new Date(rs.getTimestamp("LAST_MODIFIED_DATETIME").getTime());
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return new Date();
    }

    @Override
    public Date getLastModifiedDate(String siteName, String hostName, VersionInfo vi) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT LAST_MODIFIED_DATETIME FROM OPERATION_ON_HOST " +
                            "WHERE SITE = '%s' AND HOST = '%s' AND version = '%s' AND hotfix = '%s' AND revision = '%s' AND is_completed IS NULL and is_failed IS NULL",
                    siteName, hostName, vi.getVersion(), vi.getHotfix(), vi.getRevision());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new Date(rs.getTimestamp("LAST_MODIFIED_DATETIME").getTime());
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return new Date();
    }

    @Override
    public void updateLastModifiedDate(String siteName, String hostName, String version, String hotfix, String revision) throws SQLException {
        String sql = String.format("UPDATE OPERATION_ON_HOST SET LAST_MODIFIED_DATETIME = '%s' " +
                        "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND version = '%s' AND hotfix = '%s' AND revision = '%s'",
                dateFormatter.format(new Date()), OperationIDStorage.getId(), siteName, hostName, version, hotfix == null ? "" : hotfix, revision);
        executeSql(sql, false);
    }

    @Override
    public Host loadHostByNameWithoutSite(String agentHostCanonicalName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            return loadHostByNameWithoutSite(agentHostCanonicalName, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Host loadHostByNameWithoutSite(String agentHostCanonicalName, Statement s) throws SQLException, ParseException {
        String sql = String.format("SELECT h.ID AS ID," +
                        "1 AS SITE_ID," +
                        "h.NAME AS NAME," +
                        "h.DIS_USER_ID AS DIS_USER_ID," +
                        "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                        "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                        "h.NETWORK_STATUS AS NETWORK_STATUS," +
                        "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                        "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                        "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, " +
                        "0 AS VERSION_INSTALLATION_DELAY, " +
                        "0 AS INSTALLATION_DELAY_ID " +
                        "FROM HOST AS h WHERE h.NAME = '%s'",
                agentHostCanonicalName);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (rs.next()) {
                return (Host) entityConstructors.get("HOST_WITHOUT_SITE").accept(rs);
            }
        }
        return null;
    }

    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName) {
        return doSetProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName, false);
    }

    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation) {
        return doSetProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName, isServerOperation);
    }

    private boolean doSetProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST " +
                            "SET PROGRESS = %s, " +
                            "PROGRESS_STAGE_NAME = '%s', " +
                            "LAST_MODIFIED_DATETIME = '%s', " +
                            "VERSION_STATUS = (SELECT VERSION_STATUS FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = '%s' AND VERSION_ID = (SELECT ID FROM VERSIONINFO vi WHERE vi.VERSION = '%s' AND vi.HOTFIX = '%s' AND vi.REVISION = '%s')),"
                            + "SERVER_WORK = %s "
                            + "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND " +
                            "(SERVER_WORK IS NULL OR SERVER_WORK = 'WORK')",
                        progress, stageName, dateFormatter.format(new Date()),
                        OperationIDStorage.getId(), version, hotfix != null ? hotfix : "", revision,
                        isServerOperation? "'WORK'" : "NULL", OperationIDStorage.getId(), siteName, hostName, version,
                        hotfix != null ? hotfix : "", revision);
            s.execute(sql);
            return s.getUpdateCount() > 0;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void insertSiteHostRelation(long siteId, long hostId, long installationDelayId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("INSERT INTO HOST_ON_SITE (SITE_ID, HOST_ID, HOST_ON_SITE_STATUS, INSTALLATION_DELAY_ID) VALUES (%s, %s, 'INSERTED', %s)", siteId, hostId, installationDelayId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateSiteHostRelation(long siteId, long hostId, long installationDelayId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_ON_SITE SET installation_delay_id=%s WHERE site_id=%s AND host_id = %s", installationDelayId, siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteHostFromSite(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'DELETED' WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("SELECT COUNT(*) AS HOST_COUNTER FROM HOST_ON_SITE WHERE HOST_ID = %s AND HOST_ON_SITE_STATUS <> \'DELETED\'", hostId);
            s.execute(sql);
            int hostInOtherSites = 0;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    hostInOtherSites = rs.getInt("HOST_COUNTER");
                }
            }
            if (hostInOtherSites == 0) {
                sql = String.format("UPDATE HOST SET RECORD_STATUS = 'DELETED', NETWORK_STATUS = 'DELETED' WHERE ID = %s", hostId);
                s.execute(sql);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteHostFromSiteInstantly(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM HOST_ON_SITE WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM TAG_ON_HOST WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM VERSION_ON_HOST WHERE host_id = %s", hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM OPERATION_ON_HOST WHERE host_id = %s", hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM HOST WHERE ID = %s", hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public long getHostIdByName(String hostName) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT ID FROM HOST WHERE NAME = '%s'", hostName);
                s.execute(sql);
                try (ResultSet rs = s.getResultSet()) {
                    if (rs.next()) {
                        return rs.getLong("ID");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public JsonObject getUserLogView(int offset, int rowsOnPage, String filtersConditions,
                                     String sqlOrderByColumn, boolean isAdmin, String user) throws UnsupportedEncodingException {
        String sqlWhereConditions = parseFiltersFromHttpRequestToSqlConditions(filtersConditions);
        if (sqlOrderByColumn == null || sqlOrderByColumn.isEmpty()) {
            sqlOrderByColumn = "SERVER_LOGDATETIME DESC";
        }
        sqlOrderByColumn = String.format("ORDER BY %s, ID%s", sqlOrderByColumn, sqlOrderByColumn.trim().toUpperCase().endsWith("DESC")? " DESC" : "");
        JsonObject result = new JsonObject();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Non-admins only see operations of their own, of no user, or of the server itself
            if (!isAdmin && !sqlWhereConditions.matches("operation_id = '[0-9a-z@-]+'")) {
                sqlWhereConditions = String.format("WHERE (operation_id NOT IN (SELECT distinct operation_id FROM USERLOG u0 WHERE LOWER(ISNULL(u0.user_name, '')) NOT IN ('%s', '', 'dis_server')) " +
                                "OR operation_id IN (SELECT distinct operation_id FROM USERLOG u1 WHERE LOWER(u1.user_name) = '%s'))%s",
                        user.toLowerCase(), user.toLowerCase(), sqlWhereConditions.isEmpty() ? "" : String.format(" AND (%s)", sqlWhereConditions));
            } else if (!sqlWhereConditions.isEmpty()) {
                sqlWhereConditions = String.format("WHERE %s", sqlWhereConditions);
            }
            String sql = String.format("SELECT * FROM USERLOG %s %s OFFSET %s LIMIT %s", sqlWhereConditions, sqlOrderByColumn, offset, rowsOnPage);
            s.execute(sql);
            List<JsonObject> userLogs = new ArrayList<>();
            int userLogRecordCounter = 0;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    JsonObject userLogRecord = new JsonObject();
                    userLogRecord.put("id", rs.getString("ID"));
                    userLogRecord.put("server_logDateTime", String.valueOf(rs.getTimestamp("SERVER_LOGDATETIME")));
                    userLogRecord.put("agent_logDateTime", rs.getTimestamp("AGENT_LOGDATETIME") == null ? "" : String.valueOf(rs.getTimestamp("AGENT_LOGDATETIME")));
                    userLogRecord.put("level", rs.getString("LEVEL"));
                    userLogRecord.put("message", rs.getString("MESSAGE"));
                    userLogRecord.put("operation_id", rs.getString("OPERATION_ID"));
                    userLogRecord.put("version", rs.getString("VERSION"));
                    userLogRecord.put("hotfix", rs.getString("HOTFIX"));
                    userLogRecord.put("revision", rs.getString("REVISION"));
                    userLogRecord.put("tag", rs.getString("TAG"));
                    userLogRecord.put("user_name", rs.getString("USER_NAME"));
                    userLogRecord.put("target_site", rs.getString("TARGET_SITE"));
                    userLogRecord.put("target_host", rs.getString("TARGET_HOST"));
                    userLogRecord.put("source_ip", rs.getString("SOURCE_IP"));
                    userLogRecord.put("is_start", rs.getBoolean("IS_START"));
                    userLogs.add(userLogRecord);
                }
            }
            sql = String.format("SELECT count(*) FROM USERLOG %s", sqlWhereConditions);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    userLogRecordCounter = rs.getInt(1);
                }
            }
            result.put("value", userLogs);
            result.put("@odata.count", userLogRecordCounter);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }
}
