package com.cyvivio.server.db;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.db.sqlgenerators.SqlGeneratorsFactory;
import com.cyvivio.server.db.sqlgenerators.TagSqlGenerator;
import com.cyvivio.utilities.ThrowingFunction;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.exception.MigrationFailedException;
import liquibase.resource.FileSystemResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2XaDatabaseManager implements DatabaseManager{

    private static final Logger logger = LoggerFactory.getLogger(H2XaDatabaseManager.class);

    private static final String DIS_DB_CHANGELOG_XML = "dis.db.changelog.xml";
    private static final long DB_LOCK_POLL_PERIOD_MSEC = 15_000;
    private static final int FILE_OPERATION_PARALLELISM = 50;
    private static final String H2_USER = "sa";
    private static final String H2_PASSWRD = "sa";
    private static final String NOT_FOUND = "not_found";
    private static final String CREATE_TEMPORARY_TABLES = "CREATE_TEMPORARY_TABLE";
    private static final String SELECT = "SELECT";
    private static final String DROP_TEMPORARY_TABLES = "DROP_TEMPORARY_TABLES";

    /**
     * Lazy holder of the Singleton instance
     */
    private static class InstanceHolder{
        /**
         * Created on the first getInstance call. That call runs the blocking database
         * initialization.
         */
        static H2XaDatabaseManager instance = new H2XaDatabaseManager();
    }

    private final String h2ConnectionString;
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final AtomikosDataSourceBean dbPool;
    private final long getChekHostDeatilsIntervalMsec;
    private Map<String, ThrowingFunction<ResultSet, DisEntity, SQLException>> entityConstructors;
    private Map<String, GetColumnData<Object>> column2JavaObjectMap;
    private ExecutorService fileOperationExecutor = Executors.newFixedThreadPool(FILE_OPERATION_PARALLELISM);
    private ConcurrentHashMap<String, Boolean> pathExistanceMap = new ConcurrentHashMap<>();

    /**
     * Reads one column of the current row by its index.
     */
    @FunctionalInterface
    interface GetColumnData<V>
    {
        V apply(ResultSet rs, int col) throws SQLException;
    }

    /**
     * Private construct for Singleton
     */
    private H2XaDatabaseManager(){
        DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
        h2ConnectionString = configuration.getH2DbConnectionString();
        // Uses long multiplication so a large seconds value cannot overflow int; for example, 30
        // seconds gives 30000 ms.
        getChekHostDeatilsIntervalMsec = configuration.getChekHostDeatilsIntervalSec() * 1000L;
        this.dbPool = createH2DisDatabaseXaConnectionsPool();

        // Blocks until initDb succeeds, retrying every 15 seconds. So the first getInstance call
        // can wait for as long as the database stays unavailable.
        while (!initDb()) {
            try {
                Thread.sleep(DB_LOCK_POLL_PERIOD_MSEC);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        this.createEntityConstructors();
        this.column2JavaObject();
    }

    public static DatabaseManager getInstance() {
        return InstanceHolder.instance;
    }

    private AtomikosDataSourceBean createH2DisDatabaseXaConnectionsPool(){
        AtomikosDataSourceBean databaseXaPool = new AtomikosDataSourceBean();
        // Connections come from H2's XA data source, so they can be enlisted in Atomikos
        // transactions. The resource name must be unique within the transaction manager.
        databaseXaPool.setXaDataSourceClassName("org.h2.jdbcx.JdbcDataSource");

        Properties properties = new Properties();
        properties.setProperty("url", h2ConnectionString);
        properties.setProperty("user", H2_USER);
        properties.setProperty("password", H2_PASSWRD);

        databaseXaPool.setXaProperties(properties);
        databaseXaPool.setUniqueResourceName("DIS-SRV-DB");

        databaseXaPool.setPoolSize(500);
        databaseXaPool.setBorrowConnectionTimeout(20_000);

        return databaseXaPool;
    }

    /**
     * Clears the Liquibase lock and sets FILENAME on every DATABASECHANGELOG row to the bare
     * changelog file name. Any error is only logged.
     */
    private void resetLockOnDb() {
        try (Connection conn = DriverManager.getConnection(h2ConnectionString, H2_USER, H2_PASSWRD);
             Statement statement = conn.createStatement()) {
            resetDbLocks(statement);
            File settingsFile = Arrays.stream(new File(".").listFiles((file, s) -> DIS_DB_CHANGELOG_XML.equals(s)))
                                      .findFirst().orElseGet(() -> Arrays.stream(new File("..").listFiles((file, s) -> DIS_DB_CHANGELOG_XML.equals(s)))
                                                                         .findFirst().orElse(null));
            statement.execute(String.format("UPDATE DATABASECHANGELOG set FILENAME='%s'", settingsFile.getName()));
        } catch (Exception ex) {
            logger.error("resetLockOnDb failed", ex);
        }
    }

    /**
     * Method init DIS Database
     */
    @Override
    public boolean initDb() {

        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
        }

        try (Connection conn = DriverManager.getConnection(h2ConnectionString, H2_USER, H2_PASSWRD);
             Statement statement = conn.createStatement()) {
            // A lock row left by a process that was killed during a migration would block
            // liquibase.update, so it is cleared first.
            resetDbLocks(statement);
            // The changelog is looked up in the working directory first, then in its parent.
            File settingsFile = Arrays.stream(new File(".").listFiles((file, s) -> DIS_DB_CHANGELOG_XML.equals(s)))
                                      .findFirst().orElseGet(() -> Arrays.stream(new File("..").listFiles((file, s) -> DIS_DB_CHANGELOG_XML.equals(s)))
                                                                         .findFirst().orElse(null));

            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
            Liquibase liquibase = new Liquibase(settingsFile.getAbsolutePath(), new FileSystemResourceAccessor(), database);
            liquibase.update(new Contexts(), new LabelExpression());

            // A successful migration clears markers 0..4, so the next failure restarts the
            // rotation at backup 1.
            String h2BackupFolder = DisServerMXBeanConfiguration.getInstance().getH2BackupFolder();
            for (int i = 0; i < 5; i++) {
                try {
                    Files.deleteIfExists(Paths.get(h2BackupFolder,String.format("%s_dis.restored",i)));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            return true;
        } catch (MigrationFailedException e) {
            logger.error("Database Migration Failed, exiting...", e);
            // On an "already exists" failure the stored changelog file name is rewritten before
            // exiting, so the next start can try the migration again.
            if (e.getMessage().toLowerCase().contains("already exists")) {
                resetLockOnDb();
            }
            System.exit(1);
        } catch (SQLException | LiquibaseException e) {
            handleInitDbException(e);
        }

        return false;
    }

    /**
     * Unlocks the single Liquibase lock row (ID=1). Any SQLException is ignored, for example on a
     * database where the lock table does not exist yet.
     */
    private void resetDbLocks(Statement statement) {
        try {
            statement.execute(String.format("UPDATE %s SET LOCKED=FALSE, LOCKGRANTED=null, LOCKEDBY=null where ID=1;","DATABASECHANGELOGLOCK"));
        } catch (SQLException e) {}
    }

    private void handleInitDbException(Exception e) {
        DisServerMXBeanConfiguration config = DisServerMXBeanConfiguration.getInstance();
        boolean dbFileLocked;

        // tryLock returns null while another process holds the database file. That case is treated
        // as "in use", so the caller keeps polling. A lock obtained here means no one else has the
        // file, so the failure is treated as damage and a restore is run.
        try (RandomAccessFile file = new RandomAccessFile(String.format("%s%s%s.mv.db",config.getH2Folder(), File.separator, config.getH2DbName()), "rw");
             FileChannel channel = file.getChannel();
             FileLock lock = channel.tryLock()) {

            dbFileLocked = lock == null;
            if (dbFileLocked) {
                logger.error(e.getMessage() + " DIS will try to reconnect to database each 15 seconds", e);
            }
        } catch (IOException ex) {
            logger.error(e.getMessage(), e);
            return;
        }

        // Restore only after the database file and its lock have been released
        if (!dbFileLocked) {
            // The process exits after any restore attempt, even a cancelled or failed one, so the
            // next start opens the restored files.
            restoreDisDb();
            System.exit(1);
        }
    }

    private void restoreDisDb() {
        logger.info("DIS Db restoring from backup starting...");
        DisServerMXBeanConfiguration config = DisServerMXBeanConfiguration.getInstance();
        String h2Folder = config.getH2Folder();
        String h2BackupFolder = config.getH2BackupFolder();

        if (h2BackupFolder != null) {
            try {
                // Once backup 5 has been restored its marker stays, because a successful initDb
                // only deletes markers 0..4. Every later restore then stops here.
                if(Files.exists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",5)))) {
                    logger.warn("DIS Db restoring from backup is canceled. Backup list is exceeded");
                    return;
                }

                // Marker files N_dis.restored record which backup was restored last. The first
                // marker found among 1..4 is deleted, and the next backup is used. With no marker,
                // backup 1 is used. For example, if 2_dis.restored exists, it is removed,
                // 3_disbackup.zip is unpacked and 3_dis.restored is created.
                int restoredIdx = 1;
                for (int i = 1; i < 5; i++) {
                    if(Files.deleteIfExists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",i)))) {
                        restoredIdx = i + 1;
                        break;
                    }
                }

                if(restoredIdx == 5 && Files.exists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",5)))) {
                    return;
                }

                // The old database and trace files are removed before unpacking, so that only
                // files from the chosen backup remain in the H2 folder.
                Files.deleteIfExists(Paths.get(h2Folder, String.format("%s.mv.db", config.getH2DbName())));
                Files.deleteIfExists(Paths.get(h2Folder, String.format("%s.trace.db", config.getH2DbName())));
                unzipFile(Paths.get(h2BackupFolder, String.format("%s_disbackup.zip", restoredIdx)).toFile(), h2Folder);

                Path path = Paths.get(h2BackupFolder, String.format("%s_dis.restored",restoredIdx));

                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createFile(path);
                }

                logger.info("DIS Db restoring from backup is completed");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            logger.warn("DIS Db restoring from backup is canceled. Backup folder is not set.");
        }
    }

    private void unzipFile(File src, String dest) throws IOException {
        // 64 KiB read buffer.
        byte[] buffer = new byte[0x10000];
        Path destDir = Paths.get(dest).toAbsolutePath().normalize();

        try (FileInputStream fis = new FileInputStream(src);
             ZipInputStream zis = new ZipInputStream(fis);) {
            ZipEntry ze = zis.getNextEntry();

            while(ze != null){
                // The normalized target must stay under the destination folder, so an entry name
                // with ".." or an absolute path is rejected. Rejecting it stops the whole unpack.
                Path target = destDir.resolve(ze.getName()).normalize();
                if (!target.startsWith(destDir)) {
                    throw new IOException("Zip entry is outside of the target folder: " + ze.getName());
                }
                // Entries are written directly to their target path, and an existing file with the
                // same name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(target.toFile())) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        }
    }

    /**
     * Method is cleanup DIS Database
     */
    @Override
    public void cleanup() {

        // All statements share one try block, so the first failing DELETE skips every table after
        // it. Relationship tables that reference HOST and SITE are cleared before those tables.
        try (Connection conn = this.dbPool.getConnection();
             Statement s = conn.createStatement()) {

            String deleteTemplate = "DELETE FROM %s";
            s.execute(String.format(deleteTemplate, "OPERATION_ON_HOST"));
            s.execute(String.format(deleteTemplate, "VERSION_ON_SITE"));
            s.execute(String.format(deleteTemplate, "HOST_ON_SITE"));
            s.execute(String.format(deleteTemplate, "HOST"));
            s.execute(String.format(deleteTemplate, "VERSIONINFO"));

            s.execute(String.format(deleteTemplate, "SITE"));
            s.execute(String.format(deleteTemplate, "USER"));
            s.execute(String.format(deleteTemplate, "SETTINGS"));
            s.execute(String.format(deleteTemplate, "DOMAINCONTROLLER"));
            s.execute(String.format(deleteTemplate, "USERLOG"));

            s.execute(String.format(deleteTemplate, "TAG"));
            s.execute(String.format(deleteTemplate, "TAG_ON_HOST"));

            s.execute(String.format(deleteTemplate, "SITE_USER"));

            s.execute(String.format(deleteTemplate, "ALIAS"));
            s.execute(String.format(deleteTemplate, "ALIAS_TO_HOST_MAPPING"));

            s.execute(String.format(deleteTemplate, "UNC_STORAGE_MAPPING"));

            s.execute(String.format(deleteTemplate, "VERSION_INSTALL_DELAY"));
            s.execute(String.format(deleteTemplate, "VERSION_ON_HOST"));

            s.execute(String.format(deleteTemplate, "MANUALFIX"));
            s.execute(String.format(deleteTemplate, "MFINSTALLATIONFILE"));

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public long insertTag(Tag tag) throws SQLException {
        // Returns whatever executeSql yields when its flag is true.
        TagSqlGenerator tagGenerator = (TagSqlGenerator)SqlGeneratorsFactory.getInstance().getGenerator(Tag.class);
        String sql = tagGenerator.getInsertSql(tag);

        return executeSql(sql, true);
    }

    @Override
    public void addTagToHost(long siteId, long hostid, long tagid) throws SQLException {
        TagSqlGenerator tagGenerator = (TagSqlGenerator)SqlGeneratorsFactory.getInstance().getGenerator(Tag.class);
        String sql = tagGenerator.getInsertRelationToHostSql(siteId, hostid, tagid);
        executeSql(sql, false);
    }

    @Override
    public List<Long> getSitesIdsList(boolean isAdmin, String user) {

        List<Long> result = new ArrayList<>();
        // Sites in these statuses are left out of the result.
        String eligibleSiteStatuses = "'CREATED','VALIDATING','VALIDATED','VALIDATION_FAILED','GENERATING','FROM_SCRATCH_VALIDATED','GENERATION_FAILED','READY_FOR_MAPPING','MAPPED','DEPLOYING','DEPLOY_FAILED'";

        // Non-admin users see only sites linked to them in SITE_USER. The name is lowercased to
        // match LOWER(USER) and its quotes are doubled because it is placed inside a SQL literal.
        String sites4User = isAdmin?
                String.format("WHERE SITE.STATUS NOT IN (%s)", eligibleSiteStatuses):
                String.format("WHERE SITE.STATUS NOT IN (%s) AND SITE.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')",
                        eligibleSiteStatuses,
                        user.toLowerCase().replace("'", "''"));

        try (Connection conn = this.dbPool.getConnection();
             Statement s = conn.createStatement()) {

            String sql = String.format("SELECT ID, NAME, DIS_USER_ID, CYVIVIO_USER_ID FROM SITE %s", sites4User);

            // On an SQLException the IDs read so far are returned, and the list may be empty.
            s.execute(sql);
            try(ResultSet rs = s.getResultSet()){
                while (rs.next()) {
                    result.add(rs.getLong("ID"));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject getSitesList(boolean isAdmin, String user) {
        JsonObject result = new JsonObject();
        String eligibleSiteStatuses = "'CREATED','VALIDATING','VALIDATED','VALIDATION_FAILED','GENERATING','FROM_SCRATCH_VALIDATED','GENERATION_FAILED','READY_FOR_MAPPING','MAPPED','DEPLOYING','DEPLOY_FAILED'";

        String sites4User = isAdmin?
                String.format("WHERE SITE.STATUS NOT IN (%s)", eligibleSiteStatuses):
                String.format("WHERE SITE.STATUS NOT IN (%s) AND SITE.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')",
                        eligibleSiteStatuses,
                        user.toLowerCase().replace("'", "''"));

        try (Connection conn = this.dbPool.getConnection();
             Statement s = conn.createStatement()) {

            String sql = String.format("SELECT ID, NAME, DIS_USER_ID, CYVIVIO_USER_ID FROM SITE %s", sites4User);

            s.execute(sql);
            List<JsonObject> sites = new ArrayList<>();
            try(ResultSet rs = s.getResultSet()){
                while (rs.next()) {
                    JsonObject site = new JsonObject();
                    site.put("id", rs.getLong("ID"));
                    site.put("name", rs.getString("NAME"));
                    site.put("dis_user_id", rs.getLong("DIS_USER_ID"));
                    site.put("cyvivio_user_id", rs.getLong("CYVIVIO_USER_ID"));
                    sites.add(site);
                }
            }
            // On an SQLException the result has no "dataSites" key.
            result.put("dataSites", sites);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject getSelectedSiteInfo(String siteName) {
        JsonObject result = new JsonObject();
        // Site name is embedded into SQL string literals, so single quotes are doubled
        String quotedSiteName = siteName == null ? null : siteName.replace("'", "''");
        try (Connection conn = this.dbPool.getConnection();
             Statement s = conn.createStatement()) {

            // Every %s receives the same quoted site name, ten in all, and %% yields a literal %
            // (modulo) in the SQL.
            String sql = String.format("SELECT s.STATUS AS SITE_STATUS, s.STATUS_LAST_MODIFIED AS STATUS_LAST_MODIFIED," +
                            "s.CREATE_FROM_TEMPLATE AND s.CLEAN_SITE_DB_FLAGS %% 2 = 0 AS DEPLOY_IN_PROGRESS," +
                            "(SELECT COUNT(*) FROM SITE AS s RIGHT JOIN HOST_ON_SITE AS hos ON s.ID = hos.SITE_ID AND (hos.HOST_ON_SITE_STATUS = 'APPROVED' OR hos.HOST_ON_SITE_STATUS = 'DELETED') WHERE s.NAME = '%s') AS HOSTS_QY," +
                            "vi.VERSION AS SITE_ACTIVE_VERSION," +
                            "vi.HOTFIX AS SITE_ACTIVE_HOTFIX," +
                            "vi.REVISION AS SITE_ACTIVE_REVISION," +
                            "(SELECT COUNT(*) FROM HOST_ON_SITE AS hos INNER JOIN HOST AS h ON hos.HOST_ID = h.id WHERE (h.NETWORK_STATUS = 'NOT_CONNECTED' OR h.NETWORK_STATUS = 'CREATED' AND (hos.HOST_ON_SITE_STATUS = 'APPROVED' OR hos.HOST_ON_SITE_STATUS = 'DELETED')) AND hos.SITE_ID = (SELECT id FROM site WHERE name = '%s')) AS DISCONNECTED_HOSTS_QTY, " +
                            "CASEWHEN((SELECT STATUS FROM SITE WHERE NAME='%s') = 'READY' AND (SELECT COUNT(*) FROM VERSION_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s')) = 0 AND (SELECT COUNT(*) FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s') AND (HOST_ON_SITE_STATUS = 'APPROVED' OR HOST_ON_SITE_STATUS = 'DELETED')) > 0, FALSE, TRUE) AS SCAN_IS_PROHIBITED, " +
                            "CASEWHEN(INSTR(SELECT STATUS FROM SITE WHERE NAME='%s', 'ING') > 0 OR INSTR(SELECT STATUS FROM SITE WHERE NAME='%s', 'IN_WORK') > 0 OR (SELECT COUNT(*) FROM VERSION_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s')) = 0 OR (SELECT COUNT(*) FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME='%s') AND (HOST_ON_SITE_STATUS = 'APPROVED' OR HOST_ON_SITE_STATUS = 'DELETED')) = 0,TRUE, FALSE) AS INVALIDATE_IS_DISABLED " +
                            "FROM SITE AS s LEFT JOIN VERSIONINFO AS vi ON s.ACTIVE_VERSION_ID = vi.ID WHERE s.NAME = '%s' LIMIT 1",
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName,
                    quotedSiteName);

            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                // LIMIT 1 means this body runs at most once. An unknown site name leaves the
                // result empty.
                while (rs.next()) {

                    result.put("deployInProgress", rs.getString("SITE_STATUS"));
                    result.put("siteStatus", rs.getString("SITE_STATUS"));

                    result.put("hostsQty", rs.getLong("HOSTS_QY"));
                    result.put("disconnectedHostsQty", rs.getLong("DISCONNECTED_HOSTS_QTY"));

                    String version = rs.getString("SITE_ACTIVE_VERSION");
                    String hotfix = rs.getString("SITE_ACTIVE_HOTFIX");
                    String revision = rs.getString("SITE_ACTIVE_REVISION");

                    if(version == null && hotfix == null && revision == null)
                        result.put("activeVersion", "-");
                    else
                        result.put("activeVersion", String.format("%s%s%s",
                                version,
                                (hotfix != null && hotfix.length() != 0) ? "."+hotfix : "",
                                "."+revision));

                    result.put("scanIsProhibited", rs.getBoolean("SCAN_IS_PROHIBITED"));
                    result.put("isInvalidateDisable", rs.getBoolean("INVALIDATE_IS_DISABLED"));
                    // A NULL timestamp becomes the string "null".
                    result.put("statusLastModified", String.valueOf(rs.getTimestamp("STATUS_LAST_MODIFIED")));

                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

}
