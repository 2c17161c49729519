package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostChild;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.db.sqlgenerators.SiteSqlGenerators;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.utilities.ThrowingFunction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method opens its own pooled connection and sends SQL text built with String.format. Values
 * are escaped for single quotes only. An SQLException is logged and the method returns its default
 * value.
 */
public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private final AtomikosDataSourceBean dbPool;
    private Map<String, ThrowingFunction<ResultSet, DisEntity, SQLException>> entityConstructors;

    @Override
    @SuppressWarnings("SqlResolve")
    public void invalidateHostForVersionOperation(String operationId, String hostName, String version,
                                                  String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Both a null and an empty hotfix are matched as the empty literal ''.
            final String hotfixId = (hotfix != null && !hotfix.isEmpty()) ? String.format("'%s'", escapeSqlLiteral(hotfix)) : "''";
            final String sql = String.format("UPDATE OPERATION_ON_HOST SET VERSION_STATUS = 'FAILED', " +
                    "IS_COMPLETED = FALSE, IS_FAILED = TRUE, LAST_MODIFIED_DATETIME = CURRENT_TIMESTAMP() " +
                    "WHERE OPERATION_ID = '%s' AND HOST = '%s' AND VERSION = '%s' AND HOTFIX = %s AND REVISION = '%s';" +
                    "UPDATE VERSION_ON_SITE SET INITIAL_OPERATION_NAME = 'ACTIVATE' WHERE LAST_OPERATION_ID = '%s' " +
                    "AND LAST_OPERATION_NAME = 'SCAN' AND VERSION_STATUS = 'ACTIVE';" +
                    "UPDATE VERSION_ON_SITE SET VERSION_STATUS = 'FAILED' WHERE LAST_OPERATION_ID = '%s' AND VERSION_ID =" +
                    " (SELECT ID FROM VERSIONINFO WHERE VERSION = '%s' AND HOTFIX = %s AND REVISION = '%s')", escapeSqlLiteral(operationId),
                    escapeSqlLiteral(hostName), escapeSqlLiteral(version), hotfixId, escapeSqlLiteral(revision),
                    escapeSqlLiteral(operationId), escapeSqlLiteral(operationId),
                    escapeSqlLiteral(version), hotfixId, escapeSqlLiteral(revision));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public List<Host> getUniqueHost(Site site) {
        return getHosts(((SiteSqlGenerators) SqlGeneratorsFactory.getInstance().
                getGenerator(Site.class)).getUniqueHost(site));
    }

    @Override
    @SafeVarargs
    public final List<Host> getSiteHosts(Site site, boolean includeDeleted, Class<? extends HostChild>... childrenType) {
        return getHosts(((SiteSqlGenerators) SqlGeneratorsFactory.getInstance().
                getGenerator(Site.class)).getWorkingHosts(site, includeDeleted, childrenType));
    }

    @SuppressWarnings("SqlResolve")
    private List<Host> getHosts(String sql) {
        List<Host> result = new ArrayList<>();

        Map<String, String> splittedCript = splitSqlCript(sql);
        String before = splittedCript.get("CREATE_TEMPORARY_TABLE");
        String after = splittedCript.get("DROP_TEMPORARY_TABLES");
        sql = splittedCript.get("SELECT");
        // Setup, query and cleanup run on one connection and one Statement, so the query sees what
        // the setup created. Executing the cleanup closes the result set, so it runs only after
        // all rows are read.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            if (before != null)
                s.execute(before);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    // Row mappers are looked up by the upper-cased simple class name, "HOST" here.
                    Host host = (Host) entityConstructors.get(Host.class.getSimpleName().toUpperCase()).accept(rs);
                    result.add(host);
                }
            }
            if (after != null)
                s.execute(after);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @SuppressWarnings("SqlNoDataSourceInspection")
    private Map<String, String> splitSqlCript(String sql) {
        Map<String, String> result = new HashMap<>(Map.of("SELECT", sql));

        // Statements are split on every ';' and matched with '.', which does not cross line
        // breaks. So no value may contain ';' and each statement must sit on one line after its
        // leading whitespace.
        if (sql.matches("(?i:^\\s*create.*)")) {
            ArrayList<String> script = new ArrayList<>(Arrays.asList(sql.split(";")));
            int createInsertCnt = 1;
            int dropCnt = 0;
            // Counting starts at 1 because statement 0 is already known to be a CREATE. At least
            // one statement must follow the CREATE/INSERT run, or this indexes past the end of the
            // list.
            while (script.get(createInsertCnt).matches("(?i:^\\s*(create|insert).*)")) {
                createInsertCnt++;
            }
            while (script.get(script.size() - dropCnt - 1).matches("(?i:^\\s*drop.*)")) {
                dropCnt++;
            }
            List<String> temporaryTables = script.subList(0, createInsertCnt);
            result.put("CREATE_TEMPORARY_TABLE", String.format("%s;", String.join(";", temporaryTables)));
            // Clearing the subList view removes those statements from the script, so only the
            // query remains after both removals. The drop range is taken from the end, so it stays
            // valid after the setup statements are removed.
            temporaryTables.clear();
            if (dropCnt > 0) {
                temporaryTables = script.subList(script.size() - dropCnt, script.size());
                result.put("DROP_TEMPORARY_TABLES", String.format("%s;", String.join(";", temporaryTables)));
                temporaryTables.clear();
            }
            result.put("SELECT", String.join(";", script));
        }
        return result;
    }


    @Override
    @SuppressWarnings("SqlResolve")
    public void repairInstalledVersions(long siteId, VersionInfo version, List<String> hostNames) {
        // Names are escaped, then upper-cased and compared with upper(h.name), so matching ignores
        // case. A null or empty list applies no host filter.
        final String hostNamesCondition = hostNames != null && !hostNames.isEmpty()
                ? String.format("AND upper(h.name) IN ('%s')", hostNames.stream()
                        .map(H2XaDatabaseManager::escapeSqlLiteral)
                        .collect(Collectors.joining("', '")).toUpperCase()) : "";
        final String hotfix = version.getHotfix() == null ? "''" : String.format("'%s'", escapeSqlLiteral(version.getHotfix()));
        final String versionName = escapeSqlLiteral(version.getVersion());
        final String revision = escapeSqlLiteral(version.getRevision());
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Search OPERATION_ID and HOST_ID for found version
            String sql = String.format("INSERT INTO OPERATION_ON_HOST (OPERATION_ID, SITE, HOST, HOST_ID, VERSION, " +
                            "HOTFIX, REVISION, START_DATETIME, END_DATETIME, VERSION_STATUS, LAST_MODIFIED_DATETIME, PROGRESS, " +
                            "PROGRESS_STAGE_NAME, IS_COMPLETED, IS_FAILED) " +
                            "SELECT a.operation_id, a.site, a.host, a.host_id, '%s' AS VERSION, %s AS HOTFIX, '%s' AS REVISION, " +
                            "CURRENT_TIMESTAMP() AS START_DATETIME, (CURRENT_TIMESTAMP() + 0.001) AS END_DATETIME, 'FAILED' AS VERSION_STATUS, " +
                            "(CURRENT_TIMESTAMP() + 0.001) AS LAST_MODIFIED_DATETIME, 100 AS PROGRESS, 'Repair Site' AS PROGRESS_STAGE_NAME, " +
                            "FALSE AS IS_COMPLETED, TRUE AS IS_FAILED FROM (SELECT vos.last_operation_id AS OPERATION_ID, SITE.name AS SITE, " +
                            "h.name AS HOST, h.id AS HOST_ID FROM HOST_ON_SITE hos INNER JOIN HOST h ON hos.HOST_ID = h.ID " +
                            "INNER JOIN SITE ON hos.site_id = SITE.id INNER JOIN VERSION_ON_SITE vos ON SITE.id = vos.site_id " +
                            "INNER JOIN VERSIONINFO vi ON vos.version_id = vi.id " +
                            "WHERE hos.SITE_ID = %s AND vi.version = '%s' AND vi.hotfix = %s AND vi.revision = '%s' %s " +
                            "EXCEPT SELECT ooh.operation_id, ooh.site, ooh.host, ooh.host_id FROM OPERATION_ON_HOST ooh " +
                            "INNER JOIN VERSION_ON_SITE vos0 ON ooh.operation_id = vos0.last_operation_id " +
                            "WHERE vos0.site_id = %s AND ooh.version = '%s' AND ooh.hotfix = %s AND ooh.revision = '%s' " +
                            ") AS a; UPDATE VERSION_ON_SITE SET VERSION_STATUS = 'FAILED' WHERE SITE_ID = %s AND VERSION_ID = %s AND " +
                            "EXISTS(SELECT 1 FROM OPERATION_ON_HOST ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id " +
                            "WHERE vos.site_id = %s AND ooh.version = '%s' AND ooh.hotfix = %s AND ooh.revision = '%s' AND ooh.IS_FAILED); " +
                            "INSERT INTO VERSION_ON_HOST (host_id, version_id) SELECT a.host_id, %s AS version_id FROM (SELECT ooh.host_id " +
                            "FROM OPERATION_ON_HOST ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id " +
                            "WHERE vos.site_id = %s AND ooh.version = '%s' AND ooh.hotfix = %s AND ooh.revision = '%s' " +
                            "EXCEPT SELECT host_id FROM VERSION_ON_HOST where version_id = %s) AS a;",
                    versionName, hotfix, revision, siteId, versionName, hotfix,
                    revision, hostNamesCondition, siteId, versionName, hotfix,
                    revision, siteId, version.getId(), siteId, versionName,
                    hotfix, revision, version.getId(), siteId, versionName, hotfix,
                    revision, version.getId());
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public void updateActiveVersionOperationId(Site site, VersionInfo vi, String oldOperationId, String newOperationId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE VERSION_ON_SITE SET LAST_OPERATION_ID = '%s', " +
                            "INITIAL_OPERATION_NAME = 'ACTIVATE' WHERE LAST_OPERATION_ID = '%s' " +
                            "AND VERSION_STATUS = 'ACTIVE';" +
                            "UPDATE OPERATION_ON_HOST SET OPERATION_ID = '%s' WHERE OPERATION_ID = '%s' " +
                            "AND VERSION_STATUS = 'ACTIVE';" +
                            "UPDATE USERLOG SET OPERATION_ID = '%s' WHERE OPERATION_ID = '%s' " +
                            "AND VERSION = '%s' AND HOTFIX = %s AND REVISION = '%s';",
                    escapeSqlLiteral(newOperationId), escapeSqlLiteral(oldOperationId),
                    escapeSqlLiteral(newOperationId), escapeSqlLiteral(oldOperationId),
                    escapeSqlLiteral(newOperationId), escapeSqlLiteral(oldOperationId),
                    escapeSqlLiteral(vi.getVersion()),
                    (vi.getHotfix() == null) ? "''" : String.format("'%s'", escapeSqlLiteral(vi.getHotfix())),
                    escapeSqlLiteral(vi.getRevision()));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public String findSiteForHost(String hostName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // The WHERE on h.NAME drops the unmatched rows the LEFT JOINs would keep. If the host
            // belongs to several sites, LIMIT 1 returns one of them.
            String sql = String.format("SELECT s.name AS SITE_NAME FROM SITE AS s " +
                            "LEFT JOIN HOST_ON_SITE AS hos ON s.ID = hos.SITE_ID " +
                            "LEFT JOIN HOST AS h ON h.ID = hos.HOST_ID " +
                            "WHERE h.NAME = '%s' LIMIT 1",
                    escapeSqlLiteral(hostName));
            s.execute(sql);

            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString("SITE_NAME");
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // An empty string, not null, means no site was found or the query failed.
        return "";
    }


    @Override
    @SuppressWarnings("SqlResolve")
    public void setCounterForScanningHosts(long siteId, int hostQty) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Delete-then-insert keeps at most one counter row per site.
            String sql = String.format("DELETE FROM SITE_SCAN_HOST_COUNTER WHERE SITE_ID = %s;" +
                            "INSERT INTO SITE_SCAN_HOST_COUNTER (SITE_ID, HOST_COUNTER) VALUES (%s, %s)",
                    siteId, siteId, hostQty);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }


    @Override
    @SuppressWarnings("SqlResolve")
    public int decreaseScanningHostCounter(long siteId) {
        // Returns the counter after this decrement. It also returns 0 when the site has no counter
        // row or a query fails. Repeated calls can take the counter below zero.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE_SCAN_HOST_COUNTER SET HOST_COUNTER = HOST_COUNTER-1 " +
                    "WHERE SITE_ID = %s", siteId);
            s.execute(sql);

            sql = String.format("SELECT HOST_COUNTER FROM SITE_SCAN_HOST_COUNTER WHERE SITE_ID = %s LIMIT 1", siteId);
            s.execute(sql);

            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt("HOST_COUNTER");
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public Map<String, Set<String>> setScanningHostsAsFailed(long siteId) {
        Map<String, Set<String>> result = new HashMap<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // This read must run before the updates below, because they set IS_FAILED and the rows
            // would then no longer match.
            result = getFailedHostsByScanOperationId(s, siteId);

            // VERSION_ON_SITE is updated first because its subquery needs the OPERATION_ON_HOST
            // rows while they are still incomplete. The second update changes those rows. The
            // counter row for the site is deleted last.
            String sql = String.format("UPDATE VERSION_ON_SITE SET VERSION_STATUS = 'FAILED' " +
                    "WHERE LAST_OPERATION_ID IN (SELECT vos.LAST_OPERATION_ID FROM VERSION_ON_SITE AS vos " +
                    "LEFT JOIN OPERATION_ON_HOST AS ooh ON vos.LAST_OPERATION_ID = ooh.OPERATION_ID " +
                    "AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE " +
                    "WHERE vos.SITE_ID = %s AND ooh.HOST IS NOT NULL);" +
                    "UPDATE OPERATION_ON_HOST SET IS_FAILED = TRUE, END_DATETIME = CURRENT_TIMESTAMP," +
                    "PROGRESS = 100, PROGRESS_STAGE_NAME = 'Finished', VERSION_STATUS = 'FAILED' " +
                    "WHERE OPERATION_ID IN (SELECT vos.LAST_OPERATION_ID FROM VERSION_ON_SITE AS vos " +
                    "LEFT JOIN OPERATION_ON_HOST AS ooh ON vos.LAST_OPERATION_ID = ooh.OPERATION_ID " +
                    "AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE " +
                    "WHERE vos.SITE_ID = %s AND ooh.HOST IS NOT NULL) " +
                    "AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE;" +
                    "DELETE FROM SITE_SCAN_HOST_COUNTER WHERE SITE_ID = %s", siteId, siteId, siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public void setAllreadyScannedHostsAsFailedForNewVersion(String operationId, String currentHost) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // The operationId must contain '@', otherwise substring throws. For example,
            // "scan42@v2" gives the pattern "scan42%". Any '%' or '_' in the prefix also acts as a
            // LIKE wildcard.
            String baseOperationId = operationId
                    .substring(0, operationId.indexOf('@')) + "%";
            // First fails this operation's in-progress hosts, other than the current one, that
            // already finished under a sibling operation with the same prefix. Then records the
            // version on every other host of the operation; MERGE with KEY keeps this from adding
            // duplicates. Rows with a NULL hotfix do not match the join on hotfix.
            String sql = String.format("UPDATE OPERATION_ON_HOST SET IS_FAILED = TRUE, END_DATETIME = CURRENT_TIMESTAMP," +
                            "PROGRESS = 100, PROGRESS_STAGE_NAME = 'Finished', VERSION_STATUS = 'FAILED' " +
                            "WHERE OPERATION_ID = '%s' AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE " +
                            "AND HOST <> '%s' AND HOST IN (SELECT HOST FROM OPERATION_ON_HOST WHERE " +
                            "OPERATION_ID <> '%s' AND OPERATION_ID LIKE '%s' AND (IS_COMPLETED IS TRUE OR IS_FAILED IS TRUE)); " +
                            "MERGE INTO VERSION_ON_HOST (host_id, version_id) KEY (host_id, version_id) SELECT ooh.host_id, vi.id " +
                            "FROM OPERATION_ON_HOST AS ooh INNER JOIN VERSIONINFO AS vi ON ooh.version = vi.version " +
                            "AND ooh.hotfix = vi.hotfix AND ooh.revision = vi.revision " +
                            "WHERE ooh.operation_id = '%s' AND ooh.host <> '%s';",
                    escapeSqlLiteral(operationId), escapeSqlLiteral(currentHost), escapeSqlLiteral(operationId),
                    escapeSqlLiteral(baseOperationId), escapeSqlLiteral(operationId), escapeSqlLiteral(currentHost));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public void setAllreadyScannedHostsAsFailedForNewMf(String operationId, String currentHost) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Fails every row of the operation except the current host's, finished ones included,
            // and sets IS_COMPLETED to false.
            String sql = String.format("UPDATE OPERATION_ON_HOST SET is_failed = TRUE, is_completed = FALSE, " +
                            "end_datetime = CURRENT_TIMESTAMP, progress = 100, progress_stage_name = 'Finished', version_status = 'FAILED' " +
                            "WHERE operation_id = '%s' AND host <> '%s'",
                    escapeSqlLiteral(operationId), escapeSqlLiteral(currentHost));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public void setNotFoundVersionsAsFailedForHost(String operationId, String currentHost) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // '%%' is a literal '%' after formatting, so this matches every operation whose id
            // starts with operationId. Any '%' or '_' in operationId is also a wildcard.
            String sql = String.format("UPDATE OPERATION_ON_HOST SET IS_FAILED = TRUE, END_DATETIME = CURRENT_TIMESTAMP," +
                            "PROGRESS = 100, PROGRESS_STAGE_NAME = 'Finished', VERSION_STATUS = 'FAILED' " +
                            "WHERE OPERATION_ID LIKE '%s%%' AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE " +
                            "AND HOST = '%s'",
                    escapeSqlLiteral(operationId), escapeSqlLiteral(currentHost));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Maps each operation with at least one in-progress host to records of the form
     * "site:host:version:hotfix:revision", for example "S1:h1:5.0::12" when the hotfix is NULL. A
     * value containing ':' makes a record ambiguous.
     */
    private Map<String, Set<String>> getFailedHostsByScanOperationId(Statement s, long siteId) throws SQLException {
        String sql = String.format("SELECT OPERATION_ID, SITE, HOST, VERSION, HOTFIX, REVISION " +
                "FROM OPERATION_ON_HOST WHERE OPERATION_ID IN (SELECT vos.LAST_OPERATION_ID FROM VERSION_ON_SITE AS vos " +
                "LEFT JOIN OPERATION_ON_HOST " +
                "AS ooh ON vos.LAST_OPERATION_ID = ooh.OPERATION_ID AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE " +
                "WHERE vos.SITE_ID = %s AND ooh.HOST IS NOT NULL) AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE;", siteId);
        s.execute(sql);

        Map<String, Set<String>> result = new HashMap<>();
        try (ResultSet rs = s.getResultSet()) {
            while (rs.next()) {
                String key = rs.getString("OPERATION_ID");
                String hostRecord = String.format("%s:%s:%s:%s:%s", rs.getString("SITE"),
                        rs.getString("HOST"), rs.getString("VERSION"), rs.getString("HOTFIX") == null ? "" : rs.getString("HOTFIX"),
                        rs.getString("REVISION"));
                Set<String> set;
                if (result.containsKey(key)) {
                    set = result.get(key);
                } else {
                    set = new HashSet<>();
                }
                set.add(hostRecord);
                result.put(key, set);
            }
        }
        return result;
    }

    // Doubles single quotes so a value cannot terminate the SQL string literal it is placed in
    private static String escapeSqlLiteral(String value) {
        // A null value stays null; String.format then writes it as the text null inside the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    @SuppressWarnings("SqlResolve")
    public VersionStatus getCyvivioTargetVersionStatus(String operationId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT INITIAL_OPERATION_NAME FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = '%s' LIMIT 1",
                    escapeSqlLiteral(operationId));
            s.execute(sql);

            String initialOperationName = "";
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    initialOperationName = rs.getString("INITIAL_OPERATION_NAME");
                }
            }
            // INSTALL and DEACTIVATE map to INSTALLED, START maps to RUNNING, and ACTIVATE and
            // STOP map to ACTIVE. Any other name, or no matching row, gives null.
            switch (initialOperationName) {
                case "INSTALL":
                case "DEACTIVATE":
                    return VersionStatus.INSTALLED;
                case "START":
                    return VersionStatus.RUNNING;
                case "ACTIVATE":
                case "STOP":
                    return VersionStatus.ACTIVE;
                default:
                    break;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
