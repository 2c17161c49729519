package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.server.db.sqlgenerators.NonUncStorageSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.OtherMappingSrcSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.server.db.sqlgenerators.TransferSessionSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.UncStorageSqlGenerator;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {

  private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

  private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private final AtomikosDataSourceBean dbPool;

  @Override
  public void updateIgnoreMapping(DisEntity object) throws SQLException {
    String updateStatement;
    if (object instanceof UncStorage) {
      updateStatement =
          ((UncStorageSqlGenerator) SqlGeneratorsFactory.getInstance().getGenerator(UncStorage.class))
              .updateIgnoreMapping(object);
    } else if (object instanceof NonUncStorage) {
      updateStatement = ((NonUncStorageSqlGenerator) SqlGeneratorsFactory.getInstance()
          .getGenerator(NonUncStorage.class))
              .updateIgnoreMapping(object);
    } else if(object instanceof TransferSession){
      updateStatement = ((TransferSessionSqlGenerator) SqlGeneratorsFactory.getInstance()
          .getGenerator(TransferSession.class))
              .updateIgnoreMapping(object);
    } else if(object instanceof OtherMappingSrc){
      updateStatement = ((OtherMappingSrcSqlGenerator) SqlGeneratorsFactory.getInstance()
          .getGenerator(OtherMappingSrc.class))
              .updateIgnoreMapping(object);
    } else {
      return;
    }

    executeSql(updateStatement, false);
  }

  @Override
  public void cleanValidationLog(long siteId) {
    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
      String sql = String.format("DELETE FROM SITE_VALIDATION_LOG WHERE SITE_ID = %s", siteId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public long openValidationLogRecord(long siteId, String stageName) {
    try {
      String sql = String.format(
          "INSERT INTO SITE_VALIDATION_LOG (SITE_ID, STAGE_NAME, STATUS, COMMENTS) VALUES (%s, '%s', 'VERIFYING', '')",
          siteId, stageName == null ? null : stageName.replace("'", "''"));
      return executeSql(sql, true);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      return 0;
    }
  }

  @Override
  public void closeValidationLogRecord(long recordId, String status, String comment) {
    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
      String sql = String.format(
          "UPDATE SITE_VALIDATION_LOG SET STATUS = '%s', COMMENTS = '%s' WHERE ID = %s",
          status == null ? null : status.replace("'", "''"),
          comment == null ? null : comment.replace("'", "''"), recordId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }


  @Override
  public void invalidateSiteGenerationStatus(long siteId) {
    String[] generationStatuses = {
        SiteStatus.READY_FOR_MAPPING.toString(),
        SiteStatus.MAPPED.toString(),
        SiteStatus.FROM_SCRATCH_VALIDATED.toString(),
        SiteStatus.VALIDATED.toString(),
        SiteStatus.DEPLOY_FAILED.toString()
    };

    StringBuilder statusesSqlArray = new StringBuilder();
    for (String status : generationStatuses) {
      if (statusesSqlArray.length() > 0) {
        statusesSqlArray.append(", ");
      }
      statusesSqlArray.append('\'').append(status).append('\'');
    }

    cleanValidationLog(siteId);
    cleanGenerationLog(siteId);

    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
      String sql = String.format("UPDATE SITE "
                      + "SET STATUS = '%s', STATUS_LAST_MODIFIED = '%s' "
                      + "WHERE ID = %s AND STATUS IN (%s)",
              SiteStatus.CREATED.toString(),
              dateFormatter.format(new Date()),
              siteId,
              statusesSqlArray.toString());

      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public void cleanDeployLog(long siteId) {
    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
      String sql = String.format("DELETE FROM SITE_DEPLOYMENT_LOG WHERE SITE_ID = %s", siteId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public long openDeployLogRecord(long siteId, String stageName) {
    try {
      String sql = String.format(
          "INSERT INTO SITE_DEPLOYMENT_LOG (SITE_ID, STAGE_NAME, "
              + "START_DATETIME, END_DATETIME, STATUS, COMMENTS) VALUES (%s, '%s', now(), null, "
              + "'EXECUTING', '')",
          siteId, stageName == null ? null : stageName.replace("'", "''"));
      return executeSql(sql, true);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      return 0;
    }
  }

  @Override
  public void closeDeployLogRecord(long recordId, String status, String comment) {
    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
      String sql = String.format(
          "UPDATE SITE_DEPLOYMENT_LOG SET END_DATETIME = now(), STATUS = '%s',"
              + " COMMENTS = '%s' WHERE ID = %s",
          status == null ? null : status.replace("'", "''"),
          comment == null ? null : comment.replace("'", "''"), recordId);
      s.execute(sql);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public JsonObject getVersionsOnSiteView(long siteId, String filterOptions, String orderOptions)
      throws UnsupportedEncodingException {

    String unpackJava = Boolean.toString(Setting.findBooleanByName("ALLJAVA", false));
    String sql = String.format(
        "SELECT * FROM ("
        + "SELECT "
        + "last_operation_id, version_id, version, hotfix, revision, manual_fix, "
        + "initial_operation_name, last_operation_name, version_status, "
        + "host_qty, completed, active_cnt, in_progress, failed, start_date, end_date, "
        + "main_order, %s AS unpack_java, "
        + "CASEWHEN(active_cnt > 0 AND active_cnt < completed, CONCAT(version_status, ' (ACTIVE ON ', active_cnt, ' host(s))'), version_status) AS calculated_status "
      + "FROM "
        + "("
        + "SELECT "
        + "vos.LAST_OPERATION_ID AS LAST_OPERATION_ID,"
        + "vi.id AS VERSION_ID,"
        + "vi.version AS VERSION,"
        + "vi.hotfix AS HOTFIX,"
        + "vi.revision AS REVISION,"
        + "mfx.MANUAL_FIX AS MANUAL_FIX,"
        + "vos.LAST_OPERATION_NAME AS LAST_OPERATION_NAME,"
        + "vos.INITIAL_OPERATION_NAME AS INITIAL_OPERATION_NAME,"
        + "vos.VERSION_STATUS AS VERSION_STATUS, "
        + "CASEWHEN(vos.VERSION_ID = s.ACTIVE_VERSION_ID, 0, 1) AS main_order, "
        + "(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID AND ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi.REVISION) AS HOST_QTY,"
        + "(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID AND ooh.IS_COMPLETED IS TRUE AND ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi.REVISION) AS COMPLETED,"
        + "(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.operation_id = vos.last_operation_id AND ooh.is_completed AND ooh.version = vi.version AND ooh.hotfix = vi.hotfix AND ooh.revision = vi.revision AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING')) AS active_cnt,"
        + "(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID AND ooh.IS_COMPLETED IS FALSE AND ooh.IS_FAILED IS FALSE AND ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi.REVISION) AS IN_PROGRESS,"
        + "(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID AND ooh.IS_FAILED IS TRUE AND ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi.REVISION) AS FAILED,"
        + "(SELECT MIN(ooh.START_DATETIME) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID) AS START_DATE,"
        + "CASEWHEN(SELECT COUNT(*) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID AND ooh.END_DATETIME IS NULL > 0, NULL, SELECT MAX(ooh.END_DATETIME) FROM OPERATION_ON_HOST AS ooh WHERE ooh.OPERATION_ID = vos.LAST_OPERATION_ID) AS END_DATE "
        + "FROM VERSION_ON_SITE AS vos "
        + "LEFT JOIN VERSIONINFO AS vi ON vos.VERSION_ID = vi.ID "
        + "LEFT JOIN SITE AS s ON vos.SITE_ID = s.ID "
        + "LEFT JOIN (SELECT max(voh.mf_no) AS manual_fix, voh.version_id FROM VERSION_ON_HOST AS voh INNER JOIN HOST_ON_SITE AS hos ON voh.host_id = hos.host_id WHERE hos.site_id=%d GROUP BY version_id) AS mfx ON vos.VERSION_ID = mfx.VERSION_ID "
        + "WHERE vos.SITE_ID = %d))",
        unpackJava, siteId, siteId);

    String orderBy = (orderOptions != null) && !orderOptions.isEmpty()
        ? "main_order ASC, " + orderOptions
        : "main_order, version, hotfix, revision, manual_fix";
    String countSql = String.format("SELECT COUNT(*) FROM VERSION_ON_SITE WHERE site_id = %d",
                                    siteId);

    return getView(sql, filterOptions, orderBy, countSql);
  }

  @Override
  public JsonObject getVersionsForInstallationOnSite(String siteName, List<Long> hostIDs,
          String odataFilterOptions) {

    final boolean unpackJava = Setting.findBooleanByName("ALLJAVA", false);
    String sql;
    if (hostIDs != null && !hostIDs.isEmpty()) {
      String hostList = hostIDs.stream().map(x -> Long.toString(x)).collect(Collectors.joining(","));

      sql = String.format("SELECT id FROM (SELECT vi.id, count(ooh.*) AS cnt "
              + "FROM VERSIONINFO AS vi "
              + "INNER JOIN VERSION_ON_SITE AS vos ON vi.id = vos.version_id "
              + "INNER JOIN VERSION_ON_HOST AS voh ON voh.version_id = vi.id "
              + "INNER JOIN OPERATION_ON_HOST AS ooh ON ooh.host_id = voh.host_id "
              + "AND ooh.operation_id = vos.last_operation_id "
              + "AND ooh.version = vi.version "
              + "AND ooh.hotfix = vi.hotfix and ooh.revision = vi.revision "
              + "WHERE voh.host_id IN (%s) "
              + "AND NOT ooh.is_failed "
              + "GROUP BY vi.id "
              + "HAVING cnt = %s)",
                hostList, hostIDs.size());
    } else {
      sql = String.format("SELECT vos.version_id "
              + "FROM SITE AS s "
              + "RIGHT JOIN VERSION_ON_SITE AS vos ON s.ID = vos.SITE_ID "
              + "WHERE s.NAME = '%s'",
              siteName == null ? null : siteName.replace("'", "''"));
    }

    JsonObject result = new JsonObject();

    try {
      result = getView("SELECT version, hotfix, revision, manualfix, ID "
              + "FROM ( SELECT v.version, v.hotfix, v.revision, m_f.manualfix, v.ID "
              + "FROM INSTALLATIONFILE i "
              + "INNER JOIN VERSIONINFO v "
              + "ON i.version_id = v.id "
              + "LEFT JOIN "
              + "(SELECT GROUP_CONCAT(CONCAT(mfi.id, CHR(2), m.mf_no) ORDER BY m.mf_no SEPARATOR CHR(1)) AS manualfix, "
              + "m.version_id "
              + "FROM MANUALFIX m "
              + "INNER JOIN MFINSTALLATIONFILE mfi "
              + "ON m.id = mfi.mf_id "
              + "GROUP BY version_id) AS m_f ON v.id = m_f.version_id "
              + "WHERE v.ID NOT IN " + '(' + sql + ')' + ')',
              odataFilterOptions, "version, hotfix, revision");


      JsonArray jsonArray = result.getJsonArray("value");
      if (jsonArray != null) {
        for (Object elm : jsonArray) {
          JsonObject jsonObject = (JsonObject) elm;
          jsonObject.put("unpackJava", unpackJava);

          // split the grouped MF string: entries are separated by CHR(1), id and mf_no by CHR(2)
          List<JsonObject> mfList = new ArrayList<>();
          String groupedMF = jsonObject.getString("manualfix");
          if (groupedMF != null) {
            String[] items = groupedMF.split("\u0001");
            for (String item : items) {
              String[] attributes = item.split("\u0002");

              JsonObject mf = new JsonObject();
              mf.put("id", Long.parseLong(attributes[0]));
              mf.put("mf_no", Integer.parseInt(attributes[1]));
              mfList.add(mf);
            }
          }
          jsonObject.put("manualfix", mfList);
        }
      }
    } catch (UnsupportedEncodingException e) {

    }

    return result;
  }

  public JsonObject getAllActiveVersionsOnSite(long siteId) {
    JsonObject result = new JsonObject();
    result.put("siteId", siteId);

    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {

      String sql = String.format(
          "SELECT DISTINCT id, version, hotfix, revision "
              + "FROM VERSIONINFO vi "
              + "INNER JOIN VERSION_ON_SITE vos ON vi.id = vos.version_id "
              + "INNER JOIN OPERATION_ON_HOST ooh ON ooh.operation_id = vos.last_operation_id "
              + "AND ooh.version = vi.version "
              + "AND ooh.hotfix = vi.hotfix "
              + "AND ooh.revision = vi.revision "
// Among the completed operations, select the ones whose version status counts as active
              + "WHERE vos.site_id = %s "
              + "AND ooh.is_completed "
              + "AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING')",
          siteId);

      s.execute(sql);

      List<JsonObject> activeVersions = new ArrayList<>();
      try (ResultSet rs = s.getResultSet()) {
        while (rs.next()) {
          JsonObject version = new JsonObject();
          version.put("id", rs.getLong("ID"));
          version.put("version", rs.getString("VERSION"));
          version.put("hotfix", rs.getString("HOTFIX"));
          version.put("revision", rs.getString("REVISION"));
          activeVersions.add(version);
        }
      }

      result.put("activeVersions", activeVersions);

    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }

    return result;
  }

  @Override
  public JsonObject getMfSetupsView() throws UnsupportedEncodingException {
    String sql = "SELECT mfi.id AS id, m.id as mf_id, m.mf_no, m.version_id "
            + "FROM MANUALFIX m INNER JOIN MFINSTALLATIONFILE mfi ON m.id = mfi.mf_id";
    String orderBy = "m.version_id, m.mf_no";

    return getView(sql, null, orderBy);
  }

  @Override
  public JsonObject getHostsForInvalidationView(String operationId) {
    JsonObject result = new JsonObject();

    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {

      String sql = String.format(
          "SELECT DISTINCT HOST AS HOST_NAME "
              + "FROM OPERATION_ON_HOST "
              + "WHERE OPERATION_ID = '%s' "
              + "AND IS_COMPLETED IS TRUE",
          operationId == null ? null : operationId.replace("'", "''"));

      s.execute(sql);

      List<JsonObject> hostsForInvalidation = new ArrayList<>();
      try (ResultSet rs = s.getResultSet()) {
        while (rs.next()) {
          JsonObject host = new JsonObject();
          host.put("host", rs.getString("HOST_NAME"));
          hostsForInvalidation.add(host);
        }
      }

      result.put("value", hostsForInvalidation);
      result.put("@odata.count", hostsForInvalidation.size());

    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }

    return result;
  }

  @Override
  public JsonObject getSourceConfigVersionsView(String targetSiteName, long targetVersionID) {
    JsonObject result = new JsonObject();

    try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {

      String sql = String.format("SELECT VERSION, HOTFIX, REVISION, MANUAL_FIX "
              + "FROM VERSIONINFO "
              + "WHERE ID IN "
              + "(SELECT vos.VERSION_ID "
              + "FROM SITE AS s "
              + "RIGHT JOIN VERSION_ON_SITE AS vos ON s.ID = vos.SITE_ID "
              + "WHERE s.NAME = '%s' "
              + "AND vos.VERSION_ID <> %s) "
              + "ORDER BY VERSION, HOTFIX, REVISION, MANUAL_FIX",
              targetSiteName == null ? null : targetSiteName.replace("'", "''"), targetVersionID);

      s.execute(sql);

      List<JsonObject> sourceVersionsForConfiguration = new ArrayList<>();
      try (ResultSet rs = s.getResultSet()) {
        while (rs.next()) {
          JsonObject version = new JsonObject();
          version.put("version", rs.getString("VERSION"));
          version.put("hotfix", rs.getString("HOTFIX"));
          version.put("revision", rs.getString("REVISION"));
          version.put("manualFix", rs.getString("MANUAL_FIX"));
          sourceVersionsForConfiguration.add(version);
        }
      }

      result.put("value", sourceVersionsForConfiguration);
      result.put("@odata.count", sourceVersionsForConfiguration.size());

    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }

    return result;
  }

  @Override
  public JsonObject getSourceConfigVersionsView(List<Long> hostIDs, long targetVersionID)
      throws UnsupportedEncodingException {

    String hostsListStr = hostIDs != null && !hostIDs.isEmpty()
            ? hostIDs.stream().map(x -> Long.toString(x)).collect(Collectors.joining(","))
            : "";

    String sql = String.format("SELECT DISTINCT vi.id, vi.version, vi.hotfix, vi.revision "
            + "FROM VERSIONINFO AS vi "
            + "INNER JOIN VERSION_ON_SITE AS vos ON vi.id = vos.version_id "
            + "INNER JOIN VERSION_ON_HOST AS voh ON voh.version_id = vi.id "
            + "INNER JOIN OPERATION_ON_HOST AS ooh ON ooh.host_id = voh.host_id "
            + "AND ooh.operation_id = vos.last_operation_id "
            + "AND ooh.version = vi.version AND ooh.hotfix = vi.hotfix and ooh.revision = vi.revision "
            + "WHERE ooh.HOST_ID IN (%s) "
            + "AND ooh.is_completed "
            + "AND vi.id <> %s "
          + "EXCEPT "
            + "SELECT vi.id, vi.version, vi.hotfix, vi.revision "
            + "FROM VERSIONINFO AS vi "
            + "INNER JOIN VERSION_ON_SITE AS vos ON vi.id = vos.version_id "
            + "INNER JOIN VERSION_ON_HOST AS voh ON voh.version_id = vi.id "
            + "INNER JOIN OPERATION_ON_HOST AS ooh ON ooh.host_id = voh.host_id "
            + "AND ooh.operation_id = vos.last_operation_id "
            + "AND ooh.version = vi.version AND ooh.hotfix = vi.hotfix and ooh.revision = vi.revision "
            + "WHERE ooh.host_id IN (%s) "
            + "AND NOT ooh.is_completed",
        hostsListStr, targetVersionID, hostsListStr);

    JsonObject result = getView(sql, null, null);
    return result;
  }

}
