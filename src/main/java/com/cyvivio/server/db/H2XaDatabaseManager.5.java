package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.db.sqlgenerators.SqlGenerator;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
	private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

	private final String h2ConnectionString;

	private final AtomikosDataSourceBean dbPool;

	private ExecutorService fileOperationExecutor = Executors.newFixedThreadPool(50);
	private ConcurrentHashMap<String,Boolean> pathExistanceMap = new ConcurrentHashMap<>();

	@Override
	public JsonObject getStoragesReportView(long currentSiteId, String orderBy, boolean checkPath) throws UnsupportedEncodingException {
		JsonObject result = getView(String.format("SELECT report_id, id, appserverid, map_type, item_type, path, unchanged, not_found, ignore FROM (" +
						"SELECT CONCAT('1_', ROWNUM()) AS report_id, " +
						"ROWNUM() AS id, " +
						"0 as appserverid, " +
						"'1 - UNC' as map_type, " +
						"'Local Storage' as item_type, " +
						"new_path as path, " +
						"LOWER(old_path) = LOWER(new_path) as unchanged, " +
						"false AS not_found, " +
						"ignore " +
						"FROM UNC_STORAGE_MAPPING WHERE site_id = %s " +
						"UNION " +
						"SELECT CONCAT('2_', id) AS report_id, " +
						"id, " +
						"0 as appserverid, " +
						"'2 - NONUNC' as map_type, " +
						"CASE left(old_content, 2) WHEN '<M' THEN 'Local Storage' WHEN '<R' THEN 'Remote Storage' WHEN '<E' THEN 'External Storage' END as item_type," +
						"name as path, " +
						"true as unchanged, " +
						"null as not_found, " +
						"ignore " +
						"FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s and not is_mapped " +
						"UNION " +
						"SELECT CONCAT('3_', id) AS report_id, " +
						"id, " +
						"0 as appserverid, " +
						"'3 - EXCHANGE' as map_type, " +
						"CASE type WHEN 1 THEN 'Impex' WHEN 4 THEN 'NetbackExport' WHEN 5 THEN 'NetbackImport' END as item_type," +
						"name as path, " +
						"true as unchanged, " +
						"null as not_found, " +
						"ignore " +
						"FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s  and not is_mapped " +
						"UNION " +
						"SELECT CONCAT('4_', id) AS report_id, " +
						"id, " +
						"appserverid, " +
						"'4 - OTHER' as map_type, " +
						"path_type as item_type, " +
						"identifier as path, " +
						"true as unchanged, " +
						"null as not_found, " +
						"ignore " +
						"FROM OTHER_MAPPING WHERE site_id = %s and not is_mapped)",
				currentSiteId,
				currentSiteId,
				currentSiteId,
				currentSiteId),
				null,
				(orderBy != null && !orderBy.isEmpty() ? orderBy : "map_type, item_type, path"),
				String.format("SELECT count(*) FROM (SELECT 1 as unmapped FROM UNC_STORAGE_MAPPING WHERE site_id = %s AND LOWER(old_path) = LOWER(new_path) " +
								"UNION ALL SELECT 1 FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s AND NOT is_mapped " +
								"UNION ALL SELECT 1 FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s AND NOT is_mapped " +
								"UNION ALL SELECT 1 FROM OTHER_MAPPING WHERE site_id = %s AND NOT is_mapped)",
						currentSiteId,
						currentSiteId,
						currentSiteId,
						currentSiteId));
		JsonArray value = result.getJsonArray("value");
		List<JsonObject> data = new ArrayList<JsonObject>(value.size());
		for (int i = 0; i < value.size(); ++i)
			data.add(value.getJsonObject(i));
		logger.info("getStoragesReportView. Check paths starting...");
		long startTime = System.currentTimeMillis();
		if (checkPath) {
			List<CompletableFuture<String>> pathCheckers = data.stream()
					.filter(item -> item.getString("map_type").equals("1 - UNC"))
					.map(item -> CompletableFuture.supplyAsync(() -> debugCheckPath(item),
							fileOperationExecutor))
					.collect(Collectors.toList());
			if (pathCheckers.isEmpty())
				logger.info("getStoragesReportView. No path to check");
			else {
				CompletableFuture.allOf(pathCheckers.toArray(new CompletableFuture[0]))
						.join();
				String[] maxTime = ((String) pathCheckers.stream().map(CompletableFuture::join).max(Comparator.<String>comparingLong(i1->Long.parseLong(i1.split("\1")[0])))
						.orElse("0\1 ")).split("\1");
				logger.info("getStoragesReportView. Check {} paths take {} msec. Max time: {} for path {}", pathCheckers.size(),
						System.currentTimeMillis() - startTime, maxTime[0], maxTime[1]);
			}
		} else {
			data.stream().filter(item -> item.getString("map_type").equals("1 - UNC"))
					.forEach(item -> item.put("not_found", !pathExistanceMap.getOrDefault(item.getString("path"), false)));
		}
		long totalNotFoundPath = data.stream()
				.filter(item -> item.getBoolean("not_found"))
				.count();
		data = data.stream()
				.filter(item -> !item.getString("map_type").equals("1 - UNC") || (item.getBoolean("unchanged") || item.getBoolean("not_found")))
				.collect(Collectors.toList());
		result.put("value", data);
		result.put("totalError", result.getLong("@odata.count"));
		result.put("totalNotFoundPath", totalNotFoundPath);
		result.put("@odata.count", data.size());
		return result;
	}

	// Returns the check time and the path, separated by '\1'
	private String debugCheckPath(JsonObject item) {
		long time = System.currentTimeMillis();
		String path = item.getString("path");
		logger.info("path: {} start checking...",path);
		boolean exists = new File(path).exists();
		pathExistanceMap.put(path, exists);
		item.put("not_found", !exists);
		time = System.currentTimeMillis() - time;
		logger.info("path: {} exists: {} check time: {} msec",path,exists,time);
		return String.format("%s%s%s",time,'\1',path);
	}
	@Override
	public List<NonUncStorage> getAllNonUncStorages(long siteId) {
		List<NonUncStorage> result = new ArrayList<>();
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sqlCmd = String.format("SELECT * FROM NON_UNC_STORAGE_MAPPING WHERE site_id = %s ORDER BY name",
					siteId);
			s.executeQuery(sqlCmd);
			try (ResultSet rs = s.getResultSet()) {
				while (rs.next()) {
					result.add(new NonUncStorage(rs));
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public JsonObject getNonUncMappingView(long siteId, String filters, String orderBy, boolean DEBUG_NON_UNC_MAPPING) throws UnsupportedEncodingException {
		JsonObject result = new JsonObject();
		List<JsonObject> data = new ArrayList<>();
		if (DEBUG_NON_UNC_MAPPING) {
			try (SqlExecutor executor = new SqlExecutor()) {
				if (executor.connect("db-server.example", "DISFormation.01", "", "sa", "<password>", 1433L, false)) {
					List<Map<String, Object>> res = executor.executeSqlFromResources("LoadNonUncStorages.sql", true);
					res.forEach((item) -> data.add(new JsonObject(item)));
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new UnsupportedEncodingException(e.getMessage());
			}
			result.put("value", data);
			result.put("@odata.count", data.size());
			return result;
		} else {
			return getView(String.format("SELECT * FROM (SELECT id, name as storage_unit_name, '' as template_path, '' as new_path, " +
							"old_content, new_content as content, old_media_container, new_media_container as media_container, " +
							"is_mapped FROM NON_UNC_STORAGE_MAPPING WHERE site_id=%d) ",
					siteId), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "storage_unit_name"));
		}
	}

	@Override
	public List<TransferSession> getAllTransferSessions(long siteId) {
		List<TransferSession> result = new ArrayList<>();
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sqlCmd = String.format("SELECT * FROM TRANSFER_SESSIONS_MAPPING WHERE site_id = %s ORDER BY type, name",
					siteId);
			s.executeQuery(sqlCmd);
			try (ResultSet rs = s.getResultSet()) {
				while (rs.next()) {
					result.add(new TransferSession(rs));
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public JsonObject getTransferSessionsMappingView(long siteId, String filters, String orderBy, boolean DEBUG_NON_UNC_MAPPING) throws UnsupportedEncodingException {
		JsonObject result = new JsonObject();
		List<JsonObject> data = new ArrayList<>();
		if (DEBUG_NON_UNC_MAPPING) {
			try (SqlExecutor executor = new SqlExecutor()) {
				if (executor.connect("db-server.example", "DISFormation.01", "", "sa", "<password>", 1433L, false)) {
					List<Map<String, Object>> res = executor.executeSqlFromResources("LoadTransferSessions.sql", true);
					res.forEach((item) -> data.add(new JsonObject(item)));
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new UnsupportedEncodingException(e.getMessage());
			}
			result.put("value", data);
			result.put("@odata.count", data.size());
			return result;
		} else {
			return getView(String.format("SELECT * FROM (SELECT id, type, name as session_name, '' as template_path, '' as new_path, " +
							"old_params, new_params as params, is_mapped FROM TRANSFER_SESSIONS_MAPPING WHERE site_id=%d) ",
					siteId), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "session_name")
			);
		}
	}

	@Override
	public List<OtherMappingSrc> getAllOtherMappingSrcs(long siteId) {
		List<OtherMappingSrc> result = new ArrayList<>();
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sqlCmd = String.format("SELECT * FROM OTHER_MAPPING WHERE site_id = %s ORDER BY path_type, identifier",
					siteId);
			s.executeQuery(sqlCmd);
			try (ResultSet rs = s.getResultSet()) {
				while (rs.next()) {
					result.add(new OtherMappingSrc(rs));
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public JsonObject getOtherMappingView(long siteId, String filters, String orderBy, boolean DEBUG_OTHER_MAPPING) throws UnsupportedEncodingException {
		JsonObject result = new JsonObject();
		List<JsonObject> data = new ArrayList<JsonObject>();
		if(DEBUG_OTHER_MAPPING) {
			try (SqlExecutor executor = new SqlExecutor()) {
				if (executor.connect("db-server.example", "DISFormation.01", "", "sa", "<password>", 1433L, false)) {
					List<Map<String, Object>> res = executor.executeSqlFromResources("LoadOtherMappingSrc.sql", true);
					res.forEach((item) -> data.add(new JsonObject(item)));
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new UnsupportedEncodingException(e.getMessage());
			}
			result.put("value", data);
			result.put("@odata.count", data.size());
			return result;
		} else
		return getView(String.format("SELECT * FROM (SELECT * FROM OTHER_MAPPING WHERE site_id=%d ORDER BY path_type, identifier)",
					siteId), filters, orderBy);
	}

	@Override
	public JsonObject getAliasesMappingInfo(long siteId) throws SQLException {
		JsonObject result = new JsonObject();
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sql = String.format("SELECT (SELECT COUNT(*) FROM ALIAS AS a WHERE a.site_id = %s) AS total, " +
									 "(SELECT COUNT(*) FROM ALIAS_TO_HOST_MAPPING AS ah WHERE ah.site_id = %s) AS mapped",
					siteId, siteId);
			s.execute(sql);
			try (ResultSet rs = s.getResultSet()) {
				if (rs.next()) {
					long total = rs.getLong("TOTAL");
					long mapped = rs.getLong("MAPPED");
					result.put("total", total);
					result.put("mapped", mapped);
					result.put("unmapped", total - mapped);
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new SQLException(e);
		}
		return result;
	}

	@Override
	public JsonObject getHostsMappingInfo(long siteId) throws SQLException {
		JsonObject result = new JsonObject();
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sql = String.format("SELECT (SELECT COUNT(*) FROM HOST_ON_SITE AS h WHERE h.site_id = %s) AS total, " +
									 "(SELECT COUNT(DISTINCT ah.host_id) FROM ALIAS_TO_HOST_MAPPING AS ah WHERE ah.site_id = %s) AS mapped",
									siteId, siteId);
			s.execute(sql);
			try (ResultSet rs = s.getResultSet()) {
				if (rs.next()) {
					long total = rs.getLong("TOTAL");
					long mapped = rs.getLong("MAPPED");
					result.put("total", total);
					result.put("mapped", mapped);
					result.put("unmapped", total - mapped);
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new SQLException(e);
		}
		return result;
	}

	@Override
	public VersionInfo getWizardVersionForInstallation(long siteId) {
		try (Connection conn = dbPool.getConnection()) {
			try (Statement s = conn.createStatement()) {
				String sql = String.format("SELECT ID, VERSION, HOTFIX, REVISION FROM VERSIONINFO " +
								"WHERE ID = (SELECT WIZARD_INSTALL_VERSION_ID FROM SITE WHERE ID = %s)",
						siteId);
				s.execute(sql);
				try (ResultSet rs = s.getResultSet()) {
					if (rs.next()) {
						String version = rs.getString("VERSION");
						String hotfix = rs.getString("HOTFIX");
						String revision = rs.getString("REVISION");
						VersionInfo vi = new VersionInfo(version, hotfix, revision);
						vi.setId(rs.getLong("ID"));
						return vi;
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public boolean getWizardUnpackJava(long siteId) {
		try (Connection conn = dbPool.getConnection()) {
			try (Statement s = conn.createStatement()) {
				String sql = String.format("SELECT WIZARD_UNPACK_JAVA FROM SITE WHERE ID = %s", siteId);
				s.execute(sql);
				try (ResultSet rs = s.getResultSet()) {
					if (rs.next()) {
						return rs.getBoolean("WIZARD_UNPACK_JAVA");
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return true;
	}

	@Override
	public boolean getWizardIsActivate(long siteId) {
		try (Connection conn = dbPool.getConnection()) {
			try (Statement s = conn.createStatement()) {
				String sql = String.format("SELECT WIZARD_IS_ACTIVATE FROM SITE WHERE ID = %s", siteId);
				s.execute(sql);
				try (ResultSet rs = s.getResultSet()) {
					if (rs.next()) {
						return rs.getBoolean("WIZARD_IS_ACTIVATE");
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean getIsStartCyvivioSiteOnDeployment(long siteId) {
		try (Connection conn = dbPool.getConnection()) {
			try (Statement s = conn.createStatement()) {
				String sql = String.format("SELECT START_CYVIVIO_SITE_ON_DEPLOYMENT FROM SITE WHERE ID = %s", siteId);
				s.execute(sql);
				try (ResultSet rs = s.getResultSet()) {
					if (rs.next()) {
						return rs.getBoolean("START_CYVIVIO_SITE_ON_DEPLOYMENT");
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void saveWizardSiteAdditionalOptions(long siteId,
												long install_version_id,
												boolean activate,
												boolean start_cyvivio_site_on_deployment,
												boolean unpack_java,
												boolean convert_collation,
												String target_db_collation,
												String connection_mode,
												long db_cleanup_flags) {
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {

			String sql = String.format("UPDATE SITE SET WIZARD_INSTALL_VERSION_ID = %s, " +
											"WIZARD_IS_ACTIVATE = %s, " +
											"START_CYVIVIO_SITE_ON_DEPLOYMENT = %s, " +
											"WIZARD_UNPACK_JAVA = %s, " +
											"CONVERT_COLLATION = %s, " +
											"TARGET_DB_COLLATION = %s, " +
											"CONNECTION_MODE = '%s', " +
											"CLEAN_SITE_DB_FLAGS = %s " +
											"WHERE ID = %s " +
											"AND (CREATE_FROM_TEMPLATE AND STATUS = 'MAPPED' OR NOT CREATE_FROM_TEMPLATE AND STATUS = 'FROM_SCRATCH_VALIDATED')",
									install_version_id,
									activate,
									start_cyvivio_site_on_deployment,
									unpack_java,
									convert_collation,
									SqlGenerator.quotedStringOrNull(target_db_collation),
									connection_mode == null ? null : connection_mode.replace("'", "''"),
									db_cleanup_flags,
									siteId);
			s.execute(sql);
			logger.info("saveWizardSiteAdditionalOptions updated row: {},  sql:[{}]",s.getUpdateCount(),sql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);

		}
	}

	@Override
	public String getConnectionString() {
		return h2ConnectionString;
	}

	@Override
	public void saveDsnName(long siteId, String dsnName) {
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sql = String.format("UPDATE SITE SET HOSTS_DSN_NAME = '%s' WHERE ID = %s",
					dsnName == null ? null : dsnName.replace("'", "''"),
					siteId);
			s.execute(sql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void saveDisWizardTempDbName(long siteId, String tempDbName) {
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sql = String.format("UPDATE SITE SET DIS_WIZARD_TEMP_DB_NAME = '%s' WHERE ID = %s",
					tempDbName == null ? null : tempDbName.replace("'", "''"),
					siteId);
			s.execute(sql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void cleanDisWizardTempDbName(long siteId) {
		try (Connection conn = dbPool.getConnection(); Statement s = conn.createStatement()) {
			String sql = String.format("UPDATE SITE SET DIS_WIZARD_TEMP_DB_NAME = '' WHERE ID = %s",
					siteId);
			s.execute(sql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}

}
