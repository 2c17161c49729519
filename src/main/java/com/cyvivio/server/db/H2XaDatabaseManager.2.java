package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.TransferSession;
import io.vertx.core.json.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private final AtomikosDataSourceBean dbPool;

    @Override
    public JsonObject getSelectedSiteConfig(String creationRequestId, long id) {
        JsonObject result = new JsonObject();
        String whereCondidtion = (id == 0) ? String.format("SITE.CREATION_REQUEST_ID = '%s'", creationRequestId == null ? null : escapeSql(creationRequestId)) : String.format("SITE.ID = %s", id);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            String sqlCmd = String.format("SELECT SITE.*, u0.NAME AS DIS_USER, u1.NAME AS CYVIVIO_USER FROM SITE LEFT JOIN USER u0 ON SITE.DIS_USER_ID = u0.ID LEFT JOIN USER u1 ON SITE.CYVIVIO_USER_ID = u1.ID WHERE %s", whereCondidtion);

            s.execute(sqlCmd);
            ResultSet rs = s.getResultSet();

            List<JsonObject> data = defaultMapping(rs);
            if (!data.isEmpty()) {
                result = data.get(0);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Set<Alias> getAllAliases(long siteId) {
        Set<Alias> result = new HashSet<>();
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            String sql = String.format("SELECT a.ALIAS_ID AS ALIAS_ID, a.ALIAS_NAME AS ALIAS_NAME, h.NAME AS HOST_NAME, a.DESCRIPTION AS ALIAS_DESCRIPTION FROM ALIAS a LEFT JOIN ALIAS_TO_HOST_MAPPING ahm ON a.SITE_ID = ahm.SITE_ID AND a.ALIAS_ID = ahm.ALIAS_ID LEFT JOIN HOST h ON ahm.HOST_ID = h.ID WHERE a.SITE_ID = %s", siteId);
            s.execute(sql);

            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    long aliasId = rs.getLong("ALIAS_ID");
                    String aliasName = rs.getString("ALIAS_NAME");
                    String aliasDescription = rs.getString("ALIAS_DESCRIPTION");
                    String hostName = rs.getString("HOST_NAME");
                    result.add(new Alias(siteId, aliasId, aliasName, aliasDescription, hostName));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void saveAliases(long siteId, Set<Alias> aliases) throws SQLException {
        String query = String.format("INSERT INTO %s (SITE_ID, ALIAS_ID, ALIAS_NAME, Description) VALUES(%s, ?, ?, ?)", "ALIAS", siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            try (PreparedStatement ps = conn.prepareStatement(query)) {

                for (Alias alias : aliases) {
                    ps.setString(1, String.valueOf(alias.getAliasId()));
                    ps.setString(2, alias.getName());
                    ps.setString(3, alias.getDescription());
                    ps.addBatch();
                }

                int[] countWithoutException = ps.executeBatch();
                logger.debug("Inserted {} aliases successfully", countWithoutException.length);
            }

            // drop host mappings of aliases that no longer exist for the site
            String sqlCmd = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND ALIAS_ID NOT IN (SELECT DISTINCT ALIAS_ID FROM ALIAS WHERE ALIAS.SITE_ID = %s)", siteId, siteId);
            s.execute(sqlCmd);
        }
    }

    @Override
    public void removeAllAliases(long siteId) throws SQLException {
        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            String sqlCmd = String.format("DELETE FROM ALIAS WHERE SITE_ID = %s", siteId);
            s.execute(sqlCmd);
        }
    }

    @Override
    public void addAliasesToHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException {
        String query = String.format("MERGE INTO ALIAS_TO_HOST_MAPPING (SITE_ID, ALIAS_ID, HOST_ID) VALUES(%s, ?, %s)", siteId, hostId);

        try (Connection conn = dbPool.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {

            conn.setAutoCommit(false);
            for (long id : aliasIds) {
                ps.setString(1, String.valueOf(id));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    @Override
    public void removeAliasesFromHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException {
        if (!aliasIds.isEmpty()) {
            StringBuilder idList = new StringBuilder();
            for (long id : aliasIds) {
                if (idList.length() > 0) {
                    idList.append(", ");
                }
                idList.append(id);
            }
            String sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND HOST_ID = %s AND ALIAS_ID IN (%s)", siteId, hostId, idList.toString());

            try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
                s.execute(sql);
            }
        }
    }

    @Override
    public void unmapAliases(long siteId, List<Long> aliasIds) throws SQLException {
        if (!aliasIds.isEmpty()) {
            StringBuilder idList = new StringBuilder();
            for (long id : aliasIds) {
                if (idList.length() > 0) {
                    idList.append(", ");
                }
                idList.append(id);
            }
            String sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND ALIAS_ID IN (%s)", siteId, idList.toString());

            try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
                s.execute(sql);
            }
        }
    }

    @Override
    public void saveUncStorages(long siteId, List<Map<String, Object>> uncStorages) throws SQLException {
        String sql;

        if (uncStorages.isEmpty()) {
            sql = String.format("DELETE FROM UNC_STORAGE_MAPPING WHERE SITE_ID = %s; DELETE FROM UNC_STORAGE_RAW WHERE SITE_ID = %s;", siteId, siteId);
        } else {
            StringBuilder pathList = new StringBuilder();
            StringBuilder rawList = new StringBuilder();

            Set<String> pathSet = new HashSet<>();
            for (Map<String, Object> uncStorage : uncStorages) {
                String path = (String) uncStorage.get("path");
                if (!pathSet.contains(path)) {
                    if (pathList.length() > 0) {
                        pathList.append(", ");
                    }

                    pathSet.add(path);
                    pathList.append(String.format("('%s')", escapeSql(path)));
                }

                Object content = uncStorage.get("content");
                if (rawList.length() > 0) {
                    rawList.append(", ");
                }
                rawList.append(
                        String.format("(%s, %s, '%s', '%s', '%s', %s)",
                                siteId,
                                uncStorage.get("id"),
                                escapeSql(String.valueOf(uncStorage.get("storage_type"))),
                                escapeSql(uncStorage.get("name").toString()),
                                escapeSql(path),
                                (content == null) ? "null" : String.format("'%s'", escapeSql(content.toString()))
                        )
                );
            }

            String temporaryTable = String.format("UNC_PATHS_TMP%s", UUID.randomUUID().toString().replace('-', '_'));

            sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (old_path VARCHAR_IGNORECASE(255)); INSERT INTO %s (old_path) VALUES %s; DELETE FROM UNC_STORAGE_RAW WHERE site_id = %s; INSERT INTO UNC_STORAGE_RAW (site_id, id, storage_type, name, path, content) VALUES %s; DELETE FROM UNC_STORAGE_MAPPING WHERE site_id = %s AND old_path NOT IN (SELECT old_path FROM %s); INSERT INTO UNC_STORAGE_MAPPING (site_id, old_path, new_path) SELECT DISTINCT %s AS site_id, old_path, old_path FROM %s WHERE old_path NOT IN (SELECT old_path FROM UNC_STORAGE_MAPPING WHERE site_id = %s); DROP TABLE IF EXISTS %s;",
                    temporaryTable,
                    temporaryTable, pathList.toString(), siteId,
                    rawList.toString(), siteId,
                    temporaryTable, siteId, temporaryTable, siteId,
                    temporaryTable
            );
        }

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void resetUncStorages(long siteId) throws SQLException {
        String sql = String.format("DELETE FROM UNC_STORAGE_MAPPING WHERE site_id = %s; DELETE FROM UNC_STORAGE_RAW WHERE site_id = %s;", siteId, siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public List<Map<String, String>> getChangedUncStorages(long siteId) throws SQLException {
        String sql = String.format("SELECT u.id, u.name, u.content, u0.new_path AS path, u.storage_type FROM UNC_STORAGE_RAW u INNER JOIN UNC_STORAGE_MAPPING u0 ON LOWER(u.path) = LOWER(u0.old_path) WHERE u.site_id = %s AND u0.site_id = %s AND CAST(u0.old_path AS VARCHAR) != CAST(u0.new_path AS VARCHAR)", siteId, siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
            List<Map<String, String>> result = new ArrayList<>();
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", rs.getString("ID"));
                    map.put("name", rs.getString("NAME"));
                    map.put("content", rs.getString("CONTENT"));
                    map.put("path", rs.getString("PATH"));
                    map.put("storageType", rs.getString("STORAGE_TYPE"));
                    result.add(map);
                }
            }
            return result;
        }
    }

    @Override
    public void saveNonUncStorages(long siteId, List<NonUncStorage> nonUncStorages) throws SQLException {
        String sql;

        if (nonUncStorages.isEmpty()) {
            sql = String.format("DELETE FROM NON_UNC_STORAGE_MAPPING WHERE SITE_ID = %s", siteId);

        } else {
            StringBuilder contentList = new StringBuilder();


            for (NonUncStorage nonUncStorage : nonUncStorages) {
                if (contentList.length() > 0) {
                    contentList.append(", ");
                }
                Long mcId = nonUncStorage.getMcId();
                contentList.append(
                        String.format("(%s, %s, '%s', '%s', %s)",
                                nonUncStorage.getId(),
                                mcId,
                                escapeSql(String.valueOf(nonUncStorage.getName())),
                                nonUncStorage.getOldContent().replace("'", "''"),
                                (mcId == null) ? "null" : String.format("'%s'", nonUncStorage.getOldMediaContainer().replace("'", "''"))
                        )
                );
            }

            String temporaryTable = String.format("NON_UNC_STORAGES_TMP%s", UUID.randomUUID().toString().replace('-', '_'));

            sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (id BIGINT(19), mc_id  BIGINT(19), name VARCHAR(255), content VARCHAR, media_container VARCHAR); INSERT INTO %s (id, mc_id, name, content, media_container) VALUES %s; DELETE FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s AND id NOT IN (SELECT id FROM %s); INSERT INTO NON_UNC_STORAGE_MAPPING (site_id, id, mc_id, name, old_content, new_content, old_media_container, new_media_container) SELECT %s AS site_id, id, mc_id, name, content, content as new_content, media_container, media_container as new_media_container FROM %s WHERE %s.id NOT IN (SELECT id FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s); DROP TABLE IF EXISTS %s;",
                    temporaryTable,
                    temporaryTable, contentList.toString(),

                    siteId, temporaryTable,

                    siteId,
                    temporaryTable,

                    temporaryTable, siteId, temporaryTable
            );
        }

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void resetNonUncStorages(long siteId) throws SQLException {
        String sql = String.format("DELETE FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s", siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    private String escapeSql(String sql) {
        return sql.replace("'", "''");
    }

    @Override
    public void saveTransferSessions(long siteId, List<TransferSession> transferSessions) throws SQLException {
        String sql;

        if (transferSessions.isEmpty()) {
            sql = String.format("DELETE FROM TRANSFER_SESSIONS_MAPPING WHERE SITE_ID = %s", siteId);
        } else {
            StringBuilder paramsList = new StringBuilder();

            for (TransferSession transferSession : transferSessions) {
                if (paramsList.length() > 0) {
                    paramsList.append(", ");
                }
                paramsList.append(
                        String.format("(%s, %s, '%s', '%s')",
                                transferSession.getId(),
                                transferSession.getType(),
                                escapeSql(transferSession.getName()),
                                escapeSql(transferSession.getOldParams())
                        )
                );
            }

            String temporaryTable = String.format("TRANSFER_SESSIONS_MAPPING_TMP%s", UUID.randomUUID().toString().replace('-', '_'));

            sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (id BIGINT(19), type  INT(1), name VARCHAR(255), params VARCHAR); INSERT INTO %s (id, type, name, params) VALUES %s; DELETE FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s AND id NOT IN (SELECT id FROM %s); INSERT INTO TRANSFER_SESSIONS_MAPPING (site_id, id, type, name, old_params, new_params) SELECT %s AS site_id, id, type, name, params, params as new_params FROM %s WHERE %s.id NOT IN (SELECT id FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s); DROP TABLE IF EXISTS %s;",
                    temporaryTable,
                    temporaryTable, paramsList.toString(),
                    siteId, temporaryTable,
                    siteId,
                    temporaryTable,
                    temporaryTable, siteId, temporaryTable
            );
        }

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void resetTransferSessions(long siteId) {
        String sql = String.format("DELETE FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s", siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void saveOtherMappingSrcs(long siteId, List<OtherMappingSrc> otherMappingSrcs) throws SQLException {
        String sql;

        if (otherMappingSrcs.isEmpty()) {
            sql = String.format("DELETE FROM OTHER_MAPPING WHERE SITE_ID = %s", siteId);
        } else {
            StringBuilder paramsList = new StringBuilder();

            for (OtherMappingSrc otherMappingSrc : otherMappingSrcs) {
                if (paramsList.length() > 0) {
                    paramsList.append(", ");
                }
                String str0 = otherMappingSrc.getOldStr0();
                String str1 = otherMappingSrc.getOldStr1();
                String str2 = otherMappingSrc.getStr2();
                Long appServerId = otherMappingSrc.getAppServerId();
                paramsList.append(
                        String.format("(%s, %s, '%s', '%s', %s, %s, %s, %s)",
                                otherMappingSrc.getId(),
                                appServerId == null ? 0L : appServerId,
                                escapeSql(String.valueOf(otherMappingSrc.getPathType())),
                                escapeSql(String.valueOf(otherMappingSrc.getIdentifier())),
                                (str0 == null) ? "null" : String.format("'%s'", str0.replace("'", "''")),
                                (str1 == null) ? "null" : String.format("'%s'", str1.replace("'", "''")),
                                (str2 == null) ? "null" : String.format("'%s'", str2.replace("'", "''")),
                                otherMappingSrc.getOldNum0()
                        )
                );
            }

            String temporaryTable = String.format("OTHER_MAPPING_TMP%s", UUID.randomUUID().toString().replace('-', '_'));

            sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (id BIGINT(19), appserverid BIGINT(19), path_type VARCHAR(255), identifier VARCHAR(255), str0 VARCHAR, str1 VARCHAR, str2 VARCHAR, num0  BIGINT(19)); INSERT INTO %s (id, appserverid, path_type, identifier, str0, str1, str2, num0) VALUES %s; DELETE FROM OTHER_MAPPING WHERE site_id = %s AND CONCAT(CONVERT(id, varchar), '_', CONVERT(appserverid, varchar), path_type) NOT IN (SELECT CONCAT(CONVERT(id, varchar), '_', CONVERT(appserverid, varchar), path_type) FROM %s); INSERT INTO OTHER_MAPPING (site_id, id, appserverid, path_type, identifier, old_str0, old_str1, str2, old_num0, new_str0, new_str1, new_num0) SELECT %s AS site_id, id, appserverid, path_type, identifier, str0, str1, str2, num0, str0, str1, num0 FROM %s WHERE CONCAT(CONVERT(id, varchar), '_', CONVERT(appserverid, varchar), path_type) NOT IN (SELECT CONCAT(CONVERT(id, varchar), '_', CONVERT(appserverid, varchar), path_type) FROM OTHER_MAPPING WHERE site_id = %s); DROP TABLE IF EXISTS %s;",
                    temporaryTable,
                    temporaryTable, paramsList.toString(),
                    siteId, temporaryTable,
                    siteId,
                    temporaryTable,
                    siteId, temporaryTable
            );
        }

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void resetOtherMappingSrcs(long siteId) throws SQLException {
        String sql = String.format("DELETE FROM OTHER_MAPPING WHERE site_id = %s", siteId);

        try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

}
