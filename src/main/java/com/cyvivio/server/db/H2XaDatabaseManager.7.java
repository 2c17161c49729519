package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.protocol.DeleteVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.utilities.logger.OperationIDStorage;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {

    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final AtomikosDataSourceBean dbPool;

    @Override
    public JsonObject getApproveStatusButtonForSite(long siteId) {
        JsonObject result = new JsonObject();
        result.put("isApproveDisabled", false);
        result.put("isDiscardDisabled", false);
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            //Get info for isApproveDisabled and isDiscardDisabled
            String sql = String.format("SELECT EXISTS (SELECT 1 FROM HOST_ON_SITE WHERE site_id = %s AND host_on_site_status <> 'APPROVED') as host_added_deleted, " +
                    "EXISTS (SELECT 1 FROM HOST_ON_SITE hos INNER JOIN HOST h ON hos.host_id = h.id WHERE hos.site_id = %s AND h.dis_user_updated) AS dis_user_updated, " +
                    "(SELECT status FROM SITE WHERE id = %s LIMIT 1) as status",
                    siteId, siteId, siteId);
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                if(resultSet.next()){
                    boolean hostAddedOrDeleted = resultSet.getBoolean("HOST_ADDED_DELETED");
                    boolean disUserUpdated = resultSet.getBoolean("DIS_USER_UPDATED");
                    result.put("isApproveDisabled", !(hostAddedOrDeleted || disUserUpdated));
                    result.put("isDiscardDisabled", !hostAddedOrDeleted);
                    result.put("siteStatus",resultSet.getString("STATUS"));
                }
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject checkDsnTagOnSite(long siteId) {
        JsonObject result = new JsonObject();
        result.put("isGenerateDsnDisabled", false);

        String sql = String.format("SELECT COUNT(*) AS DSN_TAG_CNT " +
            "FROM HOST_ON_SITE hos " +
            "INNER JOIN TAG_ON_HOST tos ON hos.HOST_ID = tos.HOST_ID AND hos.SITE_ID = tos.SITE_ID " +
            "INNER JOIN TAG ON tos.TAG_ID = tag.ID " +
            "WHERE hos.SITE_ID = %s AND (hos.HOST_ON_SITE_STATUS = 'APPROVED' OR hos.HOST_ON_SITE_STATUS = 'DELETED') AND tag.TEXT = 'DSN'", siteId);

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {

            s.execute(sql);

            try (ResultSet resultSet = s.getResultSet()){
                if(resultSet.next()) {
                    result.put("isGenerateDsnDisabled", resultSet.getLong("DSN_TAG_CNT")==0);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject getLicensingView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        String execFilter = filters.isEmpty() ? "" : "AND " + parseFiltersFromHttpRequestToSqlConditions(filters);

        return getView(String.format("SELECT l.ID, l.HOST, h.NETWORK_STATUS, l.HOST_HARDWARE_KEY, l.SERVER_LICENSE_KEY, l.ONECUT_LICENSE_KEY, l.WEBSERVICE_LICENSE_KEY, l.DISPATCH_LICENSE_KEY, l.CLIENT_LICENSE_KEY, l.LAST_MODIFIED_DATETIME, l.IS_VALID_KEYS " +
                "FROM LICENSE_INFO l INNER JOIN HOST h ON l.HOST = h.NAME INNER JOIN HOST_ON_SITE hos ON h.ID = hos.HOST_ID WHERE hos.SITE_ID = %s %s", siteId, execFilter),
                null,
                orderBy.isEmpty() ? "l.HOST" : orderBy,
                offset,
                rowsOnPage);
    }

    @Override
    public JsonArray getSiteListWithActiveVersion(boolean isAdmin, String user) {
        JsonArray result = new JsonArray();
        // quotes are doubled so the user name cannot end the SQL string literal
        String sites4User = isAdmin ? "" : String.format("AND s.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')", user.toLowerCase().replace("'", "''"));
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sqlCmd = String.format(
                            "SELECT  NAME, ID, SITE_ACTIVE_VERSION, SITE_ACTIVE_HOTFIX, SITE_ACTIVE_REVISION, REFRESH_LICENSE_IN_PROGRESS " +
                            "FROM (SELECT s.NAME AS NAME, s.ID AS ID, vi.VERSION AS SITE_ACTIVE_VERSION, vi.HOTFIX AS SITE_ACTIVE_HOTFIX, vi.REVISION AS SITE_ACTIVE_REVISION, s.REFRESH_LICENSE_IN_PROGRESS AS REFRESH_LICENSE_IN_PROGRESS " +
                            "FROM SITE s LEFT JOIN VERSIONINFO vi ON s.ACTIVE_VERSION_ID = vi.ID " +
                            "WHERE s.ACTIVE_VERSION_ID IS NOT NULL %s ORDER BY LOWER(NAME))",
                    sites4User
            );
            s.execute(sqlCmd);
            ResultSet rs = s.getResultSet();
            List<JsonObject> data = defaultMapping(rs);
            result = new JsonArray(data);
        } catch (SQLException e) {
            // Handle any SQL errors
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void createOperationOnHostRecord(String operationId, String site, String host, long hostId, String version, String hotfix, String revision, VersionStatus versionStatus) {
        try (Connection conn = dbPool.getConnection()) {
            String sql_cleanup = "DELETE FROM OPERATION_ON_HOST\n" +
                    "WHERE OPERATION_ID <> ? AND OPERATION_ID NOT IN (SELECT vos.LAST_OPERATION_ID FROM VERSION_ON_SITE vos INNER JOIN SITE ON vos.SITE_ID = SITE.ID WHERE SITE.NAME = ?)\n" +
                    "    AND SITE=? and HOST=? and START_DATETIME < (\n" +
                    "    SELECT MIN(START_DATETIME)\n" +
                    "    FROM (\n" +
                    "        SELECT TOP 5 START_DATETIME\n" +
                    "        FROM OPERATION_ON_HOST where SITE=? and HOST=?" +
                            " AND OPERATION_ID NOT IN \n" +
                                "        (SELECT vos1.LAST_OPERATION_ID FROM VERSION_ON_SITE vos1 INNER JOIN SITE ON vos1.SITE_ID = SITE.ID WHERE SITE.NAME = ?)\n" +
                            "        ORDER BY START_DATETIME DESC\n" +
                    "    ) AS x\n" +
                ")";
            try (PreparedStatement ps = prepare(conn, sql_cleanup, operationId, site, site, host, site, host, site)) {
                int count = ps.executeUpdate();
                logger.info("OPERATION_ON_HOST deleted " + count);
            }

            String sql = "INSERT INTO OPERATION_ON_HOST (OPERATION_ID, SITE, HOST, HOST_ID, VERSION, HOTFIX, REVISION, START_DATETIME, VERSION_STATUS, LAST_MODIFIED_DATETIME) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            execute(conn, sql,
                    operationId,
                    site,
                    host,
                    hostId,
                    version == null ? "" : version,
                    hotfix == null ? "" : hotfix,
                    revision == null ? "" : revision,
                    dateFormatter.format(new Date()),
                    versionStatus == null ? "" : versionStatus.toString(),
                    dateFormatter.format(new Date())
            );
            sql = "INSERT INTO VERSION_ON_HOST (host_id, version_id) SELECT DISTINCT ooh.host_id, vi.id AS version_id FROM OPERATION_ON_HOST ooh INNER JOIN VERSIONINFO vi ON vi.version=ooh.version AND vi.hotfix=ooh.hotfix AND vi.revision=ooh.revision WHERE ooh.operation_id = ? EXCEPT SELECT host_id, version_id FROM VERSION_ON_HOST";
            execute(conn, sql, operationId);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = "SELECT LAST_OPERATION_NAME FROM VERSION_ON_SITE " +
                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                    "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                    "AND LAST_OPERATION_ID = ? " +
                    "LIMIT 1";
            String lastOperationName = "";
            try (PreparedStatement ps = prepare(conn, sql, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    lastOperationName = rs.getString(1);
                }
            }
            if (lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATE.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DEACTIVATE.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DEACTIVATION_FAILED.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATION_FAILED.toString())) {
                boolean isActivateOperation = lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATE.toString());
                sql = "UPDATE OPERATION_ON_HOST " +
                                "SET VERSION_STATUS = ?,END_DATETIME = ?,LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                                "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION = ? AND HOTFIX = ? AND REVISION = ? AND VERSION_STATUS = 'FAILED'";
                execute(conn, sql,
                        (isActivateOperation ? "ACTIVE" : "INSTALLED"), dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                        OperationIDStorage.getId(), siteName, hostName, version, (hotfix == null ? "" : hotfix), revision);
                sql = "UPDATE OPERATION_ON_HOST " +
                                "SET VERSION_STATUS = ?,END_DATETIME = ?, LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                                "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION_STATUS = 'FAILED'";
                execute(conn, sql,
                        (isActivateOperation ? "INSTALLED" : "ACTIVE"), dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                        OperationIDStorage.getId(), siteName, hostName);
                //update VERSIONONSITE
                if(noFailedHost(s)) {
                    sql = "UPDATE VERSION_ON_SITE " +
                                    "SET VERSION_STATUS = ? " +
                                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                    "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                    "AND LAST_OPERATION_ID = ? AND LAST_OPERATION_NAME = ?";
                    execute(conn, sql,
                            (isActivateOperation ? "ACTIVE" : "INSTALLED"), siteName, version, (hotfix == null ? "" : hotfix), revision,
                            OperationIDStorage.getId(), (isActivateOperation ? "ACTIVATE" : "DEACTIVATE"));
                    //  second update versiononsite to reflect active version is discarded
                    sql = "UPDATE VERSION_ON_SITE " +
                                    "SET VERSION_STATUS = ? " +
                                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                    "AND LAST_OPERATION_NAME = ? AND LAST_OPERATION_ID = ?";
                    execute(conn, sql,
                            (isActivateOperation ? "INSTALLED" : "ACTIVE"), siteName, (isActivateOperation ? "DEACTIVATE" : "ACTIVATE"),
                            OperationIDStorage.getId());
                    // third sql query to write to the SITE table which version is active on the site
                    if (isActivateOperation) {
                        sql = "UPDATE SITE SET ACTIVE_VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) WHERE NAME = ?";
                        execute(conn, sql, version, (hotfix == null ? "" : hotfix), revision, siteName);
                    }
                }
            }
            else {
                String versionStatus = "UNKNOWN";
                if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.PARTIAL_DELETE.toString())) {
                    VersionInfo activeVersion = null;
                    try {
                        activeVersion = Site.loadByName(siteName).getActiveVersion();
                    } catch (Exception ex) {
                        logger.error("ignore operation failed", ex);
                    }
                    if(activeVersion != null && activeVersion.equals(version, hotfix, revision))
                        versionStatus = "ACTIVE";
                    else
                        versionStatus = "INSTALLED";
                } else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.INSTALL.toString()))
                    versionStatus = "INSTALLED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ABORT_INSTALLATION_FAILED.toString()))
                    versionStatus = "ABORTED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.START.toString()))
                    versionStatus = "RUNNING";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.STOP.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE.toString()))
                    versionStatus = "ACTIVE";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DELETE.toString()))
                    versionStatus = "DELETED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.GEN_CONFIG_INI.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.SCAN.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.COPY_CONFIG.toString())) {
                    String originalOperationName = getInitialOperationName(s);
                    versionStatus = originalOperationName.equals("ACTIVATE") ? "ACTIVE" : "INSTALLED";
                } else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.RETRY.toString())) {
                    versionStatus = getVersionStatusAfterRetryOperation(siteName);
                }

                sql = "UPDATE OPERATION_ON_HOST " +
                    "SET VERSION_STATUS = ?,END_DATETIME = ?,LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                    "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION = ? AND HOTFIX = ? AND REVISION = ?";
                execute(conn, sql,
                    versionStatus, dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                    OperationIDStorage.getId(), siteName, hostName, version, (hotfix == null ? "" : hotfix), revision);
                // once no host has failed, update the VERSION_ON_SITE record, or remove it for a deleted version
                if(noFailedHost(s)) {
                    if(versionStatus.equalsIgnoreCase("DELETED")) {
                        sql = "DELETE FROM VERSION_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                "AND LAST_OPERATION_ID = ?";
                        execute(conn, sql, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                    } else {
                        sql = "UPDATE VERSION_ON_SITE " +
                                        "SET VERSION_STATUS = ? " +
                                        "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                        "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                        "AND LAST_OPERATION_ID = ?";
                        execute(conn, sql,
                                versionStatus, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private String getVersionStatusAfterRetryOperation(String siteName) {
        String versionStatus = "UNKNOWN";
        try {
            Site site = Site.loadByName(siteName);
            if(site == null)
                return versionStatus;

            AgentCommandMessageWrapper wrappedMessage = site.getVersionRepairAgentMessage(OperationIDStorage.getId());
            Message commandMessage = wrappedMessage.getContent();

            if(commandMessage instanceof AddVersionMessage)
                versionStatus = "INSTALLED";
            else if(commandMessage instanceof StartVersionMessage)
                versionStatus = "RUNNING";
            else if(commandMessage instanceof StopVersionMessage || commandMessage instanceof ActivateVersionMessage)
                versionStatus = "ACTIVE";
            else if(commandMessage instanceof DeleteVersionMessage)
                versionStatus = "DELETED";
            else if(commandMessage instanceof CopyConfigurationMessage)
                versionStatus = "INSTALLED";
            else if(commandMessage instanceof SetCyvivioLicenseMessage)
                versionStatus = "INSTALLED";

        } catch (JMSException | IOException e) {
            logger.error(e.getMessage(), e);
        }
        return versionStatus;
    }

    private String getInitialOperationName(Statement s) {
        try {
            String sql = String.format("SELECT INITIAL_OPERATION_NAME FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = '%s' LIMIT 1", OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    private boolean noFailedHost(Statement s) {
        try {
            String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE OPERATION_ID = '%s' AND IS_FAILED IS TRUE) = 0, TRUE, FALSE)",
                    OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                if (resultSet.next()) {
                    return resultSet.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void execute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
        }
    }

}
