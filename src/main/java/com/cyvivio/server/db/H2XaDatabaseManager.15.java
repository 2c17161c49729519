package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DelayGroup;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.VersionInfo;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
    private final AtomikosDataSourceBean dbPool;
    private Map<String, GetColumnData<Object>> column2JavaObjectMap;

    @Override
    public List<Map<String, String>> hostMangedByDisReport() {
        List<Map<String, String>> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            String sql = "SELECT s.name AS site, CASEWHEN(v0.VERSION IS NULL, NULL, CONCAT(v0.version, '.', CASEWHEN(v0.hotfix IS NULL OR v0.hotfix='', '', concat(v0.hotfix, '.')), v0.revision, CASEWHEN(v0.manual_fix IS NULL OR v0.manual_fix='', '', concat('#', v0.manual_fix)))) AS active_version, su.USER AS created_by, s.sql_server, s.sql_instance, s.sql_database, h.name AS host, CASEWHEN(hos.host_on_site_status = 'APPROVED' or hos.host_on_site_status = 'DELETED', h.network_status, NULL) AS network_status, hos.host_on_site_status, u0.name AS dis_user, u1.name AS cyvivio_user, CASEWHEN(hd.CREDENTIAL_STATUS = '', 'OK', hd.CREDENTIAL_STATUS) AS CREDENTIAL_CHECK_STATUS, CASEWHEN(hd.OS_STATUS = '', 'OK', hd.OS_STATUS) AS OS_CHECK_STATUS, hd.os, CASEWHEN(hd.DISK_STATUS = '', 'OK', hd.DISK_STATUS) AS DISK_CHECK_STATUS, CASEWHEN(hd.DISK_STATUS = 'ERROR' OR hd.DISK_STATUS = 'CHECKING' OR hd.FREE_SPACE IS NULL, NULL, hd.FREE_SPACE / 1073741824) AS FREE_SPACE, ooh.versions, t.tags FROM SITE AS s LEFT JOIN HOST_ON_SITE AS hos ON s.id = hos.site_id LEFT JOIN HOST AS h ON hos.host_id = h.id LEFT JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id LEFT JOIN USER AS u0 ON s.DIS_USER_ID = u0.id LEFT JOIN USER AS u1 ON s.CYVIVIO_USER_ID = u1.id LEFT JOIN SITE_USER AS su ON s.name = su.site_name LEFT JOIN VERSIONINFO AS v0 ON v0.id = s.ACTIVE_VERSION_ID LEFT JOIN (SELECT GROUP_CONCAT(text SEPARATOR ';') AS tags, tag_host_id FROM (SELECT t0.text, toh.host_id AS tag_host_id FROM TAG AS t0 INNER JOIN TAG_ON_HOST AS toh ON t0.id = toh.TAG_ID ORDER BY toh.host_id, t0.predefined DESC, t0.text) GROUP BY tag_host_id) AS t ON h.ID = t.tag_host_id LEFT JOIN (SELECT  GROUP_CONCAT( CONCAT( version, '.', CASEWHEN(hotfix IS NULL OR hotfix='', '', CONCAT(hotfix, '.')), revision, ':', version_status) SEPARATOR ';') AS versions, host_id FROM ( SELECT ooh0.site, ooh0.host, ooh0.version, ooh0.hotfix, ooh0.revision, ooh0.version_status, h0.id AS host_id FROM OPERATION_ON_HOST AS ooh0 INNER JOIN VERSION_ON_SITE AS vos0 ON vos0.LAST_OPERATION_ID = ooh0.OPERATION_ID INNER JOIN SITE AS s0 ON LOWER(s0.name) = LOWER(ooh0.site) INNER JOIN HOST AS h0 ON LOWER(h0.name) = LOWER(ooh0.host) INNER JOIN HOST_ON_SITE AS hos0 ON h0.id = hos0.host_id AND (hos0.host_on_site_status = 'APPROVED' OR hos0.host_on_site_status = 'DELETED') ORDER BY ooh0.site, ooh0.host, ooh0.version_status != 'ACTIVE', ooh0.version, ooh0.hotfix, ooh0.revision) GROUP BY host_id) AS ooh ON ooh.host_id = h.id";
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCnt = metaData.getColumnCount();
                List<String> columnNames = new ArrayList<>(columnCnt);
                for (int i = 1; i <= columnCnt; i++) columnNames.add(metaData.getColumnLabel(i));
                while (resultSet.next()) {
                    Map<String, String> record = new HashMap<String, String>();
                    result.add(record);
                    for (String columnName : columnNames) {
                        record.put(columnName.toLowerCase(), resultSet.getString(columnName));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void clearUserUpdatedStatus(long siteId) {
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST SET DIS_USER_UPDATED = FALSE WHERE DIS_USER_UPDATED <> FALSE AND ID IN (SELECT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s)", siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public long getCleanupSiteDbFlags(long siteId) {
        try {
            try (Connection conn = dbPool.getConnection()) {
                try (Statement s = conn.createStatement()) {
                    String sql = String.format("SELECT CLEAN_SITE_DB_FLAGS FROM SITE WHERE ID = %s", siteId);
                    s.execute(sql);
                    try (ResultSet rs = s.getResultSet()) {
                        if (rs.next()) return rs.getLong("CLEAN_SITE_DB_FLAGS");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0L;
    }

    @Override
    public String validateMapping(long siteId) {
        String result = "OK";
        try {
            try (Connection conn = dbPool.getConnection()) {
                try (Statement s = conn.createStatement()) {
                    String sql = String.format("SELECT (SELECT COUNT(*) FROM ALIAS AS a WHERE a.site_id = %s) > (SELECT COUNT(*) FROM ALIAS_TO_HOST_MAPPING AS ah WHERE ah.site_id = %s) AS unmapped_aliases, EXISTS (SELECT 1 FROM UNC_STORAGE_MAPPING WHERE site_id = %s AND LOWER(old_path) = LOWER(new_path) AND NOT IGNORE) OR EXISTS (SELECT 1 FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s AND NOT is_mapped AND NOT IGNORE) OR EXISTS (SELECT 1 FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s AND NOT is_mapped AND NOT IGNORE) OR EXISTS (SELECT 1 FROM OTHER_MAPPING WHERE site_id = %s AND NOT is_mapped AND NOT IGNORE) AS unmapped_storages ", siteId, siteId, siteId, siteId, siteId, siteId);
                    s.execute(sql);
                    try (ResultSet rs = s.getResultSet()) {
                        rs.next();
                        boolean unmappedAliases = rs.getBoolean("UNMAPPED_ALIASES");
                        boolean unmappedStorages = rs.getBoolean("UNMAPPED_STORAGES");
                        if (unmappedAliases || unmappedStorages) {
                            return String.format("%s %s", unmappedAliases ? "Unmapped aliases are present." : "", unmappedStorages ? "Unmapped storages are present." : "").trim();
                        } else {
                            return result;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            result = String.format("SQLException: %s", e.getMessage());
        }
        return result;
    }

    @Override
    public void debugSql(String sql) throws SQLException {
        executeSql(sql, false);
    }

    @FunctionalInterface
    interface GetColumnData<V> { V apply(ResultSet rs, int columnIndex) throws SQLException; }

    @Override
    public boolean backupDisDb(String backupPath) {
        try {
            try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
                // quotes are doubled so the path stays inside the SQL string literal
                s.execute(String.format("BACKUP TO '%s'", backupPath == null ? null : backupPath.replace("'", "''")));
            }
            return true;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String loadCopyConfig(long id) {
        try {
            try (Connection conn = dbPool.getConnection()) {
                try (Statement s = conn.createStatement()) {
                    String sql = String.format("SELECT siteId, Rules FROM SiteCopyConfigurationRules where siteId='%s'", id);
                    s.execute(sql);
                    try (ResultSet rs = s.getResultSet()) {
                        if (rs.next()) return rs.getString("Rules");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void saveCopyConfig(long id, String rules) {
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            // quotes are doubled so the rules stay inside the SQL string literal
            String sql = String.format("MERGE INTO SiteCopyConfigurationRules  KEY(siteId) VALUES(%s, '%s')", id, rules == null ? null : rules.replace("'", "''"));
            s.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }


    @Override
    public List<DelayGroup> loadSiteDelayGroup(long siteId) {
        String sql = String.format("SELECT site_id, id, host_group, predefined, installation_delay FROM VERSION_INSTALL_DELAY WHERE site_id=%s ", siteId);
        List<DelayGroup> delayGroups = new ArrayList<>();
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    DelayGroup delayGroup = new DelayGroup();
                    delayGroup.setId(rs.getLong("id"));
                    delayGroup.setName(rs.getString("host_group"));
                    delayGroup.setPredefined(rs.getBoolean("predefined"));
                    delayGroup.setInstallationDelay(rs.getLong("installation_delay"));
                    delayGroups.add(delayGroup);
                }
                return delayGroups;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public void saveMFsonHost(long hostId, Collection<ManualFix> manualFixes) throws SQLException {
        String sql;
        if (manualFixes != null && !manualFixes.isEmpty()) {
            String add = manualFixes.stream().map(mf -> String.format("(%s, %s, %s)", hostId, mf.getVersionInfo().getId(), mf.getMfNo())).collect(Collectors.joining(", "));
            String delete = manualFixes.stream().map(mf -> String.format("%s", mf.getVersionInfo().getId())).collect(Collectors.joining(", "));
            sql = String.format("UPDATE VERSION_ON_HOST SET mf_no = NULL WHERE host_id = %s AND version_id NOT IN (%s); MERGE INTO VERSION_ON_HOST (host_id, version_id, mf_no) KEY (host_id, version_id) VALUES %s;", hostId, delete, add);
        } else {
            sql = String.format("UPDATE VERSION_ON_HOST SET mf_no = NULL WHERE host_id = %s", hostId);
        }
        executeSql(sql, false);
    }

    @Override
    public List<ManualFix> loadMFsForHost(Host host) {
        return getAllChildrenForParent(host, ManualFix.class);
    }

    // builds one entity per row through the entity's ResultSet constructor
    private <T extends DisEntity> List<T> getResultSetBySql(String sql, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            Constructor<T> ctor = clazz.getConstructor(ResultSet.class);
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                while (resultSet.next()) {
                    T o = ctor.newInstance(resultSet);
                    result.add(o);
                }
            }
        } catch (SQLException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void createVersionHostRelation(long hostId, List<VersionInfo> versions) throws SQLException {
        String sql;
        if (versions != null && !versions.isEmpty()) {
            String add = versions.stream().map(version -> String.format("(%s, %s)", hostId, version.getId())).collect(Collectors.joining(", "));
            String delete = versions.stream().map(version -> String.format("%s", version.getId())).collect(Collectors.joining(", "));
            sql = String.format("DELETE FROM VERSION_ON_HOST WHERE host_id = %s AND version_id NOT IN (%s); MERGE INTO VERSION_ON_HOST (host_id, version_id) KEY (host_id, version_id) VALUES %s;", hostId, delete, add);
        } else {
            sql = String.format("DELETE FROM VERSION_ON_HOST WHERE host_id = %s", hostId);
        }
        executeSql(sql, false);
    }

    /***
     * Executes the given SQL.
     * @return the first generated key when doesReturnGeneratedKey is set and a key was generated, otherwise 0.
     * */
    private long executeSql(String sql, boolean doesReturnGeneratedKey) throws SQLException {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                if (doesReturnGeneratedKey) {
                    s.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                    try (ResultSet rs = s.getGeneratedKeys()) {
                        if (rs.next()) return rs.getLong(1);
                    }
                } else {
                    s.execute(sql);
                }
            }
        } catch (SQLException ex) {
            throw new SQLException(ex);
        }
        return 0L;
    }

    private List<Long> getIdsBySql(String sql) {
        List<Long> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                while (resultSet.next()) {
                    result.add(resultSet.getLong("id"));
                }
            }
        } catch (
                SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    private JsonObject getViewJson(String sql, String filters, String orderBy, Integer offset, Integer rowsOnPage, String... countSql) throws UnsupportedEncodingException {
        String sqlWhereConditions = "";

        if (!(filters == null || filters.isEmpty())) {
            sqlWhereConditions = parseFiltersFromHttpRequestToSqlConditions(filters);
        }
        JsonObject result = new JsonObject();
        Map<String, String> splittedCript = splitSqlCript(sql);
        String before = splittedCript.get("CREATE_TEMPORARY_TABLE");
        String after = splittedCript.get("DROP_TEMPORARY_TABLES");
        sql = splittedCript.get("SELECT");
        String paging = String.format("%s%s", offset == null ? " " : String.format(" OFFSET %s ", offset), rowsOnPage == null ? "" : String.format("LIMIT %s", rowsOnPage));
        String selectAndWhere = String.format("%s%s", sql, sqlWhereConditions.isEmpty() ? "" : String.format(" WHERE %s", sqlWhereConditions));
        String sqlCmd = String.format("%s%s%s", selectAndWhere, orderBy == null || orderBy.isEmpty() ? "" : String.format(" ORDER BY %s", orderBy), paging);
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                if (before != null) s.execute(before);
                List<JsonObject> data;
                try (ResultSet rs = s.executeQuery(sqlCmd)) {
                    data = defaultMapping(rs);
                    result.put("value", data);
                }
                String cntCmd = null;
                if (countSql.length > 0 && countSql[0] != null && !countSql[0].isEmpty()) {
                    cntCmd = countSql[0];
                } else if (offset != null || rowsOnPage != null) {
                    cntCmd = String.format("SELECT COUNT(*) AS CNT FROM (%s)", selectAndWhere);
                }
                if (cntCmd != null) {
                    s.execute(cntCmd);
                    try (ResultSet resultSet = s.getResultSet()) {
                        resultSet.next();
                        result.put("@odata.count", resultSet.getLong(1));
                    }
                } else {
                    result.put("@odata.count", data.size());
                }
                if (after != null) {
                    s.execute(after);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new UnsupportedEncodingException(e.getMessage());
        }
        return result;
    }

    private JsonObject getView(String sql, String filters, String orderBy, Integer offset, Integer rowsOnPage, String... countSql) throws UnsupportedEncodingException {
        return getViewJson(sql, filters, orderBy, offset, rowsOnPage, countSql);
    }

    private JsonObject getView(String sql, String filters, String orderBy, String... countSql) throws UnsupportedEncodingException {
        return getViewJson(sql, filters, orderBy, null, null, countSql);
    }

    private List<JsonObject> defaultMapping(ResultSet resultSet) throws SQLException {
        List<JsonObject> result = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCnt = metaData.getColumnCount();
        List<GetColumnData<Object>> mapFunctions = new ArrayList<>(columnCnt);
        List<String> columnNames = new ArrayList<>(columnCnt);
        for (int i = 1; i <= columnCnt; i++) {
            String columnName = metaData.getColumnLabel(i).toLowerCase();
            columnNames.add(columnName);
            GetColumnData<Object> columnReadFunction = column2JavaObjectMap.get(metaData.getColumnTypeName(i));
            if(columnReadFunction != null) {
                mapFunctions.add(columnReadFunction);
            }else{
                throw new SQLException(String.format("Unknown data type: [%s]. Column: [%s]", metaData.getColumnTypeName(i), metaData.getColumnLabel(i)));
            }
        }
        while (resultSet.next()) {
            JsonObject row = new JsonObject();
            for(int i = 1; i<=columnCnt; i++){
                row.put(columnNames.get(i-1), mapFunctions.get(i-1).apply(resultSet, i));
            }
            result.add(row);
        }
        return result;
    }

    @Override
    public void close() {
        if (dbPool != null) {
            dbPool.close();
        }
    }
}
