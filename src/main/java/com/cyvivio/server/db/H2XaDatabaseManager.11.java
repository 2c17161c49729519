package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.GuiConfig;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInRepository;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.db.sqlgenerators.InstallationFileSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.MfInstallationFileSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SettingSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.server.db.sqlgenerators.UserLogSqlGenerator;
import com.cyvivio.utilities.ThrowingFunction;
import com.cyvivio.utilities.logger.OperationIDStorage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final AtomikosDataSourceBean dbPool;

    private Map<String, ThrowingFunction<ResultSet, DisEntity, SQLException>> entityConstructors;

    @FunctionalInterface
    interface GetColumnData<V> {
        V apply(ResultSet resultSet, int columnIndex) throws SQLException;
    }

    private Map<String, GetColumnData<Object>> column2JavaObjectMap;

    private void createEntityConstructors() {
        entityConstructors = new HashMap<>();
        entityConstructors.put("SITE", (ThrowingFunction<ResultSet, DisEntity, SQLException>) Site::new);
        entityConstructors.put("VERSIONINFO", VersionInfo::new);
        entityConstructors.put("MANUALFIX", ManualFix::new);
        entityConstructors.put("MFINSTALLATIONFILE", MfInstallationFile::new);
        entityConstructors.put("VERSIONINREPOSITORY", VersionInRepository::new);
        entityConstructors.put("HOST", Host::new);
        entityConstructors.put("HOST_WITHOUT_SITE", Host::new);
        entityConstructors.put("USER", User::new);
        entityConstructors.put("SETTINGS", Setting::new);
        entityConstructors.put("TAG", Tag::new);
        entityConstructors.put("USERLOG", UserLog::new);
        entityConstructors.put("USERLOGDETAIL", UserLogDetail::new);
        entityConstructors.put("GUICONFIG", GuiConfig::new);
        entityConstructors.put("ALIAS", Alias::new);
        entityConstructors.put("MF", Alias::new);
    }

    private void column2JavaObject() {
        column2JavaObjectMap = new HashMap<>();
        column2JavaObjectMap.put("TINYINT", ResultSet::getByte);
        column2JavaObjectMap.put("SMALLINT", ResultSet::getShort);
        column2JavaObjectMap.put("INTEGER", ResultSet::getInt);
        column2JavaObjectMap.put("BIGINT", ResultSet::getLong);
        column2JavaObjectMap.put("REAL", ResultSet::getFloat);
        column2JavaObjectMap.put("FLOAT", ResultSet::getDouble);
        column2JavaObjectMap.put("DOUBLE", ResultSet::getDouble);
        column2JavaObjectMap.put("DECIMAL", ResultSet::getBigDecimal);
        column2JavaObjectMap.put("NUMERIC", ResultSet::getBigDecimal);
        column2JavaObjectMap.put("BIT", ResultSet::getBoolean);
        column2JavaObjectMap.put("BOOLEAN", ResultSet::getBoolean);
        column2JavaObjectMap.put("CHAR", ResultSet::getString);
        column2JavaObjectMap.put("VARCHAR", ResultSet::getString);
        column2JavaObjectMap.put("VARCHAR_IGNORECASE", ResultSet::getString);
        column2JavaObjectMap.put("LONGVARCHAR", ResultSet::getAsciiStream);
        column2JavaObjectMap.put("BINARY", ResultSet::getBytes);
        column2JavaObjectMap.put("VARBINARY", ResultSet::getBytes);
        column2JavaObjectMap.put("LONGVARBINARY", ResultSet::getBinaryStream);
        column2JavaObjectMap.put("DATE", ResultSet::getDate);
        column2JavaObjectMap.put("TIME", ResultSet::getTime);
        column2JavaObjectMap.put("TIMESTAMP", (r, index) -> {
            Timestamp value = r.getTimestamp(index);
            return value == null ? "" : String.valueOf(value);
        });
        column2JavaObjectMap.put("NULL", ResultSet::getString);
    }

    @Override
    public long insert(DisEntity entity)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(entity.getClass()).getInsertSql(entity);
        return executeSql(sql, true);
    }

    @Override
    public void insertSiteUserRelationship(String siteName) {
        try (
                Connection conn = dbPool.getConnection();
                PreparedStatement s = conn.prepareStatement("INSERT INTO SITE_USER (USER, SITE_NAME) VALUES (?, ?)")) {
            s.setString(1, String.valueOf(OperationIDStorage.getUserId()));
            s.setString(2, String.valueOf(siteName));
            s.execute();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void insertSiteVersionDefaultInstallDelayGroup(long id) {
        try (
                Connection conn = dbPool.getConnection();
                Statement s = conn.createStatement()) {
            String sql = String.format("INSERT INTO VERSION_INSTALL_DELAY (SITE_ID, HOST_GROUP, PREDEFINED) VALUES(%s, 'Default', true)", id);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void update(DisEntity entity)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(entity.getClass()).getUpdateSql(entity);
        executeSql(sql, false);
    }

    @Override
    public void delete(DisEntity entity)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(entity.getClass()).getDeleteSql(entity);
        executeSql(sql, false);
    }

    @Override
    public void setSiteVersionRelation(long siteId, VersionInfo version) throws SQLException {
        VersionStatus.ChangeCommand lon = version.getLastOperationName();
        String sql;
        if (lon == VersionStatus.ChangeCommand.RETRY
                || lon == VersionStatus.ChangeCommand.ABORT_INSTALLATION
                || lon == VersionStatus.ChangeCommand.GEN_CONFIG_INI
                || lon == VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS
                || lon == VersionStatus.ChangeCommand.COPY_CONFIG
                || lon == VersionStatus.ChangeCommand.ACTIVATION_FAILED
                || lon == VersionStatus.ChangeCommand.DEACTIVATION_FAILED
                || lon == VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE
        ) {
            sql = String.format("UPDATE VERSION_ON_SITE SET VERSION_STATUS = '%s', " +
                            "LAST_OPERATION_NAME = '%s', LAST_OPERATION_ID = '%s' WHERE SITE_ID = %s AND VERSION_ID = %s",
                    version.getStatus(),
                    lon == VersionStatus.ChangeCommand.ACTIVATION_FAILED
                            || lon == VersionStatus.ChangeCommand.DEACTIVATION_FAILED ? VersionStatus.ChangeCommand.RETRY : lon,
                    OperationIDStorage.getId(),
                    siteId,
                    version.getId());
        } else {
            sql = String.format("MERGE INTO VERSION_ON_SITE (SITE_ID, VERSION_ID, INITIAL_OPERATION_NAME, VERSION_STATUS, LAST_OPERATION_NAME, LAST_OPERATION_ID) " +
                            "VALUES (%s, %s, '%s', '%s', '%s', '%s')",
                    siteId, version.getId(), lon, version.getStatus().toString(), lon, OperationIDStorage.getId());
        }
        executeSql(sql, false);
    }

    @Override
    public void setActiveVersionOnSite(String operationId, long siteId, String version, String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection()) {
            String versionSql = "UPDATE VERSION_ON_SITE SET VERSION_STATUS = CASEWHEN(EXISTS (SELECT OPERATION_ID FROM OPERATION_ON_HOST " +
                    "WHERE OPERATION_ID = ? AND VERSION = ? AND HOTFIX= ? AND REVISION = ? AND VERSION_STATUS = 'ACTIVE') " +
                    "AND NOT EXISTS (SELECT OPERATION_ID FROM OPERATION_ON_HOST " +
                    "WHERE OPERATION_ID = ? AND VERSION = ? AND HOTFIX= ? AND REVISION = ? AND VERSION_STATUS <> 'ACTIVE'), " +
                    "CASEWHEN((SELECT COUNT(*) FROM OPERATION_ON_HOST " +
                    "WHERE OPERATION_ID = ? AND VERSION = ? AND HOTFIX= ? AND REVISION = ? AND IS_FAILED IS TRUE) > 0, " +
                    "'FAILED', 'ACTIVE'), " +
                    "CASEWHEN((SELECT COUNT(*) FROM OPERATION_ON_HOST " +
                    "WHERE OPERATION_ID = ? AND VERSION = ? AND HOTFIX= ? AND REVISION = ? AND IS_FAILED IS TRUE) > 0," +
                    "'FAILED', 'INSTALLED')" +
                    ") " +
                    "WHERE SITE_ID = ? AND LAST_OPERATION_ID = ?";
            try (PreparedStatement s = conn.prepareStatement(versionSql)) {
                int index = 1;
                for (int i = 0; i < 4; i++) {
                    s.setString(index++, operationId);
                    s.setString(index++, version);
                    s.setString(index++, hotfix);
                    s.setString(index++, revision);
                }
                s.setLong(index++, siteId);
                s.setString(index, operationId);
                s.execute();
            }
            try (PreparedStatement s = conn.prepareStatement("UPDATE SITE SET ACTIVE_VERSION_ID = (SELECT MAX(VERSION_ID) FROM VERSION_ON_SITE " +
                    "WHERE SITE_ID = ? AND VERSION_STATUS = 'ACTIVE')")) {
                s.setLong(1, siteId);
                s.execute();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public int getActiveVersionsQty(String operationId) {
        try (Connection conn = dbPool.getConnection()) {
            try (PreparedStatement s = conn.prepareStatement("SELECT COUNT(DISTINCT REVISION) FROM OPERATION_ON_HOST WHERE OPERATION_ID LIKE ? AND VERSION_STATUS = 'ACTIVE'")) {
                s.setString(1, operationId + "%");
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public void removeSiteVersionRelation(long siteId, VersionInfo versionInfo) {
        try (
                Connection conn = dbPool.getConnection();
                Statement s = conn.createStatement()) {
                int inProgressHostQty = -1;
                try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE OPERATION_ID = ?" +
                        " AND SITE = (SELECT NAME FROM SITE WHERE ID = ?) AND VERSION = ? AND HOTFIX = ? AND REVISION = ? AND VERSION_STATUS <> ?")) {
                    ps.setString(1, String.valueOf(OperationIDStorage.getId()));
                    ps.setLong(2, siteId);
                    ps.setString(3, String.valueOf(versionInfo.getVersion()));
                    ps.setString(4, String.valueOf(versionInfo.getHotfix()));
                    ps.setString(5, String.valueOf(versionInfo.getRevision()));
                    ps.setString(6, String.valueOf(versionInfo.getStatus()));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            inProgressHostQty = rs.getInt(1);
                        }
                    }
                }

                if (inProgressHostQty == 0) {
                    String sql = String.format("DELETE FROM VERSION_ON_SITE WHERE SITE_ID = %s AND VERSION_ID = %s", siteId, versionInfo.getId());
                    s.execute(sql);

                    // correct relation for consistency report
                    sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s AND VERSION_ID = %s", siteId, versionInfo.getId());
                    s.execute(sql);

                    sql = String.format("UPDATE SITE SET ACTIVE_VERSION_ID = (CASE WHEN SELECT COUNT(*) FROM VERSION_ON_SITE WHERE SITE_ID = %s = 0 THEN NULL END) WHERE ID = %s AND ACTIVE_VERSION_ID = %s", siteId, siteId, versionInfo.getId());
                    s.execute(sql);
                }
            } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void createHostTagRelation(long siteId, long hostId, Tag tag)
            throws SQLException {
        String sql = String.format("INSERT INTO TAG_ON_HOST (SITE_ID, HOST_ID, TAG_ID) VALUES (%s, %s, %s)",
                siteId, hostId, tag.getId());

        executeSql(sql, false);
    }

    @Override
    public void removeHostTagRelation(long siteId, long hostId, long tagId)
            throws SQLException {
        String sql;
        if (tagId == 0L) {
            sql = String.format("DELETE FROM TAG_ON_HOST WHERE site_id = %s AND host_id = %s", siteId, hostId);
        } else {
            sql = String.format("DELETE FROM TAG_ON_HOST WHERE site_id = %s AND host_id = %s AND tag_id = %s", siteId, hostId, tagId);
        }

        executeSql(sql, false);
    }

    @Override
    public void updateHostStatus(Host host)
            throws SQLException {
        String sql = String.format("UPDATE HOST SET NETWORK_STATUS = '%s', NETWORK_STATUS_LAST_MODIFIED = '%s' WHERE ID = %s",
                host.getStatus().toString(), dateFormatter.format(new Date()), host.getId());
        executeSql(sql, false);
    }

    @Override
    public Setting findSettingByName(String name) {
        String sql = ((SettingSqlGenerator) SqlGeneratorsFactory.getInstance().getGenerator(Setting.class)).getByNameSql(name);
        return getResultSetBySql(sql, Setting.class).stream().findFirst().orElse(null);
    }

    @Override
    public long insertDomainController(DomainController domainController)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(DomainController.class).getInsertSql(domainController);
        return executeSql(sql, true);
    }

    @Override
    public void updateDomainController(DomainController domainController)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(DomainController.class).getUpdateSql(domainController);
        executeSql(sql, false);
    }

    @Override
    public void deleteDomainController(DomainController domainController)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(DomainController.class).getDeleteSql(domainController);
        executeSql(sql, false);
    }

    @Override
    public DomainController getDomainController(long id)
            throws DisEntityNotFoundException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(DomainController.class).getByIdSql(new DomainController(id, null, null, null));
        return getResultSetBySql(sql, DomainController.class).stream().findFirst()
                .orElseThrow(() -> new DisEntityNotFoundException("DomainController not found by id: " + id));
    }

    @Override
    public long insertInstallationFile(InstallationFile installationFile)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(InstallationFile.class).getInsertSql(installationFile);
        return executeSql(sql, true);
    }

    @Override
    public void saveInstallationFile(InstallationFile installationFile)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(InstallationFile.class).getUpdateSql(installationFile);
        executeSql(sql, false);
    }

    @Override
    public void deleteInstallationFile(InstallationFile installationFile)
            throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(InstallationFile.class).getDeleteSql(installationFile);
        executeSql(sql, false);
    }

    @Override
    public InstallationFile getInstallationFileByPath(String file)
            throws DisEntityNotFoundException {
        String sql = ((InstallationFileSqlGenerator) SqlGeneratorsFactory.getInstance().getGenerator(InstallationFile.class)).getByPath(file);
        return getResultSetBySql(sql, InstallationFile.class).stream().findFirst()
                .orElseThrow(() -> new DisEntityNotFoundException("InstallationFileByPath: " + file));
    }

    @Override
    public List<InstallationFile> getAllInstallationFile() {
        String sql = ((InstallationFileSqlGenerator)SqlGeneratorsFactory.getInstance().getGenerator(InstallationFile.class)).getAll();
        return getResultSetBySql(sql, InstallationFile.class);
    }

    @Override
    public long insertMfInstallationFile(MfInstallationFile installationFile)
        throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(MfInstallationFile.class).getInsertSql(installationFile);
        return executeSql(sql, true);
    }

    @Override
    public void saveMfInstallationFile(MfInstallationFile installationFile)
        throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(MfInstallationFile.class).getUpdateSql(installationFile);
        executeSql(sql, false);
    }

    @Override
    public void deleteMfInstallationFile(MfInstallationFile installationFile)
        throws SQLException {
        String sql = SqlGeneratorsFactory.getInstance().getGenerator(MfInstallationFile.class).getDeleteSql(installationFile);
        executeSql(sql, false);
    }

    @Override
    public MfInstallationFile getMfInstallationFileByPath(String file)
        throws DisEntityNotFoundException {
        String sql = ((MfInstallationFileSqlGenerator) SqlGeneratorsFactory.getInstance().getGenerator(MfInstallationFile.class)).getByPath(file);
        return getResultSetBySql(sql, MfInstallationFile.class).stream().findFirst()
            .orElseThrow(() -> new DisEntityNotFoundException("MfInstallationFile: " + file));
    }

    @Override
    public List<MfInstallationFile> getAllMfInstallationFile() {
        String sql = ((MfInstallationFileSqlGenerator)SqlGeneratorsFactory.getInstance().getGenerator(MfInstallationFile.class)).getAll();
        return getResultSetBySql(sql, MfInstallationFile.class);
    }

    @Override
    public List<UserLog> getAllUserLog() {
        String sql = ((UserLogSqlGenerator)SqlGeneratorsFactory.getInstance().getGenerator(UserLog.class)).getAll();
        return getResultSetBySql(sql, UserLog.class);
    }

}
