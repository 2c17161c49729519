package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostChild;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.db.sqlgenerators.DomainControllerSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SiteSqlGenerators;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.utilities.logger.OperationIDStorage;
import io.vertx.core.json.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {

  private final static Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);
  private final AtomikosDataSourceBean dbPool;

  @Override
  public void deleteOldUserLogs(int maxRecordCount) throws SQLException {
    // UUID dashes become underscores so the name is a valid unquoted identifier; the random suffix
    // keeps concurrent calls from sharing the temporary table.
    String temporaryTable = String.format("OPERATION_IDS%s", UUID.randomUUID().toString().replace('-', '_'));
    // Rows are numbered newest first, and an operation is deleted only when even its newest row
    // lies past maxRecordCount. For example, with 1000, an operation whose rows sit at positions
    // 998 to 1003 is kept whole. The ids are collected before the USERLOG delete because the later
    // OPERATION_ON_HOST delete could no longer find them in USERLOG.
    String sql = String.format(
        "CREATE LOCAL TEMPORARY TABLE %1$s (ids VARCHAR(128) NOT NULL);" +
            "INSERT INTO %1$s (ids) SELECT OPERATION_ID FROM (SELECT operation_id, MIN(row_no) " +
            "AS min_row_no FROM (SELECT ROWNUM AS row_no, * FROM (SELECT id, operation_id " +
            "FROM USERLOG ORDER BY id DESC)) GROUP BY operation_id HAVING min_row_no > %2$s); " +
            "DELETE FROM USERLOG WHERE OPERATION_ID IN (SELECT ids FROM %1$s);" +
            "DELETE FROM OPERATION_ON_HOST WHERE OPERATION_ID IN (SELECT ids FROM %1$s);" +
            "DROP TABLE IF EXISTS %1$s;",
        temporaryTable, maxRecordCount);
    executeSql(sql, false);
  }

  @Override
  public boolean needDeleteOldUserLogs(int maxRecordCount) throws SQLException {
    try (Connection conn = dbPool.getConnection();
         Statement s = conn.createStatement()) {
      String cntCmd = "SELECT COUNT(*) AS CNT FROM USERLOG";
      s.execute(cntCmd);
      try (ResultSet resultSet = s.getResultSet()) {
        // COUNT(*) always returns exactly one row, so next() is not checked.
        resultSet.next();
        // Strict comparison: a count equal to maxRecordCount needs no cleanup.
        return (resultSet.getLong(1) > maxRecordCount);
      }
    }
  }

  @Override
  public List<DomainController> getAllDomainControllers() {
    String sql = ((DomainControllerSqlGenerator) SqlGeneratorsFactory.getInstance()
        .getGenerator(DomainController.class)).getAllControllers();
    return getResultSetBySql(sql, DomainController.class);
  }

  @Override
  public JsonObject getGuiConfig(String name) {
    // The lookup is lowercased, so it matches only names stored in lower case. A null name throws
    // here, outside the SQLException handler.
    String nameLower = name.toLowerCase();
    JsonObject result = new JsonObject();
    try (Connection conn = dbPool.getConnection();
         PreparedStatement s = conn.prepareStatement("SELECT config FROM GUICONFIG WHERE name=?")) {
      s.setString(1, nameLower);
      s.execute();
      try (ResultSet rs = s.getResultSet()) {
        if (rs.next()) {
          result.put("config", rs.getString("CONFIG"));
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    // The object is empty when no row matches or the query fails.
    return result;
  }

  @Override
  public String getLastOperationIdForVersion(long siteId, String version, String hotfix, String revision) {
    try (Connection conn = dbPool.getConnection()) {
      try (PreparedStatement s = conn.prepareStatement("SELECT LAST_OPERATION_ID FROM VERSION_ON_SITE WHERE SITE_ID = " +
          "? AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE version = ? AND hotfix = ?" +
          " AND revision = ?)")) {
        s.setLong(1, siteId);
        s.setString(2, version);
        // Null and empty hotfix are both stored as "", and SQL equality never matches NULL.
        s.setString(3, (hotfix != null) && (!hotfix.isEmpty()) ? hotfix : "");
        s.setString(4, revision);
        s.execute();
        try (ResultSet rs = s.getResultSet()) {
          if (rs.next()) {
            return rs.getString(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    // "" means no match or a failed query, and callers cannot tell which.
    return "";
  }

  @Override
  public void saveVersionConsistencyReport(String siteName, String hostName, VersionInfo versionInfo,
                                           VersionConsistencyReport report) {
    try (Connection conn = dbPool.getConnection()) {
      boolean hasSiteName = siteName != null && !siteName.isEmpty();
      // Without a site name the report is stored for site id 1
      String siteIdSubquery = hasSiteName ? "(SELECT ID FROM SITE WHERE NAME = ?)" : "1";
      // Delete then insert keeps one report per site, host and version. Each runs as its own
      // statement.
      String sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = " +
          "%s AND HOST_ID = (SELECT ID FROM HOST WHERE NAME = ?) AND VERSION_ID = ?", siteIdSubquery);
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        // The site name is bound first only when present because its subquery comes before the
        // host placeholder. Without it every later index shifts down by one.
        int index = 1;
        if (hasSiteName) {
          s.setString(index++, siteName);
        }
        s.setString(index++, hostName);
        s.setLong(index, versionInfo.getId());
        s.execute();
      }
      sql = String.format("INSERT INTO VERSION_CONSISTENCY_REPORT (SITE_ID, HOST_ID, VERSION_ID, %s, %s, %s, %s, %s, " +
              "%s, %s, %s, %s, %s, %s, %s) VALUES (%s, (SELECT ID FROM HOST WHERE NAME = ?), ?, ?, ?, ?, " +
              "?, ?, ?, ?, ?, ?, ?, ?, ?)", "config_ini", "cyvivio_service_xml",
          "server_license", "server_problem", "dispatch_license", "dispatch_problem", "oneCut_license",
          "oneCut_problem", "webService_license", "webService_problem", "client_license", "client_problem",
          siteIdSubquery);
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        int index = 1;
        if (hasSiteName) {
          s.setString(index++, siteName);
        }
        s.setString(index++, hostName);
        s.setLong(index++, versionInfo.getId());
        s.setBoolean(index++, report.getConfigIni());
        s.setBoolean(index++, report.getCyvivioServiceXml());
        s.setString(index++, String.valueOf(report.getServerLicense()));
        s.setString(index++, String.valueOf(report.getServerLicenseProblem()));
        s.setString(index++, String.valueOf(report.getDispatchLicense()));
        s.setString(index++, String.valueOf(report.getDispatchLicenseProblem()));
        s.setString(index++, String.valueOf(report.getOneCutLicense()));
        s.setString(index++, String.valueOf(report.getOneCutLicenseProblem()));
        s.setString(index++, String.valueOf(report.getWebServiceLicense()));
        s.setString(index++, String.valueOf(report.getWebServiceLicenseProblem()));
        s.setString(index++, String.valueOf(report.getClientLicense()));
        s.setString(index, String.valueOf(report.getClientLicenseProblem()));
        s.execute();
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public boolean areThereOperationsInProgress(String siteName) {
    try (Connection conn = dbPool.getConnection()) {
      String sql = "SELECT EXISTS (SELECT ooh.id FROM OPERATION_ON_HOST " +
          "ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id WHERE " +
          "ooh.site = ? AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE) AS in_progress";
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        s.setString(1, siteName);
        s.execute();
        try (ResultSet resultSet = s.getResultSet()) {
          if (resultSet.next()) {
            return resultSet.getBoolean(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  @Override
  public boolean versionOperationsInProgress(String siteName, String version, String hotfix, String revision) {
    try (Connection conn = dbPool.getConnection()) {
      String sql = "SELECT EXISTS (SELECT ooh.id FROM OPERATION_ON_HOST " +
          "ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id WHERE " +
          "ooh.site = ? AND ooh.version = ? AND ooh.hotfix = ? AND ooh.revision = ? " +
          "AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE) AS in_progress";
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        s.setString(1, siteName);
        s.setString(2, version);
        // Null becomes "" so it compares equal to stored empty hotfixes.
        s.setString(3, hotfix == null ? "" : hotfix);
        s.setString(4, revision);
        s.execute();
        try (ResultSet resultSet = s.getResultSet()) {
          if (resultSet.next()) {
            return resultSet.getBoolean(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  @Override
  public String serverWorkInProgressForHost(String siteName, String version, String hotfix, String revision) {
    try (Connection conn = dbPool.getConnection()) {
      String sql = "SELECT host FROM OPERATION_ON_HOST WHERE site = ? AND version = ? AND " +
          "hotfix = ? AND revision = ? AND is_completed IS FALSE AND is_failed IS FALSE AND server_work = 'WORK'";
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        s.setString(1, siteName);
        s.setString(2, version);
        s.setString(3, hotfix == null ? "" : hotfix);
        s.setString(4, revision);
        s.execute();
        try (ResultSet resultSet = s.getResultSet()) {
          if (resultSet.next()) {
            // Only the first matching host is returned. Null means none is found or the query
            // failed.
            return resultSet.getString("HOST");
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return null;
  }

  @Override
  public boolean abortServerWork(String siteName, String version, String hotfix, String revision) {
    // Only rows still in 'WORK' and neither completed nor failed are aborted. The SERVER_WORK =
    // 'ABORT' change keeps a second call from matching them again.
    String sql = "UPDATE OPERATION_ON_HOST SET IS_FAILED = TRUE, " +
        "END_DATETIME = now(), VERSION_STATUS = 'FAILED', LAST_MODIFIED_DATETIME = now(), PROGRESS = 100, " +
        "PROGRESS_STAGE_NAME = 'Operation is aborted', SERVER_WORK = 'ABORT' WHERE SITE = ? AND VERSION = ?" +
        " AND HOTFIX = ? AND REVISION = ? AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE AND " +
        "SERVER_WORK = 'WORK'";
    try (Connection conn = dbPool.getConnection();
         PreparedStatement s = conn.prepareStatement(sql)) {
      s.setString(1, siteName);
      s.setString(2, version);
      s.setString(3, hotfix == null ? "" : hotfix);
      s.setString(4, revision);
      s.execute();
      // True only when at least one row was changed.
      return s.getUpdateCount() > 0;
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  @Override
  public boolean isVersionOperationCompletedSuccessfully(String operationId) {
    try (Connection conn = dbPool.getConnection()) {
      // An operation id with no rows gives 0 = 0 and so reports success.
      String sql = "SELECT CASEWHEN((SELECT COUNT(*) FROM OPERATION_ON_HOST " +
          "WHERE OPERATION_ID = ? AND IS_COMPLETED IS TRUE) = (SELECT COUNT(*) FROM OPERATION_ON_HOST " +
          "WHERE OPERATION_ID = ?), TRUE, FALSE)";
      try (PreparedStatement s = conn.prepareStatement(sql)) {
        s.setString(1, operationId);
        s.setString(2, operationId);
        s.execute();
        try (ResultSet resultSet = s.getResultSet()) {
          if (resultSet.next()) {
            return resultSet.getBoolean(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  @Override
  public boolean areThereOtherActivateVersionOperations(long siteId) {
    try (Connection conn = dbPool.getConnection()) {
      try (Statement s = conn.createStatement()) {
        // The caller's own operation, taken from OperationIDStorage, is excluded so it does not
        // count as "other".
        String sql = String.format("SELECT EXISTS (SELECT ooh.id FROM OPERATION_ON_HOST " +
                "ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id WHERE " +
                "vos.site_id = %s AND vos.initial_operation_name IN ('STOP', 'START', 'ACTIVATE', 'DEACTIVATE') AND " +
                "vos.last_operation_id <> '%s' AND ooh.is_completed IS FALSE AND ooh.is_failed IS FALSE) AS in_progress",
            siteId, OperationIDStorage.getId());
        s.execute(sql);
        try (ResultSet resultSet = s.getResultSet()) {
          if (resultSet.next()) {
            return resultSet.getBoolean(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  /**
   * Applies the pending host changes of the site and marks its hosts as approved.
   *
   * @param siteId id of the site to approve
   * @return true if the site has inserted hosts and at least one version, false otherwise
   */
  @Override
  public boolean approveSiteConfiguration(long siteId) {
    boolean result = false;
    try (Connection conn = dbPool.getConnection();
         Statement s = conn.createStatement()) {
      // The result reflects the state before any changes below. It is still returned if a later
      // step throws.
      String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM HOST_ON_SITE WHERE SITE_ID = %1$s AND " +
          "HOST_ON_SITE_STATUS = 'INSERTED') > 0 AND (SELECT COUNT(*) FROM VERSION_ON_SITE WHERE SITE_ID = %1$s) " +
          "> 0, TRUE, FALSE)", siteId);
      s.execute(sql);
      try (ResultSet resultSet = s.getResultSet()) {
        if (resultSet.next()) {
          result = resultSet.getBoolean(1);
        }
      }
      // Child rows are removed before HOST. This delete and the next select by HOST.RECORD_STATUS,
      // which would find nothing once those hosts are gone.
      sql = String.format("DELETE FROM TAG_ON_HOST WHERE SITE_ID = %1$s AND HOST_ID IN (SELECT ID FROM HOST WHERE " +
          "RECORD_STATUS = 'DELETED')", siteId);
      s.execute(sql);
      sql = String.format("DELETE FROM HOST_SERVICES WHERE SITE_ID = %1$s AND HOST_ID IN (SELECT ID FROM HOST WHERE " +
          "RECORD_STATUS = '%2$s')", siteId, "DELETED");
      s.execute(sql);
      sql = String.format("DELETE FROM VERSION_ON_HOST WHERE host_id IN (SELECT host_id FROM HOST_ON_SITE WHERE " +
          "site_id = %1$s AND HOST_ON_SITE_STATUS = '%2$s')", siteId, "DELETED");
      s.execute(sql);
      // HOST is deleted through HOST_ON_SITE, so the HOST_ON_SITE rows must be removed only
      // afterwards.
      sql = String.format("DELETE FROM HOST WHERE id IN (SELECT host_id FROM HOST_ON_SITE WHERE site_id = %1$s " +
          "AND HOST_ON_SITE_STATUS = '%2$s')", siteId, "DELETED");
      s.execute(sql);
      sql = String.format("DELETE FROM HOST_ON_SITE WHERE site_id = %1$s AND HOST_ON_SITE_STATUS = '%2$s'",
          siteId, "DELETED");
      s.execute(sql);
      /*
    Host insertion
     */
      //If a new host replaces one of the same name, the previous one is removed on approve
      sql = String.format("DELETE FROM HOST_ON_SITE WHERE SITE_ID = %s AND HOST_ON_SITE_STATUS = 'APPROVED' AND HOST_ID " +
          "IN (SELECT H.ID FROM (SELECT ID, NAME FROM HOST WHERE RECORD_STATUS <> 'APPROVED') AS CH INNER JOIN " +
          "HOST H ON CH.ID <> H.ID AND H.NAME = CH.NAME)", siteId);
      s.execute(sql);
      // This match runs by name over the whole HOST table, without a site filter.
      sql = String.format("DELETE FROM HOST WHERE ID IN (SELECT H.ID FROM (SELECT ID, NAME FROM HOST WHERE RECORD_STATUS <> '%1$s') " +
          "AS CH INNER JOIN HOST H ON CH.ID <> H.ID AND H.NAME = CH.NAME)", "APPROVED");
      s.execute(sql);
      // This and the next steps select hosts by HOST_ON_SITE status <> 'APPROVED', so they must
      // run before that status is set.
      sql = String.format("UPDATE HOST SET RECORD_STATUS = 'APPROVED' WHERE ID IN (SELECT HOST_ID " +
          "FROM HOST_ON_SITE WHERE SITE_ID = %1$s AND HOST_ON_SITE_STATUS <> 'APPROVED')", siteId);
      s.execute(sql);
      //replace the last site operations of newly added hosts with failed records of the same operation
      sql = String.format("DELETE FROM OPERATION_ON_HOST WHERE id IN (SELECT ooh.id FROM OPERATION_ON_HOST " +
          "ooh INNER JOIN HOST h ON h.name = ooh.host INNER JOIN HOST_ON_SITE hos ON hos.host_id = h.id " +
          "INNER JOIN SITE ON hos.site_id = SITE.id INNER JOIN VERSION_ON_SITE vos ON SITE.id = vos.site_id " +
          "AND vos.LAST_OPERATION_ID = ooh.operation_id INNER JOIN VERSIONINFO vi ON vos.version_id = vi.id AND " +
          "ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi. REVISION WHERE " +
          "hos.site_id = %1$s AND hos.host_on_site_status <> 'APPROVED'); " +
          "INSERT INTO OPERATION_ON_HOST (operation_id, site, host, host_id, version, hotfix, revision, " +
          "start_datetime, end_datetime, version_status, last_modified_datetime, progress, progress_stage_name, " +
          "is_completed, is_failed) SELECT operation_id, site, host, host_id, version, hotfix, revision, " +
          "CURRENT_TIMESTAMP() AS START_DATETIME, (CURRENT_TIMESTAMP() + 0.001) AS END_DATETIME, " +
          "'FAILED' AS VERSION_STATUS, (CURRENT_TIMESTAMP() + 0.001) AS LAST_MODIFIED_DATETIME, 100 AS PROGRESS, " +
          "'New Host adding' AS PROGRESS_STAGE_NAME, FALSE AS IS_COMPLETED, TRUE AS IS_FAILED " +
          "FROM (SELECT vos.last_operation_id AS operation_id, SITE.name AS site, h.name AS host, h.id AS host_id, " +
          "vi.version, vi.hotfix, vi.revision FROM HOST_ON_SITE hos INNER JOIN HOST h ON hos.HOST_ID = h.ID " +
          "INNER JOIN SITE ON hos.site_id = SITE.id INNER JOIN VERSION_ON_SITE vos ON SITE.id = vos.site_id " +
          "INNER JOIN VERSIONINFO vi ON vos.version_id = vi.id WHERE hos.site_id = %2$s AND hos.host_on_site_status " +
          "<> 'APPROVED');", siteId, siteId);
      s.execute(sql);
      // MERGE with KEY leaves existing host/version pairs in place instead of duplicating them.
      sql = String.format("MERGE INTO VERSION_ON_HOST (host_id, version_id) KEY (host_id, version_id) SELECT hos.host_id, " +
          "vos.version_id FROM HOST_ON_SITE hos INNER JOIN VERSION_ON_SITE vos ON hos.site_id = vos.site_id " +
          "WHERE hos.site_id = %1$s AND hos.host_on_site_status <> 'APPROVED'", siteId);
      s.execute(sql);

      sql = String.format("UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'APPROVED', IS_APPROVED = TRUE WHERE SITE_ID = %s" +
                      " AND HOST_ON_SITE_STATUS <> 'APPROVED'", siteId);
      s.execute(sql);
      // Removes the site's latest operation rows for hosts that no longer belong to the site.
      sql = String.format("DELETE FROM OPERATION_ON_HOST WHERE operation_id IN (SELECT DISTINCT " +
          "last_operation_id FROM VERSION_ON_SITE WHERE site_id = %1$s) AND host_id NOT IN " +
          "(SELECT host_id FROM HOST_ON_SITE WHERE site_id = %1$s)", siteId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
    return result;
  }

  @Override
  public void updateAllHostsInProgressAsFailed(long siteId) {
    try (Connection conn = dbPool.getConnection();
         Statement s = conn.createStatement()) {
      // VERSION_ON_SITE is updated first because it finds operations still marked 'INSTALLING',
      // and the second statement changes that status.
      String sql = String.format("UPDATE VERSION_ON_SITE SET VERSION_STATUS = 'FAILED' " +
              "WHERE SITE_ID = %1$s AND LAST_OPERATION_ID IN (SELECT OPERATION_ID FROM OPERATION_ON_HOST " +
              "WHERE SITE = (SELECT NAME FROM SITE WHERE ID = %1$s) AND VERSION_STATUS = 'INSTALLING');" +
              "UPDATE OPERATION_ON_HOST SET VERSION_STATUS = 'FAILED', IS_COMPLETED = FALSE, IS_FAILED = TRUE, " +
              "LAST_MODIFIED_DATETIME = CURRENT_TIMESTAMP() WHERE SITE = (SELECT NAME FROM SITE WHERE ID = %1$s) AND " +
              "VERSION_STATUS = 'INSTALLING' AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE", siteId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  @SafeVarargs
  public final List<Host> getHostsWithoutApprove(Site site, Class<? extends HostChild>... childrenType) {
      // With no child types given, the hosts are loaded with User, Tag and VersionInfo children. A
      // varargs method needs final to carry @SafeVarargs.
      return (childrenType == null || childrenType.length == 0) ? getHosts(((SiteSqlGenerators) SqlGeneratorsFactory
              .getInstance().getGenerator(Site.class)).getAllHostByNameWithoutApprove(site, User.class, Tag.class,
              VersionInfo.class)) : getHosts(((SiteSqlGenerators) SqlGeneratorsFactory.getInstance().getGenerator(Site.class))
              .getAllHostByNameWithoutApprove(site, childrenType));

  }

}
