package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.server.db.sqlgenerators.TagSqlGenerator;
import com.cyvivio.utilities.ThrowingFunction;
import com.cyvivio.utilities.logger.OperationIDStorage;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
    
    private final AtomikosDataSourceBean dbPool;
    
    private Map<String, ThrowingFunction<ResultSet, DisEntity, SQLException>> entityConstructors;
    
    @Override
    public JsonObject getInstallVersionDelayView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        return getView(
                String.format("SELECT * FROM (SELECT site_id, id, host_group, predefined, " +
                        "installation_delay FROM VERSION_INSTALL_DELAY WHERE site_id=%s) ", siteId),
                filters,
                (orderBy == null || orderBy.isEmpty() ? "predefined DESC, host_group" : "predefined DESC, " + orderBy));
    }

    @Override
    public void createInstallVersionDelayGroup(long siteId, String name, long installationDelay) {
        String sql = "INSERT INTO VERSION_INSTALL_DELAY (SITE_ID, HOST_GROUP, INSTALLATION_DELAY) VALUES (?, ?, ?)";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setLong(1, siteId);
            s.setString(2, String.valueOf(name));
            s.setLong(3, installationDelay);
            s.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    @Override
    public long createOrGetInstallVersionDelayGroup(long siteId, String name, long installationDelay) throws SQLException {
        try (Connection conn = dbPool.getConnection()) {
            String sql = "SELECT id FROM VERSION_INSTALL_DELAY WHERE site_id = ? AND host_group = ?";
            try (PreparedStatement s = conn.prepareStatement(sql)) {
                s.setLong(1, siteId);
                s.setString(2, String.valueOf(name));
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next()) {
                        return rs.getLong("ID");
                    }
                }
            }
            sql = "INSERT INTO VERSION_INSTALL_DELAY (SITE_ID, HOST_GROUP, INSTALLATION_DELAY) VALUES (?, ?, ?)";
            try (PreparedStatement s = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                s.setLong(1, siteId);
                s.setString(2, String.valueOf(name));
                s.setLong(3, installationDelay);
                s.executeUpdate();
                try (ResultSet rs = s.getGeneratedKeys()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        }
    }

    @Override
    public void updateInstallVersionDelayGroup(long siteId, long groupId, String name, long installationDelay) {
        String sql = "UPDATE VERSION_INSTALL_DELAY SET HOST_GROUP = ?, INSTALLATION_DELAY = ? WHERE SITE_ID = ? AND ID = ?";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(name));
            s.setLong(2, installationDelay);
            s.setLong(3, siteId);
            s.setLong(4, groupId);
            s.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteInstallVersionDelayGroup(long siteId, long groupId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("DELETE FROM VERSION_INSTALL_DELAY WHERE site_id = %s AND id = %s;" +
                    " UPDATE HOST_ON_SITE SET installation_delay_id = (SELECT vid.id FROM VERSION_INSTALL_DELAY vid WHERE vid.site_id=%s AND vid.predefined)" +
                    " WHERE site_id=%s AND installation_delay_id = %s;",
                    siteId, groupId, siteId, siteId, groupId);
             s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }        
    }
    
    @Override
    public long getDefaultVersionInstallationDelayId(long siteId) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT id FROM VERSION_INSTALL_DELAY WHERE site_id = %s AND predefined",
                        siteId);
                s.execute(sql);
                try (ResultSet rs = s.getResultSet();) {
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
    public String getInstallationDelayGroup(long id) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT host_group FROM VERSION_INSTALL_DELAY WHERE id = %s",
                        id);
                s.execute(sql);
                try (ResultSet rs = s.getResultSet();) {
                    if (rs.next()) {
                        return rs.getString("HOST_GROUP");
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    // Converts URL-encoded OData-style filter expressions into SQL conditions and strips SQL keywords.
    private String parseFiltersFromHttpRequestToSqlConditions(String filters) throws UnsupportedEncodingException {
        String result = URLDecoder.decode(filters, StandardCharsets.UTF_8.toString());

        result = result.replaceAll("\\) eq -1", ") ");

        result = result.replaceAll("tolower\\(", "LOWER(");
        if (result.length() == 0) {
            return result;
        }
        result = result.replace(" eq null ", " is null ");
        result = result.replace(" ge ", " >= ");
        result = result.replace(" gt ", " > ");
        result = result.replace(" le ", " <= ");
        result = result.replace(" lt ", " < ");
        result = result.replace(" eq ", " = ");
        result = result.replace(" ne ", " != ");
        Pattern pattern = Pattern.compile("'?[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}Z'?");
        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            result = result.replace(data, String.format("'%s'", data.replace("Z", "")));
        }
        pattern = Pattern.compile("startswith\\(([^,]+,'[^']*'\\))");
        matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            String replacement = data.replace("startswith(", "");
            replacement = replacement.replace(",'", " like '");
            replacement = replacement.replace("')", "%'");
            result = result.replace(data, replacement);
        }
        pattern = Pattern.compile("endswith\\(([^,]+,'[^']*'\\))");
        matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            String replacement = data.replace("endswith(", "");
            replacement = replacement.replace(",'", " like '%");
            replacement = replacement.replace("')", "'");
            result = result.replace(data, replacement);
        }
        pattern = Pattern.compile("contains\\(([^,]+,'[^']*'\\))");
        matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            String replacement = data.replace("contains(", "");
            replacement = replacement.replace(",'", " like '%");
            replacement = replacement.replace("')", "%'");
            result = result.replace(data, replacement);
        }
        pattern = Pattern.compile("indexof\\((\\w+,'[^']*'\\))");
        matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            String replacement = data.replace("indexof(", "");
            replacement = replacement.replace(",'", " not like '%");
            replacement = replacement.replace("')", "%'");
            result = result.replace(data, replacement);
        }
        pattern = Pattern.compile("indexof\\(LOWER\\(\\w+\\),'[^']*'\\)");
        matcher = pattern.matcher(result);
        while (matcher.find()) {
            String data = matcher.group(0);
            String replacement = data.replace("indexof(", "");
            replacement = replacement.replace(",'", " not like '%");
            replacement = replacement.replace("')", "%'");
            result = result.replace(data, replacement);
        }
        result = result.replace(" = null", " is null");
        result = result.replace(" != null", " is not null");

        result = result.replaceAll("[i,I][n,N][s,S][e,E][r,R][t,T][ ]", "");
        result = result.replaceAll("[u,U][p,P][d,D][a,A][t,T][e,E][ ]", "");
        result = result.replaceAll("[d,D][e,E][l,L][e,E][t,T][e,E][ ]", "");
        result = result.replaceAll("[c,C][a,A][l,L][l,L][ ]", "");
        result = result.replaceAll("[c,C][r,R][e,E][a,A][t,T][e,E][ ]", "");
        result = result.replaceAll("[a,A][l,L][t,T][e,E][r,R][ ]", "");
        result = result.replaceAll("[d,D][r,R][o,O][p,P][ ]", "");
        result = result.replaceAll("[s,S][e,E][t,T][ ]", "");
        return result;
    }

    @Override
    public List<Tag> getAllTags() {
        String sql = ((TagSqlGenerator) SqlGeneratorsFactory.getInstance().getGenerator(Tag.class)).getaAllSql();
        return getResultSetBySql(sql, Tag.class);
    }

    @Override
    public <T extends DisEntity> List<T> getAll(Class<T> entityClassName) {
        List<T> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            return getAll(entityClassName, result, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }
    
    @Override
    public <T extends DisEntity> List<T> getAll(Class<T> entityClassName, List<T> result, Statement s) 
            throws SQLException, ParseException {
        String entityName = entityClassName.getSimpleName();
        String sql;

        if (entityName.equals("Host")) {
            sql = String.format(
                    "SELECT h.ID AS ID," +
                            "NULL AS SITE_ID," +
                            "h.NAME AS NAME," +
                            "h.DIS_USER_ID AS DIS_USER_ID," +
                            "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                            "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                            "h.NETWORK_STATUS AS NETWORK_STATUS," +
                            "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                            "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                            "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, " +
                            "0 AS VERSION_INSTALLATION_DELAY, " +
                            "0 AS INSTALLATION_DELAY_ID" +
                            " FROM %s AS h", "HOST");
        } else {
            final String SELECT_TEMPLATE = "SELECT * FROM %s";

            sql = String.format(SELECT_TEMPLATE, entityName.equals("VersionInRepository") ?
                    "VersionInfo" : entityName);
        }
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            while (rs.next()) {
                result.add((T) entityConstructors.get(entityName.toUpperCase()).accept(rs));
            }
        }
        return result;
    }

    @Override
    public List<Host> readAllWorkingHosts() {
        List<Host> result = new ArrayList<>();

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT h.ID AS ID," +
                    "NULL AS SITE_ID," +
                    "h.NAME AS NAME," +
                    "h.DIS_USER_ID AS DIS_USER_ID," +
                    "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                    "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                    "h.NETWORK_STATUS AS NETWORK_STATUS," +
                    "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                    "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                    "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, " +
                    "0 AS VERSION_INSTALLATION_DELAY, " +
                    "0 AS INSTALLATION_DELAY_ID" +
                    " FROM %s AS h WHERE h.NETWORK_STATUS <> 'CREATED'", "HOST");
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    result.add((Host) entityConstructors.get("HOST").accept(rs));
                }
            }
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public <T> List<T> getAllChildrenForParent(DisEntity parentEntity, Class<T> childClass) {
        List<T> result = new ArrayList<>();

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            getAllChildrenForParent(parentEntity, childClass, s, result);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public <T> List<T> getAllChildrenForParent(DisEntity parentEntity, Class<T> childClass, Statement s, List<T> result) 
            throws SQLException, ParseException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(parentEntity.getClass())
                .getAllChildrenForParent(parentEntity, childClass);

        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            while (rs.next()) {
                T child = (T)entityConstructors.get(childClass.getSimpleName().toUpperCase()).accept(rs);
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public List<Long> getHostsForOperation(String operationId) {
        List<Long> result = new ArrayList<>();

        String sql = "SELECT DISTINCT host_id FROM OPERATION_ON_HOST WHERE operation_id = ?";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(operationId));
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        
        return result;
    }

    @Override
    public String getVersionRepairAgentMessage(String operationId) {
        String result = "";
        String sql = "SELECT VERSION_REPAIR_AGENT_MESSAGE FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = ?";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(operationId));
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("VERSION_REPAIR_AGENT_MESSAGE");
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void saveVersionRepairAgentMessage(String message) {
        String sql = "UPDATE VERSION_ON_SITE SET VERSION_REPAIR_AGENT_MESSAGE = ? WHERE LAST_OPERATION_ID = ?";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(message));
            s.setString(2, String.valueOf(OperationIDStorage.getId()));
            s.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    @Override
    public void saveVersionAgentMessage(long siteId, String message, String version, String hotfix, String revision) {
        String sql = "UPDATE VERSION_ON_SITE " + 
                "SET VERSION_REPAIR_AGENT_MESSAGE = ? " + 
                "WHERE SITE_ID = ? AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?)";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(message));
            s.setLong(2, siteId);
            s.setString(3, String.valueOf(version));
            s.setString(4, hotfix == null ? "" : hotfix);
            s.setString(5, String.valueOf(revision));
            s.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, VersionStatus> getVersionOperationStatus(String hostName, String operationId) {
        Map<String, VersionStatus> result = new HashMap<>();
        String sql = "SELECT REVISION, VERSION_STATUS FROM OPERATION_ON_HOST WHERE OPERATION_ID = ? AND HOST = ?";
        try (Connection conn = dbPool.getConnection();
             PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, String.valueOf(operationId));
            s.setString(2, String.valueOf(hostName));
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("REVISION"), VersionStatus.valueOf(rs.getString("VERSION_STATUS")));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dbPool.getConnection();
    }

    @Override
    public <T> T getById(DisEntity entity) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            return getById(entity, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
    
    @Override
    public <T> T getById(DisEntity entity, Statement s) throws SQLException, ParseException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(entity.getClass()).getByIdSql(entity);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (!rs.next()) {
                return null;
            }
            return (T) entityConstructors.get(entity.getClass().getSimpleName().toUpperCase()).accept(rs);
        }
    }

    @Override
    public <T> T getByName(DisEntity entity) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            return getByName(entity, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public <T> T getByName(DisEntity entity, Statement s) throws SQLException, ParseException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(entity.getClass()).getByNameSql(entity);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (!rs.next()) {
                return null;
            }
            return (T) entityConstructors.get(entity.getClass().getSimpleName().toUpperCase()).accept(rs);
        }
    }
}
