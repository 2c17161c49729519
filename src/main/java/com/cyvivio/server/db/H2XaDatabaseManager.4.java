package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.UncStorage;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {

    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private final AtomikosDataSourceBean dbPool;

    // Doubles single quotes so a value can be placed inside a quoted SQL literal; null stays null.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public JsonObject getProblemHostsOnSiteView(int offset, int rowsOnPage, String operationId, String version,
            String hotfix, String revision, String filters, String orderBy)
            throws UnsupportedEncodingException {
        return getView(String
                .format("SELECT * FROM (SELECT ooh.HOST AS host," +
                        "(SELECT ul.message FROM USERLOG AS ul WHERE OPERATION_ID = '%s' AND ul.TARGET_HOST = ooh.HOST AND (ul.LEVEL='ERROR' OR (ul.LEVEL='WARNING' AND ul.message NOT LIKE '%sHeartbeat%s')) ORDER BY ul.id DESC LIMIT 1)" +
                        " AS last_err_log_msg, " +
                        "CONCAT (TRIM(TO_CHAR(vid.INSTALLATION_DELAY / 3600000, '00')), ':', TRIM(TO_CHAR((vid.INSTALLATION_DELAY %% 3600000) / 60000, '00')), ' ', vid.HOST_GROUP) AS time_and_group " +
                        "FROM OPERATION_ON_HOST AS ooh " +
                        "LEFT JOIN HOST AS h ON LOWER(h.name)=LOWER(ooh.host) " +
                        "LEFT JOIN SITE AS s ON LOWER(s.name)=LOWER(ooh.site) " +
                        "LEFT JOIN HOST_ON_SITE AS hos ON hos.site_id=s.id AND hos.host_id=h.id " +
                        "LEFT JOIN VERSION_INSTALL_DELAY as vid ON hos.site_id = vid.site_id AND hos.installation_delay_id = vid.id " +
                        "WHERE ooh.OPERATION_ID = '%s' AND ooh.IS_FAILED IS TRUE AND ooh.VERSION = '%s' AND ooh.HOTFIX = '%s' AND ooh.REVISION = '%s') ",
                        escapeSqlLiteral(operationId), "%", "%", escapeSqlLiteral(operationId),
                        escapeSqlLiteral(version), hotfix == null ? "" : escapeSqlLiteral(hotfix),
                        escapeSqlLiteral(revision)),
                filters, orderBy != null && !orderBy.isEmpty() ? orderBy : "HOST", offset, rowsOnPage);

    }

    @Override
    public JsonObject getOperationProgressByHostView(int offset, int rowsOnPage, String operationId, String version,
            String hotfix, String revision, String filters, String orderBy)
            throws UnsupportedEncodingException {
        String safeOperationId = escapeSqlLiteral(operationId);
        String safeVersion = escapeSqlLiteral(version);
        String safeRevision = escapeSqlLiteral(revision);
        return getView(String
                .format("SELECT * FROM (" +
                        "SELECT HOST, VERSION_STATUS AS INSTALLATION_STATUS, PROGRESS, PROGRESS_STAGE_NAME AS STAGE " +
                        "FROM OPERATION_ON_HOST " +
                        "WHERE OPERATION_ID = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND VERSION_STATUS LIKE '%%ING' AND VERSION_STATUS <> 'FAILED' AND VERSION_STATUS <> 'CYVIVIO_DB_UPGRADE_FAILED' " +
                        "UNION ALL " +
                        "SELECT HOST, VERSION_STATUS AS INSTALLATION_STATUS, PROGRESS, PROGRESS_STAGE_NAME AS STAGE " +
                        "FROM OPERATION_ON_HOST " +
                        "WHERE OPERATION_ID = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND (VERSION_STATUS = 'FAILED' OR VERSION_STATUS = 'CYVIVIO_DB_UPGRADE_FAILED') " +
                        "UNION ALL " +
                        "SELECT HOST, VERSION_STATUS AS INSTALLATION_STATUS, PROGRESS, PROGRESS_STAGE_NAME AS STAGE " +
                        "FROM OPERATION_ON_HOST " +
                        "WHERE OPERATION_ID = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND VERSION_STATUS NOT LIKE '%%ING' AND VERSION_STATUS <> 'FAILED' AND VERSION_STATUS <> 'CYVIVIO_DB_UPGRADE_FAILED')" +
                        " ",
                        safeOperationId, safeVersion, hotfix == null ? "" : escapeSqlLiteral(hotfix), safeRevision,
                        safeOperationId, safeVersion,
                        hotfix == null ? "" : escapeSqlLiteral(hotfix), safeRevision, safeOperationId, safeVersion,
                        hotfix == null ? "" : escapeSqlLiteral(hotfix),
                        safeRevision),
                filters, orderBy != null && !orderBy.isEmpty() ? orderBy : "HOST", offset, rowsOnPage);
    }

    @Override
    public JsonObject getProblemHostsReportView(int offset, int rowsOnPage, long siteId, long versionId, String filters,
            String orderBy) throws UnsupportedEncodingException {
        return getView(String
                .format("SELECT host_name, host_id, creation_time, sum_status, configuration, licenses, config_ini, cyvivio_service_xml, server_license, server_problem, dispatch_license, dispatch_problem, " +
                        "oneCut_license, oneCut_problem, webService_license, webService_problem, client_license, client_problem FROM ( " +
                        "SELECT HOST.name AS host_name, HOST.id AS host_id, VR.creation_time, VR.config_ini, VR.cyvivio_service_xml, VR.server_license, VR.server_problem, " +
                        "VR.dispatch_license, VR.dispatch_problem, VR.oneCut_license, VR.oneCut_problem, VR.webService_license, VR.webService_problem, VR.client_license, VR.client_problem, " +
                        "VR.config_ini IS NOT NULL AND VR.config_ini AND VR.cyvivio_service_xml as configuration, " +
                        "VR.server_problem IS NOT NULL AND VR.server_problem = '' AND VR.dispatch_problem ='' AND VR.oneCut_problem = '' AND VR.webService_problem = '' AND VR.client_problem = '' as licenses, "
                        +
                        "VR.config_ini IS NOT NULL AND VR.config_ini AND VR.server_problem IS NOT NULL AND VR.server_problem = '' AND VR.dispatch_problem ='' AND VR.oneCut_problem = '' AND VR.webService_problem = '' AND VR.client_problem = '' as sum_status "
                        +
                        "FROM HOST INNER JOIN HOST_ON_SITE HS ON HOST.id = HS.host_id " +
                        "LEFT JOIN (SELECT * FROM VERSION_CONSISTENCY_REPORT WHERE version_id = %s) " +
                        "VR ON HS.host_id = VR.host_id AND HS.site_id = VR.site_id WHERE HS.site_id = %d)",
                        versionId, siteId),
                filters, orderBy != null && !orderBy.isEmpty() ? orderBy : "host_name", offset, rowsOnPage);
    }

    @Override
    public JsonObject getRepairVersionStagesView(int offset, int rowsOnPage, String operationId, String filters,
            String orderBy) throws UnsupportedEncodingException {
        return getView(String
                .format("SELECT * FROM(SELECT stage_name as repair_stage_name, host as host_name, start_datetime as start_date," +
                        " end_datetime as end_date, status as repair_stage_status, comments as repair_stage_comment," +
                        " id FROM REPAIR_VERSION_LOG WHERE operation_id = '%s') ",
                        escapeSqlLiteral(operationId)),
                filters, orderBy != null && !orderBy.isEmpty() ? orderBy : "id DESC", offset, rowsOnPage);
    }

    @Override
    public JsonObject getSiteGenerationStagesView(String siteName) {
        JsonObject result = new JsonObject();
        try (final Connection conn = dbPool.getConnection(); final Statement s = conn.createStatement()) {
            String sql = String.format(
                    "SELECT * FROM SITE_GENERATION_LOG WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s') ORDER BY ID DESC OFFSET %s LIMIT %s",
                    escapeSqlLiteral(siteName), 0, 25);
            s.execute(sql);
            List<JsonObject> repairVersionStages = new ArrayList<>();
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    JsonObject stage = new JsonObject();
                    stage.put("stage_name", rs.getString("STAGE_NAME"));
                    stage.put("start_date", String.valueOf(rs.getTimestamp("START_DATETIME")));
                    stage.put("end_date", rs.getTimestamp("END_DATETIME") == null ? ""
                            : String.valueOf(rs.getTimestamp("END_DATETIME")));
                    stage.put("status", rs.getString("STATUS"));
                    stage.put("progress", rs.getInt("PROGRESS"));
                    stage.put("stage_comment", rs.getString("COMMENTS"));
                    repairVersionStages.add(stage);
                }
            }
            result.put("value", repairVersionStages);
            result.put("@odata.count", repairVersionStages.size());
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public JsonObject getSiteValidationLogView(String creationRequestId, long id) {
        JsonObject result = new JsonObject();
        try (final Connection conn = dbPool.getConnection(); final Statement s = conn.createStatement()) {
            String siteId = id == 0 ? String.format("(SELECT ID FROM SITE WHERE CREATION_REQUEST_ID='%s')", escapeSqlLiteral(creationRequestId)) : String.valueOf(id);
            String sql = String.format(
                    "SELECT * FROM SITE_VALIDATION_LOG WHERE SITE_ID = %s ORDER BY ID DESC OFFSET %s LIMIT %s",
                    siteId,
                    0, 25);
            s.execute(sql);
            List<JsonObject> repairVersionStages = new ArrayList<>();
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    JsonObject stage = new JsonObject();
                    stage.put("stage_name", rs.getString("STAGE_NAME"));
                    stage.put("status", rs.getString("STATUS"));
                    stage.put("stage_comment", rs.getString("COMMENTS"));
                    repairVersionStages.add(stage);
                }
            }
            result.put("value", repairVersionStages);
            result.put("@odata.count", repairVersionStages.size());
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public JsonObject getSiteDeployStagesView(String siteName) {
        JsonObject result = new JsonObject();
        try (final Connection conn = dbPool.getConnection(); final Statement s = conn.createStatement()) {
            String sql = String.format(
                    "SELECT * FROM SITE_DEPLOYMENT_LOG WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s') ORDER BY ID DESC OFFSET %s LIMIT %s",
                    escapeSqlLiteral(siteName), 0, 25);
            s.execute(sql);
            List<JsonObject> repairVersionStages = new ArrayList<>();
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    JsonObject stage = new JsonObject();
                    stage.put("stage_name", rs.getString("STAGE_NAME"));
                    stage.put("start_date", String.valueOf(rs.getTimestamp("START_DATETIME")));
                    stage.put("end_date", rs.getTimestamp("END_DATETIME") == null ? ""
                            : String.valueOf(rs.getTimestamp("END_DATETIME")));
                    stage.put("status", rs.getString("STATUS"));
                    stage.put("stage_comment", rs.getString("COMMENTS"));
                    repairVersionStages.add(stage);
                }
            }
            result.put("value", repairVersionStages);
            result.put("@odata.count", repairVersionStages.size());
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public JsonObject getSitesConfigView(String filters, String orderBy, boolean isAdmin, String user)
            throws UnsupportedEncodingException {
        String sites4User = isAdmin ? ""
                : String.format(
                        "INNER JOIN SITE_USER su ON SITE.name = su.SITE_NAME AND LOWER(su.user) = '%s'",
                        escapeSqlLiteral(user.toLowerCase()));
        return getView(String.format(
                "SELECT * FROM (SELECT SITE.*, u0.NAME AS DIS_USER, u1.NAME AS CYVIVIO_USER FROM SITE %s LEFT JOIN USER u0 ON SITE.DIS_USER_ID = u0.ID LEFT JOIN USER u1 ON SITE.CYVIVIO_USER_ID = u1.ID)",
                sites4User),
                filters, orderBy != null && !orderBy.isEmpty() ? orderBy : "name");
    }

    @Override
    public JsonObject getHostsMappingView(long siteId, String filters, String orderBy, Integer offset,
            Integer rowsOnPage)
            throws UnsupportedEncodingException {
        // @formatter:off
        JsonObject result = getView(String.format("SELECT id, name, network_status, dis_user, cyvivio_user, tags, " + "os, os_status, os_or_status, free_space, disk_status, " + 
                                                  "free_space_or_status, alias_cnt FROM (SELECT hos.site_id, h.network_status, u0.name AS dis_user, u1.name AS cyvivio_user, h.id, h.name, h.dis_user_id, h.cyvivio_user_id, h.compatible_message, " 
                                                  + 
                                                  "grouped_tag.tags, hd.OS, hd.free_space / 1073741824 AS free_space, CASEWHEN(hd.os_status = '', 'OK', hd.os_status) AS os_status, CASEWHEN(hd.disk_status = '', 'OK', hd.disk_status) AS disk_status, "
                                                  + 
                                                  "CASEWHEN(hd.os_status = '' OR hd.os_status = 'OK', hd.OS, hd.os_status) AS os_or_status, " 
                                                  + 
                                                  "CASE disk_status WHEN 'ERROR' THEN -2 WHEN 'CHECKING' THEN -1 ELSE FREE_SPACE / 1073741824 END AS free_space_or_status, " 
                                                  + 
                                                  "al.alias_cnt " 
                                                  + 
                                                  "FROM HOST_ON_SITE AS hos " 
                                                  + 
                                                  "INNER JOIN HOST AS h ON hos.host_id = h.id " 
                                                  + 
                                                  "INNER JOIN SITE on SITE.id = hos.site_id " 
                                                  + 
                                                  "INNER JOIN (SELECT host.id, count(ah.host_id) AS alias_cnt " 
                                                  + 
                                                  "FROM host " 
                                                  + 
                                                  "LEFT JOIN ALIAS_TO_HOST_MAPPING AS ah ON host.id = ah.host_id GROUP BY host.id) AS al on h.id = al.id " 
                                                  + 
                                                  "INNER JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id " 
                                                  + 
                                                  "LEFT JOIN USER u0 on h.dis_user_id = u0.id " 
                                                  + 
                                                  "LEFT JOIN USER u1 on h.cyvivio_user_id = u1.id " 
                                                  + 
                                                  "LEFT JOIN (SELECT GROUP_CONCAT(concat(TAG.predefined, CHR(2), TAG.id, CHR(2), TAG.text) SEPARATOR CHR(1)) AS tags, TAG_ON_HOST.host_id AS tag_host_id FROM TAG_ON_HOST INNER JOIN TAG ON TAG_ON_HOST.TAG_ID = tag.ID " 
                                                  + 
                                                  "GROUP BY tag_host_id) AS grouped_tag ON h.ID = grouped_tag.tag_host_id " 
                                                  + 
                                                  "WHERE SITE.id=%d) ",
                                                  siteId),
        // @formatter:on
                filters, orderBy,
                offset, rowsOnPage);
        splitHostTags(result.getJsonArray("value"));
        return result;
    }

    @Override
    public JsonObject getAliasesForHostView(long siteId, long hostId, String filters, String orderBy, Integer offset,
            Integer rowsOnPage) throws UnsupportedEncodingException {
        if (hostId == 0) {
            JsonObject emptyResult = new JsonObject();
            emptyResult.put("value", new ArrayList<>());
            emptyResult.put("@odata.count", 0);
            return emptyResult;

        }
        return getView(
                String.format(
                        "SELECT id, alias_name, description, mapped FROM (" +
                                "SELECT a.alias_id as id, a.alias_name, a.description, ah.host_id IS NOT NULL AS mapped " +
                                "FROM ALIAS AS a " +
                                "LEFT JOIN ALIAS_TO_HOST_MAPPING AS ah ON a.site_id = ah.site_id AND a.alias_id = ah.alias_id "
                                +
                                "WHERE a.site_id = %s AND (ah.host_id = %s OR ah.host_id IS NULL))",
                        siteId, hostId),
                filters, orderBy, offset, rowsOnPage);
    }

    @Override
    public JsonObject getAliasesView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage)
            throws UnsupportedEncodingException {
        return getView(
                String.format(
                        "SELECT id, alias_name, description, host_name, host_id FROM (" +
                                "SELECT a.alias_id as id, a.alias_name, a.description, ah.host_id, h.name as host_name " +
                                "FROM ALIAS AS a " +
                                "LEFT JOIN ALIAS_TO_HOST_MAPPING AS ah ON a.site_id = ah.site_id AND a.alias_id = ah.alias_id "
                                +
                                "LEFT JOIN HOST AS h ON ah.host_id = h.id " +
                                "WHERE a.site_id = %s)",
                        siteId),
                filters, orderBy, offset, rowsOnPage);
    }

    @Override
    public JsonObject getAliasesReportView(long siteId, String filters, String orderBy, Integer offset,
            Integer rowsOnPage)
            throws UnsupportedEncodingException {

        return getView(
                String.format(
                        "SELECT id, alias_name, description FROM (" +
                                "SELECT alias_id as id, alias_name, description FROM ALIAS WHERE site_id = %s AND " +
                                "alias_id NOT IN (SELECT alias_id FROM ALIAS_TO_HOST_MAPPING WHERE site_id = %s))",
                        siteId, siteId),
                filters, orderBy, offset, rowsOnPage);
    }

    @Override
    public JsonArray getUncStorages(long siteId) throws UnsupportedEncodingException {
        try (final Connection conn = dbPool.getConnection(); final Statement s = conn.createStatement()) {
            String sqlCmd = String.format(
                    "SELECT u.old_path, u.new_path AS path, u0.storage_units FROM UNC_STORAGE_MAPPING u " +
                            "LEFT JOIN (SELECT path, GROUP_CONCAT(concat(storage_type, CHR(2), name) SEPARATOR CHR(1)) AS storage_units " +
                            "FROM UNC_STORAGE_RAW WHERE site_id = %s GROUP BY path) AS u0 ON u.old_path = u0.path " +
                            "WHERE u.site_id = %s ORDER BY path",
                    siteId, siteId);
            s.executeQuery(sqlCmd);
            ResultSet rs = s.getResultSet();
            List<JsonObject> jsonObjects = defaultMapping(rs);
            for (JsonObject jsonObject : jsonObjects) {
                String groupedStorageUnits = jsonObject.getString("storage_units");
                List<JsonObject> storageUnits = new ArrayList<>();
                if (groupedStorageUnits != null) {
                    // Units are separated by CHR(1), the type and name of a unit by CHR(2)
                    for (String unGroupedStirageUnits : groupedStorageUnits.split("\u0001")) {
                        String strStorageUnit[] = unGroupedStirageUnits.split("\u0002");
                        JsonObject storageUnit = new JsonObject();
                        storageUnit.put("storage_type", strStorageUnit[0]);
                        storageUnit.put("name", strStorageUnit[1]);
                        storageUnits.add(storageUnit);
                    }
                    storageUnits
                            .sort((u1, u2) -> (u1.getString("storage_type") + u1.getString("name"))
                                    .compareToIgnoreCase(u2.getString("storage_type") + u2.getString("name")));
                }

                jsonObject.put("storage_units", storageUnits);
            }

            return new JsonArray(jsonObjects);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

    @Override
    public Set<UncStorage> getAllUncStorages(long siteId) {
        Set<UncStorage> result = new HashSet<>();
        try (final Connection conn = dbPool.getConnection(); final Statement s = conn.createStatement()) {
            String sqlCmd = String
                    .format("SELECT old_path, new_path FROM UNC_STORAGE_MAPPING WHERE site_id = %s ORDER BY new_path",
                            siteId);
            s.executeQuery(sqlCmd);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    String oldPath = rs.getString("OLD_PATH");
                    String newPath = rs.getString("NEW_PATH");
                    result.add(new UncStorage(siteId, oldPath, newPath, null));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

}
