package com.cyvivio.server.db;

import com.atomikos.datasource.xa.XID;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.recovery.PendingTransactionRecord;
import com.atomikos.recovery.TxState;
import com.cyvivio.core.XATransactionManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.exception.MigrationFailedException;
import liquibase.resource.FileSystemResourceAccessor;

import org.apache.commons.lang3.time.FastDateFormat;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.TransferSession;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.server.db.sqlgenerators.NonUncStorageSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.OtherMappingSrcSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.TransferSessionSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.UncStorageSqlGenerator;
import io.vertx.core.json.JsonArray;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.stream.Collectors;
import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.db.sqlgenerators.SqlGenerator;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.protocol.DeleteVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.utilities.logger.OperationIDStorage;
import javax.jms.JMSException;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Host;
import java.text.ParseException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.GuiConfig;
import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInRepository;
import com.cyvivio.server.db.sqlgenerators.InstallationFileSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.MfInstallationFileSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SettingSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.UserLogSqlGenerator;
import java.sql.Timestamp;
import com.cyvivio.datamodel.HostChild;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.server.db.sqlgenerators.DomainControllerSqlGenerator;
import com.cyvivio.server.db.sqlgenerators.SiteSqlGenerators;
import com.cyvivio.datamodel.HostDetails;
import com.cyvivio.datamodel.DelayGroup;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSetMetaData;
import java.util.Collection;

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
    // A view's filter, outside its string literals: column names, comparisons, AND, OR, NOT, LIKE, IS NULL, numbers and
    // brackets; of the functions LOWER alone, and no word that starts a query
    private static final Pattern SQL_FILTER = Pattern.compile("(?i)(?:\\s++|'[^']*+(?:''[^']*+)*+'|-?\\d++(?:\\.\\d++)?+|[=<>!]++|[(),]"
            + "|(?:LOWER|AND|OR|NOT|IN)\\s*+\\(|(?!(?:SELECT|VALUES|TABLE|WITH)\\b)[a-z_][\\w.]*+(?!\\s*+\\())*+");
    // A view's order: columns or LOWER(column), each ASC or DESC
    private static final String SQL_ORDER_BY_ITEM = "(?:LOWER\\([a-z_][\\w.]*+\\)|[a-z_][\\w.]*+)(?:\\s++(?:ASC|DESC))?+";
    private static final Pattern SQL_ORDER_BY = Pattern.compile(String.format("(?i)\\s*+%1$s(?:\\s*+,\\s*+%1$s)*+\\s*+", SQL_ORDER_BY_ITEM));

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
    private FastDateFormat dateFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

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
        this.dbPool = createH2DisDatabaseXaConnectionsPool(h2ConnectionString);

        // Blocks until initDb succeeds, retrying every 15 seconds. So the first getInstance call
        // can wait for as long as the database stays unavailable.
        while (!initDb()) {
            try {
                Thread.sleep(DB_LOCK_POLL_PERIOD_MSEC);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        endTransactionsInDoubt();

        this.createEntityConstructors();
        this.column2JavaObject();
    }

    public static DatabaseManager getInstance() {
        return InstanceHolder.instance;
    }

    // static, with a transient ThreadLocal: Atomikos serializes the bean when it initialises it
    private static AtomikosDataSourceBean createH2DisDatabaseXaConnectionsPool(String h2ConnectionString){
        AtomikosDataSourceBean databaseXaPool = new AtomikosDataSourceBean() {
            // The connection a thread holds open. H2's XA connection holds one branch until it
            // is committed, and Atomikos joins a transaction's ended branch from whichever pooled
            // connection it hands out next, so a nested call (e.g. Site.readAll loading each site)
            // that took a second connection made a later statement fail with "resume ... raised
            // -3" and left the first connection's branch open. A nested call shares the open one.
            private final transient ThreadLocal<Connection> open = new ThreadLocal<>();

            @Override
            public Connection getConnection() throws SQLException {
                Connection outer = open.get();
                Connection conn = outer != null ? outer : super.getConnection();
                if (outer == null) {
                    open.set(conn);
                }
                return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("close")) {
                                if (outer == null && open.get() == conn) {
                                    open.remove();
                                    conn.close();
                                }
                                return null;
                            }
                            try {
                                return method.invoke(conn, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
            }
        };
        // Connections come from H2's XA data source, so they can be enlisted in Atomikos
        // transactions. The resource name must be unique within the transaction manager.
        databaseXaPool.setXaDataSourceClassName("org.h2.jdbcx.JdbcDataSource");

        Properties properties = new Properties();
        // closed by the server's stop (close) after the broker's listeners, not by H2's own shutdown hook beside it
        properties.setProperty("url", h2ConnectionString + ";DB_CLOSE_ON_EXIT=FALSE");
        properties.setProperty("user", H2_USER);
        properties.setProperty("password", H2_PASSWRD);

        databaseXaPool.setXaProperties(properties);
        databaseXaPool.setUniqueResourceName("DIS-SRV-DB");

        databaseXaPool.setPoolSize(500);
        databaseXaPool.setBorrowConnectionTimeout(20_000);

        return databaseXaPool;
    }

    /**
     * Ends the XA branches that a process left prepared in the DIS database when it ended between their prepare and
     * their commit (kill -9, a power cut). Their row locks outlast restarts, and Atomikos' recovery presumes the abort
     * of such a branch only max_timeout (5 min) after it first sees it, so the start's reset of the hosts would time
     * out. No transaction of this process has begun yet: as that recovery would, a branch that the transaction log
     * holds as committing is committed, any other rolled back.
     */
    private void endTransactionsInDoubt() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(h2ConnectionString);
        try {
            XATransactionManager.getInstance().getUtx().init();
            Collection<String> committing = PendingTransactionRecord.extractCoordinatorIds(Configuration.getRecoveryLog()
                    .getExpiredPendingCommittingTransactionRecordsAt(Long.MAX_VALUE), TxState.COMMITTING, TxState.IN_DOUBT);
            XAConnection connection = dataSource.getXAConnection(H2_USER, H2_PASSWRD);
            try {
                XAResource resource = connection.getXAResource();
                for (Xid xid : resource.recover(XAResource.TMSTARTRSCAN)) {
                    XID branch = new XID(xid);
                    boolean commit = committing.contains(branch.getGlobalTransactionIdAsString());
                    logger.warn("Transaction {} left in doubt by an earlier run is {}", branch, commit ? "committed" : "rolled back");
                    // H2 rolls back a branch by its name only right after a recover
                    resource.recover(XAResource.TMSTARTRSCAN);
                    if (commit) {
                        resource.commit(xid, false);
                    } else {
                        resource.rollback(xid);
                    }
                }
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            logger.error("endTransactionsInDoubt failed", e);
        }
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
            for (int i = 0; i < DisServerMXBeanConfiguration.MAX_DIS_BAKUPS; i++) {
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
                if(Files.exists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",DisServerMXBeanConfiguration.MAX_DIS_BAKUPS)))) {
                    logger.warn("DIS Db restoring from backup is canceled. Backup list is exceeded");
                    return;
                }

                // Marker files N_dis.restored record which backup was restored last. The first
                // marker found among 1..4 is deleted, and the next backup is used. With no marker,
                // backup 1 is used. For example, if 2_dis.restored exists, it is removed,
                // 3_disbackup.zip is unpacked and 3_dis.restored is created.
                int restoredIdx = 1;
                for (int i = 1; i < DisServerMXBeanConfiguration.MAX_DIS_BAKUPS; i++) {
                    if(Files.deleteIfExists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",i)))) {
                        restoredIdx = i + 1;
                        break;
                    }
                }

                if(restoredIdx == DisServerMXBeanConfiguration.MAX_DIS_BAKUPS && Files.exists(Paths.get(h2BackupFolder, String.format("%s_dis.restored",DisServerMXBeanConfiguration.MAX_DIS_BAKUPS)))) {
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

                    result.put("deployInProgress", rs.getBoolean("DEPLOY_IN_PROGRESS"));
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
        String sql = String.format("SELECT u.id, u.name, u.content, u0.new_path AS path, u.storage_type FROM UNC_STORAGE_RAW u INNER JOIN UNC_STORAGE_MAPPING u0 ON LOWER(u.path) = LOWER(u0.old_path) WHERE u.site_id = %s AND u0.site_id = %s AND CAST(u0.old_path AS VARCHAR) != CAST(u0.new_path AS VARCHAR) AND NOT u0.ignore", siteId, siteId);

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
				String[] maxTime = pathCheckers.stream().map(CompletableFuture::join).max(Comparator.<String>comparingLong(i1->Long.parseLong(i1.split("\1")[0])))
						.orElse("0\1 ").split("\1");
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


    /**
     * Returns view for UserLog table according to specified filters
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param version: version of dis
     * @param hotfix: hotfix of dis
     * @param revision: revision of dis
     * @param site: site
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getAuditView(int offset, int rowsOnPage, String filters, String orderBy, String version, String hotfix, String revision, String site) throws UnsupportedEncodingException {

        if(version == null && revision == null ) {
//            we need any selection parameters to show version specific audit events
            JsonObject result = new JsonObject();
            result.put("value", new JsonArray());
            result.put("@odata.count", 0);
            return result;
        }

        // single quotes are doubled so the values stay inside their SQL literals
        String versionFilter = String.format("%s%s%s%sis_start IS TRUE",
                version!= null && !version.isEmpty() ? String.format("version='%s' AND ", version.replace("'", "''")) : "", hotfix!= null && !hotfix.isEmpty() ? String.format("hotfix='%s' AND ", hotfix.replace("'", "''")) : "",
                revision!= null && !revision.isEmpty() ? String.format("revision='%s' AND ", revision.replace("'", "''")) : "", site!= null && !site.isEmpty() ? String.format("(target_site='%s' OR target_site = 'DIS Core') AND ", site.replace("'", "''")) : "");

        JsonObject result = getView(String.format("SELECT * FROM (SELECT operation_id, server_logdatetime, user_name, source_ip, message FROM USERLOG WHERE %s)", versionFilter), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "server_logdatetime DESC"), offset, rowsOnPage);
        JsonArray value = result.getJsonArray("value");
        String message;
        if(value!= null) {
            for (Object raw : value) {
                JsonObject jsonObject = (JsonObject) raw;
                message = jsonObject.getString("message");
                if(message.startsWith("["))
                    message = message.substring(1);
                if(message.endsWith("]..."))
                    message = message.substring(0, message.length()-4);
                jsonObject.put("message", message);
            }
        }
        return result;
    }

    /**
     * Returns view for Repository web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getRepositoryView(String filters, String orderBy) throws UnsupportedEncodingException {
        JsonObject result = getView("SELECT id, version_id, version, file, mf, NULL AS mf_cnt, NULL AS last_mf FROM (SELECT RIGHT(i.\"PATH\", LENGTH(i.\"PATH\") - LOCATE('\\', i.\"PATH\", -1)) AS file, i.id, i.version_id, CASE WHEN v.hotfix IS NULL OR v.hotfix = '' THEN CONCAT(v.version, '.', v.revision) ELSE concat(v.version, '.', v.hotfix, '.', v.revision) END AS version, m_f.mf FROM INSTALLATIONFILE i INNER JOIN VERSIONINFO v ON i.version_id = v.id LEFT JOIN(SELECT GROUP_CONCAT(CONCAT(RIGHT(mfi.\"PATH\", LENGTH(mfi.\"PATH\") - LOCATE('\\', mfi.\"PATH\", -1)), CHR(2), mfi.id, CHR(2), m.mf_no) ORDER BY m.mf_no SEPARATOR CHR(1)) AS mf, m.version_id FROM MANUALFIX m INNER JOIN MFINSTALLATIONFILE mfi ON m.id = mfi.mf_id GROUP BY version_id) AS m_f ON v.id = m_f.version_id) ", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "version"), "SELECT COUNT(*) FROM INSTALLATIONFILE");
        JsonArray jsonArray = result.getJsonArray("value");
        List<JsonObject> mfList;
        String groupedMF;
        JsonObject jsonObject, mf;
        int mfNo;
        if(jsonArray != null) {
            for (Object raw : jsonArray) {
                jsonObject = (JsonObject) raw;
                mfList = new ArrayList<>();
                groupedMF = jsonObject.getString("mf");
                if (groupedMF != null) {
                    mfNo = 0;
                    for (String oneMfStr : groupedMF.split("\u0001")) {
                        String[] oneMf = oneMfStr.split("\u0002");
                        mf = new JsonObject();
                        mf.put("file", oneMf[0]);
                        mf.put("id", Long.parseLong(oneMf[1]));
                        mfNo = Integer.parseInt(oneMf[2]);
                        mf.put("mf_no", mfNo);
                        mfList.add(mf);
                    }
                    jsonObject.put("mf_cnt", mfList.size());
                    jsonObject.put("last_mf", mfNo);
                }
                jsonObject.put("mf", mfList);
            }
        }

        return result;
    }

    /**
     * Returns view of statuses of Cyvivio service on hosts for site
     * @param siteId: id of site
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get.
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getServiceOnHostsView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        return getView(String.format("SELECT id, name, host_on_site_status, network_status, DALETSERVICE_STATUS FROM (SELECT h.id, h.name, hos.host_on_site_status, h.network_status, CASEWHEN(hd.DALETSERVICE_STATUS = '', '%s', hd.DALETSERVICE_STATUS) AS DALETSERVICE_STATUS FROM HOST_ON_SITE AS hos INNER JOIN HOST AS h ON hos.host_id = h.ID INNER JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id WHERE hos.site_id=%d) ", "NOT STARTED", siteId)
                , filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "name"), offset, rowsOnPage);
    }

    /**
     * Returns host configuration view for site according to specified filters
     * @param siteId: id of site
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get.
     * @param versionIds: ids from VERSIONINFO table for version columns
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getHostsConfigView(long siteId, String filters, String orderBy, int offset, int rowsOnPage, List<Long> versionIds) throws UnsupportedEncodingException {
        String timeout = dateFormatter.format(new Date(new Date().getTime() - getChekHostDeatilsIntervalMsec));
        String unpackJava = Boolean.toString(Setting.findBooleanByName("ALLJAVA", false));
        String versionsSelectOuter = "";
        String versionsSelectInner = "";
        String versionsFrom = "";
        if(versionIds != null && !versionIds.isEmpty()) {
            versionsSelectOuter = versionIds.stream().map((Long x) -> String.format("mf_no_%s, version_status_%s, version_%s, active_%s, progress_%s, progress_stage_name_%s, is_completed_%s, is_failed_%s", x, x, x, x, x, x, x, x)).collect(Collectors.joining(", ", ", ", " "));
            versionsSelectInner = versionIds.stream().map((Long x) -> String.format("v_%s.mf_no AS mf_no_%s, v_%s.version_status AS version_status_%s, v_%s.version AS version_%s, v_%s.active AS active_%s, v_%s.progress AS progress_%s, v_%s.progress_stage_name AS progress_stage_name_%s, v_%s.is_completed AS is_completed_%s, v_%s.is_failed AS is_failed_%s", x, x, x, x, x, x, x, x, x, x, x, x, x, x, x, x)).collect(Collectors.joining(", ", ", ", " "));
            versionsFrom = versionIds.stream().map((Long x) -> String.format("LEFT JOIN (SELECT ooh.host_id, voh.mf_no, ooh.version_status, CONCAT(v.version, CASEWHEN(v.hotfix IS NULL OR v.hotfix = '', '', CONCAT('.', v.hotfix)), '.', v.revision) AS version, ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') AS active, ooh.progress, ooh.progress_stage_name, ooh.is_completed, ooh.is_failed FROM OPERATION_ON_HOST ooh INNER JOIN VERSIONINFO AS v ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.LAST_OPERATION_ID AND vos.version_id = v.id LEFT JOIN VERSION_ON_HOST voh ON voh.version_id = v.id AND voh.host_id = ooh.host_id WHERE vos.SITE_ID = %s AND v.id = %s) AS v_%s ON hos.host_id = v_%s.host_id ", siteId, x, x, x)).collect(Collectors.joining());
        }
        JsonObject result = getView(String.format("SELECT id, name, network_status, host_on_site_status, dis_user_id, cyvivio_user_id, default_credentials, tags, compatible_message, IP, PING, CREDENTIAL_STATUS, OS, OS_STATUS, OS_OR_STATUS, FREE_SPACE, DISK_STATUS, FREE_SPACE_OR_STATUS, installation_delay_id, time_and_group, daletservice_status, %s AS unpack_java, has_active %sFROM (SELECT '' AS IP, '' AS PING, hos.site_id, CASE WHEN h.network_status = 'ACTIVE' THEN 'RUNNING' WHEN h.network_status = 'CHECKING_SW_COMPATIBILITY' THEN 'CHECKING COMPATIBILITY' ELSE h.network_status END AS network_status, hos.host_on_site_status, CASEWHEN(hd.daletservice_status = '', '%s', hd.daletservice_status) AS daletservice_status, h.id, h.name, h.dis_user_id, h.cyvivio_user_id, h.compatible_message, grouped_tag.tags, hd.OS, hd.FREE_SPACE / 1073741824 AS FREE_SPACE, CASE WHEN hd.CREDENTIAL_STATUS IS NULL OR hd.CREDENTIAL_STATUS = '' THEN 'UNKNOWN' WHEN hd.CREDENTIAL_STATUS = '%s' AND '%s' > CREDENTIAL_STATUS_LAST_MODIFIED THEN 'INVALID' ELSE hd.CREDENTIAL_STATUS END AS CREDENTIAL_STATUS, CASE WHEN hd.OS_STATUS IS NULL OR hd.OS_STATUS = '' THEN 'UNKNOWN' WHEN hd.OS_STATUS = '%s' AND '%s' > OS_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.OS_STATUS END AS OS_STATUS, CASE WHEN hd.DISK_STATUS IS NULL OR hd.DISK_STATUS = '' THEN 'UNKNOWN' WHEN hd.DISK_STATUS = '%s' AND '%s' > DISK_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.DISK_STATUS END AS DISK_STATUS, CASE WHEN hd.OS_STATUS IS NULL THEN 'UNKNOWN' WHEN hd.OS_STATUS = '' OR hd.OS_STATUS = 'OK' THEN hd.OS WHEN hd.OS_STATUS = '%s' AND '%s' > OS_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.OS_STATUS END AS OS_OR_STATUS, CASE WHEN hd.DISK_STATUS IS NULL THEN 0 WHEN hd.DISK_STATUS = 'ERROR' OR hd.DISK_STATUS = '%s' AND '%s' > DISK_STATUS_LAST_MODIFIED THEN -2 WHEN hd.DISK_STATUS = '%s' AND '%s' <= DISK_STATUS_LAST_MODIFIED THEN -1 ELSE FREE_SPACE / 1073741824 END AS FREE_SPACE_OR_STATUS, (SITE.dis_user_id = h.dis_user_id AND SITE.cyvivio_user_id = h.cyvivio_user_id) as default_credentials, hos.installation_delay_id, CONCAT (TRIM(TO_CHAR(vid.INSTALLATION_DELAY / 3600000, '00')), ':', TRIM(TO_CHAR((vid.INSTALLATION_DELAY %% 3600000) / 60000, '00')), ' ', vid.HOST_GROUP) AS time_and_group, hav.cnt IS NOT NULL AND hav.cnt > 0 AS has_active %sFROM HOST_ON_SITE AS hos INNER JOIN HOST AS h ON hos.host_id = h.ID INNER JOIN SITE ON SITE.id = hos.site_id LEFT JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id LEFT JOIN VERSION_INSTALL_DELAY as vid ON hos.site_id = vid.site_id AND hos.installation_delay_id = vid.id LEFT JOIN (SELECT TAG_ON_HOST.host_id, GROUP_CONCAT(CONCAT_WS(CHR(2), TAG.predefined, TAG.id, TAG.text) SEPARATOR CHR(1)) AS tags FROM TAG_ON_HOST INNER JOIN TAG ON TAG_ON_HOST.tag_id = TAG.id WHERE TAG_ON_HOST.site_id = %s GROUP BY host_id) AS grouped_tag ON h.ID = grouped_tag.host_id LEFT JOIN (SELECT count(ooh.*) AS cnt, ooh.host_id FROM OPERATION_ON_HOST ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') GROUP BY host_id) AS hav ON hos.host_id = hav.host_id %sWHERE SITE.id=%s)",
                unpackJava, versionsSelectOuter, "NOT STARTED", "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, versionsSelectInner, siteId, siteId, versionsFrom, siteId)
                , filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "name"), offset, rowsOnPage);
        splitHostTags(result.getJsonArray("value"));
        return result;
    }

    /**
     * Returns view for specified host with all active and pending operations
     * @param hostId ID of desired host from HOST table
     * @param filters filters in sql odata format
     * @param orderBy order by clause, active operations always come first
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getHostOperationsView(long hostId, String filters, String orderBy) throws UnsupportedEncodingException {
        String unpackJava = Boolean.toString(Setting.findBooleanByName("ALLJAVA", false));
        return getView(
                String.format("SELECT * FROM (SELECT a.*, CASEWHEN(a.main_order = 0, hd.daletservice_status, '') AS cyvivio_service_status FROM (SELECT ooh0.host_id, voh.mf_no, voh.version_id, ooh0.operation_id, ooh0.version, ooh0.hotfix, ooh0.revision, ooh0.version_status, CASEWHEN(ooh0.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING'), 0, 1) AS main_order, ooh0.progress, ooh0.progress_stage_name, ooh0.is_completed, ooh0.is_failed, %s AS unpack_java FROM VERSION_ON_HOST AS voh INNER JOIN VERSIONINFO AS v ON voh.version_id=v.id INNER JOIN OPERATION_ON_HOST ooh0 ON v.version=ooh0.version AND v.hotfix=ooh0.hotfix AND v.revision=ooh0.revision INNER JOIN (SELECT version, hotfix, revision, MAX(id) AS id FROM OPERATION_ON_HOST WHERE host_id=%s AND operation_id IN (SELECT last_operation_id FROM VERSION_ON_SITE) GROUP BY version, hotfix, revision) AS ooh1 ON ooh0.id=ooh1.id WHERE ooh0.host_id=%s AND voh.host_id=%s) AS a LEFT JOIN HOST_SERVICES AS hd ON a.host_id = hd.host_id)", unpackJava, hostId, hostId, hostId), filters, (orderBy != null && !orderBy.isEmpty() ? "main_order ASC, " + orderBy : "main_order, version, hotfix, revision"));
    }

    /**
     * Returns DIS versions should be shown on monitoring page for specified site
     * @param siteId: site id
     * @return JsonObject for view
     * @throws UnsupportedEncodingException never throws
     */
    @Override
    public JsonObject getVersions2Show(long siteId) throws UnsupportedEncodingException {
        JsonObject result = getView(String.format("SELECT id, active, version_status, CONCAT(version, CASEWHEN(hotfix IS NULL OR hotfix = '', '', CONCAT('.', hotfix)), '.', revision) AS version FROM (SELECT DISTINCT v.id, v.version, v.hotfix, v.revision, vos.version_status, TRUE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') UNION SELECT DISTINCT v.id, v.version, v.hotfix, v.revision, vos.version_status, FALSE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s EXCEPT SELECT v.id, v.version, v.hotfix, v.revision, vos.version_status, FALSE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING'))", siteId, siteId, siteId), null, "active DESC, version DESC");
        result.put("siteId", siteId);
        return result;
    }

    private void splitHostTags(JsonArray hostsArray) {
        if(hostsArray != null) {
            JsonObject jsonObject;
            String groupedTags;
            List<JsonObject> tags;
            JsonObject tag;
            for (Object raw : hostsArray) {
                jsonObject = (JsonObject) raw;
                groupedTags = jsonObject.getString("tags");
                tags = new ArrayList<>();
                if (groupedTags != null) {
                    for (String unGroupedTags : groupedTags.split("\u0001")) {
                        String[] strTags = unGroupedTags.split("\u0002");
                        tag = new JsonObject();
                        tag.put("predefined", strTags[0].equalsIgnoreCase("true"));
                        tag.put("id", Long.parseLong(strTags[1]));
                        tag.put("text", strTags[2]);
                        tags.add(tag);
                    }
                    tags.sort((t1, t2) -> {
                        boolean t1Predefined = t1.getBoolean("predefined");
                        if (t1Predefined != t2.getBoolean("predefined")) {
                            return t1Predefined ? -1 : 1;
                        }
                        return t1.getString("text").compareToIgnoreCase(t2.getString("text"));
                    });
                }
                jsonObject.put("tags", tags);
            }
        }
    }

    /**
     * Returns tag view for Tags web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getTagView(String filters, String orderBy) throws UnsupportedEncodingException {
        return getView("SELECT * FROM TAG", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "predefined DESC, LOWER(text), id"), (filters != null && !filters.isEmpty()) ? "SELECT COUNT(*) FROM TAG" : null);
    }

    /**
     * Returns user view for Users web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getUserView(String filters, String orderBy) throws UnsupportedEncodingException {
        return getView("SELECT id, name, ppk FROM USER", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "LOWER(name), id"), (filters != null && !filters.isEmpty()) ? "SELECT COUNT(*) FROM USER" : null);
    }

    /**
     * Returns view of domains from Users and Domains tables
     * @return JsonObject for view
     * @throws UnsupportedEncodingException never throws
     */
    @Override
    public JsonObject getUserDomainsView() throws UnsupportedEncodingException {
        return getView("SELECT DISTINCT name FROM (SELECT address AS name FROM DOMAINCONTROLLER UNION SELECT SUBSTRING(name, POSITION('@', name) + 1) FROM USER)", null, null);
    }

    /**
     * Returns site view for Sites and Hosts web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param isAdmin true if user has admin rights
     * @param user   name of user, compared case-insensitively
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getSiteView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException {
        String sites4User = isAdmin ? "" : String.format("WHERE s.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')", user.toLowerCase().replace("'", "''"));

        return getView(String.format("SELECT * FROM (SELECT s.id, s.name, s.dis_user_id, dis_user.name as dis_user_name, s.cyvivio_user_id, cyvivio_user.name as cyvivio_user_name, status, status_last_modified FROM SITE s LEFT JOIN USER dis_user on s.dis_user_id = dis_user.id LEFT JOIN USER cyvivio_user on s.cyvivio_user_id = cyvivio_user.id %s)", sites4User), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "LOWER(name), id"), (filters != null && !filters.isEmpty()) ?  "SELECT COUNT(*) FROM SITE" : null);
    }

    @Override
    public JsonObject getApproveStatusButtonForSite(long siteId) {
        JsonObject result = new JsonObject();
        result.put("isApproveDisabled", false);
        result.put("isDiscardDisabled", false);
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            //Get info for isApproveDisabled and isDiscardDisabled
            String sql = String.format("SELECT EXISTS (SELECT 1 FROM HOST_ON_SITE WHERE site_id = %s AND host_on_site_status <> 'APPROVED') as host_added_deleted, " +
                    "EXISTS (SELECT 1 FROM HOST_ON_SITE hos INNER JOIN HOST h ON hos.host_id = h.id WHERE hos.site_id = %s AND h.dis_user_updated) AS dis_user_updated, " +
                    "(SELECT status FROM SITE WHERE id = %s LIMIT 1) as status",
                    siteId, siteId, siteId);
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                if(resultSet.next()){
                    boolean hostAddedOrDeleted = resultSet.getBoolean("HOST_ADDED_DELETED");
                    boolean disUserUpdated = resultSet.getBoolean("DIS_USER_UPDATED");
                    result.put("isApproveDisabled", !(hostAddedOrDeleted || disUserUpdated));
                    result.put("isDiscardDisabled", !hostAddedOrDeleted);
                    result.put("siteStatus",resultSet.getString("STATUS"));
                }
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject checkDsnTagOnSite(long siteId) {
        JsonObject result = new JsonObject();
        result.put("isGenerateDsnDisabled", false);

        String sql = String.format("SELECT COUNT(*) AS DSN_TAG_CNT " +
            "FROM HOST_ON_SITE hos " +
            "INNER JOIN TAG_ON_HOST tos ON hos.HOST_ID = tos.HOST_ID AND hos.SITE_ID = tos.SITE_ID " +
            "INNER JOIN TAG ON tos.TAG_ID = tag.ID " +
            "WHERE hos.SITE_ID = %s AND (hos.HOST_ON_SITE_STATUS = 'APPROVED' OR hos.HOST_ON_SITE_STATUS = 'DELETED') AND tag.TEXT = 'DSN'", siteId);

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {

            s.execute(sql);

            try (ResultSet resultSet = s.getResultSet()){
                if(resultSet.next()) {
                    result.put("isGenerateDsnDisabled", resultSet.getLong("DSN_TAG_CNT")==0);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public JsonObject getLicensingView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        String execFilter = filters.isEmpty() ? "" : "AND " + parseFiltersFromHttpRequestToSqlConditions(filters);

        return getView(String.format("SELECT l.ID, l.HOST, h.NETWORK_STATUS, l.HOST_HARDWARE_KEY, l.SERVER_LICENSE_KEY, l.ONECUT_LICENSE_KEY, l.WEBSERVICE_LICENSE_KEY, l.DISPATCH_LICENSE_KEY, l.CLIENT_LICENSE_KEY, l.LAST_MODIFIED_DATETIME, l.IS_VALID_KEYS " +
                "FROM LICENSE_INFO l INNER JOIN HOST h ON l.HOST = h.NAME INNER JOIN HOST_ON_SITE hos ON h.ID = hos.HOST_ID WHERE hos.SITE_ID = %s %s", siteId, execFilter),
                null,
                orderBy.isEmpty() ? "l.HOST" : orderBy,
                offset,
                rowsOnPage);
    }

    @Override
    public JsonArray getSiteListWithActiveVersion(boolean isAdmin, String user) {
        JsonArray result = new JsonArray();
        // quotes are doubled so the user name cannot end the SQL string literal
        String sites4User = isAdmin ? "" : String.format("AND s.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')", user.toLowerCase().replace("'", "''"));
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sqlCmd = String.format(
                            "SELECT  NAME, ID, SITE_ACTIVE_VERSION, SITE_ACTIVE_HOTFIX, SITE_ACTIVE_REVISION, REFRESH_LICENSE_IN_PROGRESS " +
                            "FROM (SELECT s.NAME AS NAME, s.ID AS ID, vi.VERSION AS SITE_ACTIVE_VERSION, vi.HOTFIX AS SITE_ACTIVE_HOTFIX, vi.REVISION AS SITE_ACTIVE_REVISION, s.REFRESH_LICENSE_IN_PROGRESS AS REFRESH_LICENSE_IN_PROGRESS " +
                            "FROM SITE s LEFT JOIN VERSIONINFO vi ON s.ACTIVE_VERSION_ID = vi.ID " +
                            "WHERE s.ACTIVE_VERSION_ID IS NOT NULL %s ORDER BY LOWER(NAME))",
                    sites4User
            );
            s.execute(sqlCmd);
            ResultSet rs = s.getResultSet();
            List<JsonObject> data = defaultMapping(rs);
            result = new JsonArray(data);
        } catch (SQLException e) {
            // Handle any SQL errors
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void createOperationOnHostRecord(String operationId, String site, String host, long hostId, String version, String hotfix, String revision, VersionStatus versionStatus) {
        try (Connection conn = dbPool.getConnection()) {
            String sql_cleanup = "DELETE FROM OPERATION_ON_HOST\n" +
                    "WHERE OPERATION_ID <> ? AND OPERATION_ID NOT IN (SELECT vos.LAST_OPERATION_ID FROM VERSION_ON_SITE vos INNER JOIN SITE ON vos.SITE_ID = SITE.ID WHERE SITE.NAME = ?)\n" +
                    "    AND SITE=? and HOST=? and START_DATETIME < (\n" +
                    "    SELECT MIN(START_DATETIME)\n" +
                    "    FROM (\n" +
                    "        SELECT TOP 5 START_DATETIME\n" +
                    "        FROM OPERATION_ON_HOST where SITE=? and HOST=?" +
                            " AND OPERATION_ID NOT IN \n" +
                                "        (SELECT vos1.LAST_OPERATION_ID FROM VERSION_ON_SITE vos1 INNER JOIN SITE ON vos1.SITE_ID = SITE.ID WHERE SITE.NAME = ?)\n" +
                            "        ORDER BY START_DATETIME DESC\n" +
                    "    ) AS x\n" +
                ")";
            try (PreparedStatement ps = prepare(conn, sql_cleanup, operationId, site, site, host, site, host, site)) {
                int count = ps.executeUpdate();
                logger.info("OPERATION_ON_HOST deleted " + count);
            }

            String sql = "INSERT INTO OPERATION_ON_HOST (OPERATION_ID, SITE, HOST, HOST_ID, VERSION, HOTFIX, REVISION, START_DATETIME, VERSION_STATUS, LAST_MODIFIED_DATETIME) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            execute(conn, sql,
                    operationId,
                    site,
                    host,
                    hostId,
                    version == null ? "" : version,
                    hotfix == null ? "" : hotfix,
                    revision == null ? "" : revision,
                    dateFormatter.format(new Date()),
                    versionStatus == null ? "" : versionStatus.toString(),
                    dateFormatter.format(new Date())
            );
            sql = "INSERT INTO VERSION_ON_HOST (host_id, version_id) SELECT DISTINCT ooh.host_id, vi.id AS version_id FROM OPERATION_ON_HOST ooh INNER JOIN VERSIONINFO vi ON vi.version=ooh.version AND vi.hotfix=ooh.hotfix AND vi.revision=ooh.revision WHERE ooh.operation_id = ? EXCEPT SELECT host_id, version_id FROM VERSION_ON_HOST";
            execute(conn, sql, operationId);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = "SELECT LAST_OPERATION_NAME FROM VERSION_ON_SITE " +
                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                    "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                    "AND LAST_OPERATION_ID = ? " +
                    "LIMIT 1";
            String lastOperationName = "";
            try (PreparedStatement ps = prepare(conn, sql, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    lastOperationName = rs.getString(1);
                }
            }
            if (lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATE.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DEACTIVATE.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DEACTIVATION_FAILED.toString())
                    || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATION_FAILED.toString())) {
                boolean isActivateOperation = lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ACTIVATE.toString());
                sql = "UPDATE OPERATION_ON_HOST " +
                                "SET VERSION_STATUS = ?,END_DATETIME = ?,LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                                "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION = ? AND HOTFIX = ? AND REVISION = ? AND VERSION_STATUS = 'FAILED'";
                execute(conn, sql,
                        (isActivateOperation ? "ACTIVE" : "INSTALLED"), dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                        OperationIDStorage.getId(), siteName, hostName, version, (hotfix == null ? "" : hotfix), revision);
                sql = "UPDATE OPERATION_ON_HOST " +
                                "SET VERSION_STATUS = ?,END_DATETIME = ?, LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                                "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION_STATUS = 'FAILED'";
                execute(conn, sql,
                        (isActivateOperation ? "INSTALLED" : "ACTIVE"), dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                        OperationIDStorage.getId(), siteName, hostName);
                //update VERSIONONSITE
                if(noFailedHost(s)) {
                    sql = "UPDATE VERSION_ON_SITE " +
                                    "SET VERSION_STATUS = ? " +
                                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                    "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                    "AND LAST_OPERATION_ID = ? AND LAST_OPERATION_NAME = ?";
                    execute(conn, sql,
                            (isActivateOperation ? "ACTIVE" : "INSTALLED"), siteName, version, (hotfix == null ? "" : hotfix), revision,
                            OperationIDStorage.getId(), (isActivateOperation ? "ACTIVATE" : "DEACTIVATE"));
                    //  second update versiononsite to reflect active version is discarded
                    sql = "UPDATE VERSION_ON_SITE " +
                                    "SET VERSION_STATUS = ? " +
                                    "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                    "AND LAST_OPERATION_NAME = ? AND LAST_OPERATION_ID = ?";
                    execute(conn, sql,
                            (isActivateOperation ? "INSTALLED" : "ACTIVE"), siteName, (isActivateOperation ? "DEACTIVATE" : "ACTIVATE"),
                            OperationIDStorage.getId());
                    // third sql query to write to the SITE table which version is active on the site
                    if (isActivateOperation) {
                        sql = "UPDATE SITE SET ACTIVE_VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) WHERE NAME = ?";
                        execute(conn, sql, version, (hotfix == null ? "" : hotfix), revision, siteName);
                    }
                }
            }
            else {
                String versionStatus = "UNKNOWN";
                if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.PARTIAL_DELETE.toString())) {
                    VersionInfo activeVersion = null;
                    try {
                        activeVersion = Site.loadByName(siteName).getActiveVersion();
                    } catch (Exception ex) {
                        logger.error("ignore operation failed", ex);
                    }
                    if(activeVersion != null && activeVersion.equals(version, hotfix, revision))
                        versionStatus = "ACTIVE";
                    else
                        versionStatus = "INSTALLED";
                } else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.INSTALL.toString()))
                    versionStatus = "INSTALLED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.ABORT_INSTALLATION_FAILED.toString()))
                    versionStatus = "ABORTED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.START.toString()))
                    versionStatus = "RUNNING";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.STOP.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE.toString()))
                    versionStatus = "ACTIVE";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.DELETE.toString()))
                    versionStatus = "DELETED";
                else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.GEN_CONFIG_INI.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.SCAN.toString())
                        || lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.COPY_CONFIG.toString())) {
                    String originalOperationName = getInitialOperationName(s);
                    versionStatus = originalOperationName.equals("ACTIVATE") ? "ACTIVE" : "INSTALLED";
                } else if(lastOperationName.equalsIgnoreCase(VersionStatus.ChangeCommand.RETRY.toString())) {
                    versionStatus = getVersionStatusAfterRetryOperation(siteName);
                }

                sql = "UPDATE OPERATION_ON_HOST " +
                    "SET VERSION_STATUS = ?,END_DATETIME = ?,LAST_MODIFIED_DATETIME = ?,PROGRESS = ?,PROGRESS_STAGE_NAME = ?,IS_COMPLETED = TRUE, IS_FAILED = FALSE " +
                    "WHERE OPERATION_ID = ? AND SITE = ? AND HOST = ? AND VERSION = ? AND HOTFIX = ? AND REVISION = ?";
                execute(conn, sql,
                    versionStatus, dateFormatter.format(new Date()), dateFormatter.format(new Date()), 100, "Finished",
                    OperationIDStorage.getId(), siteName, hostName, version, (hotfix == null ? "" : hotfix), revision);
                // once no host has failed, update the VERSION_ON_SITE record, or remove it for a deleted version
                if(noFailedHost(s)) {
                    if(versionStatus.equalsIgnoreCase("DELETED")) {
                        sql = "DELETE FROM VERSION_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                "AND LAST_OPERATION_ID = ?";
                        execute(conn, sql, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                    } else {
                        sql = "UPDATE VERSION_ON_SITE " +
                                        "SET VERSION_STATUS = ? " +
                                        "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = ?) " +
                                        "AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = ? AND HOTFIX = ? AND REVISION = ?) " +
                                        "AND LAST_OPERATION_ID = ?";
                        execute(conn, sql,
                                versionStatus, siteName, version, (hotfix == null ? "" : hotfix), revision, OperationIDStorage.getId());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private String getVersionStatusAfterRetryOperation(String siteName) {
        String versionStatus = "UNKNOWN";
        try {
            Site site = Site.loadByName(siteName);
            if(site == null)
                return versionStatus;

            AgentCommandMessageWrapper wrappedMessage = site.getVersionRepairAgentMessage(OperationIDStorage.getId());
            Message commandMessage = wrappedMessage.getContent();

            if(commandMessage instanceof AddVersionMessage)
                versionStatus = "INSTALLED";
            else if(commandMessage instanceof StartVersionMessage)
                versionStatus = "RUNNING";
            else if(commandMessage instanceof StopVersionMessage || commandMessage instanceof ActivateVersionMessage)
                versionStatus = "ACTIVE";
            else if(commandMessage instanceof DeleteVersionMessage)
                versionStatus = "DELETED";
            else if(commandMessage instanceof CopyConfigurationMessage)
                versionStatus = "INSTALLED";
            else if(commandMessage instanceof SetCyvivioLicenseMessage)
                versionStatus = "INSTALLED";

        } catch (JMSException | IOException e) {
            logger.error(e.getMessage(), e);
        }
        return versionStatus;
    }

    private String getInitialOperationName(Statement s) {
        try {
            String sql = String.format("SELECT INITIAL_OPERATION_NAME FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = '%s' LIMIT 1", OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    private boolean noFailedHost(Statement s) {
        try {
            String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE OPERATION_ID = '%s' AND IS_FAILED IS TRUE) = 0, TRUE, FALSE)",
                    OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet resultSet = s.getResultSet()) {
                if (resultSet.next()) {
                    return resultSet.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void execute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
        }
    }

    /**
     * sets status of versionInfo for the given host only
     */
    @Override
    public void setVersionStatusForHostOnly(long siteId, long hostId, VersionInfo versionInfo) {
        // Only the host row is updated; site-level status and the active version are left as they
        // are.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            updateVersionStatus(s, siteId, hostId, versionInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * sets status on versionInfo, must be specified, if status=ACTIVE than set version as active on site
     */
    @Override
    public void setVersionStatus(long siteId, long hostId, VersionInfo versionInfo) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            updateVersionStatus(s, siteId, hostId, versionInfo);
            int hostsInProgress = getHostQtyInProgress(s);
            // The site-level status is settled only once every host row of the current operation
            // is completed or failed.
            if (hostsInProgress == 0) {
                // One FAILED host outweighs every other host status for the site.
                if (getFailedHostQty(s, siteId, versionInfo) > 0) {
                    //if at least one host has failed, set FAILED status for whole site
                    updateVersionStatusOnSite(s, siteId, versionInfo.getId(), VersionStatus.FAILED);
                } else {
                    //check if some hosts are non ACTIVE for (site, version, hotfix, revision)
                    boolean nonActive = nonActivePresent(s, siteId, versionInfo);
                    VersionStatus status = versionInfo.getStatus();
                    // nonActivePresent is true only for a mix of active-like and other hosts, and
                    // also when its query gives no answer. Either way an ACTIVE request is lowered
                    // to INSTALLED for the site.
                    if (status == VersionStatus.ACTIVE && nonActive) {
                        status = VersionStatus.INSTALLED;
                    }
                    updateVersionStatusOnSite(s, siteId, versionInfo.getId(), status);
                    if (status == VersionStatus.ACTIVE) {
                        setActiveVersionIdOnSite(s, siteId, versionInfo.getId());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns 0 when no row comes back or the result cannot be read. Errors while preparing or
     * executing still propagate.
     */
    private int getFailedHostQty(Statement s, long siteId, VersionInfo versionInfo) throws SQLException {
        String sql = "SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE " +
                "OPERATION_ID = ? AND SITE = (SELECT NAME FROM SITE WHERE ID = ?) AND " +
                "VERSION = ? AND HOTFIX = ? AND REVISION = ? AND VERSION_STATUS = 'FAILED'";
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            // Every key is bound as a string. A null object is bound as the text "null".
            ps.setString(1, String.valueOf(OperationIDStorage.getId()));
            ps.setLong(2, siteId);
            ps.setString(3, String.valueOf(versionInfo.getVersion()));
            ps.setString(4, String.valueOf(versionInfo.getHotfix()));
            ps.setString(5, String.valueOf(versionInfo.getRevision()));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        return 0;
    }

    /**
     * Returns true only when the (operation, site, version, hotfix, revision) group has at least
     * one host in an active-like status and at least one outside that set. All active-like, all
     * not, or no rows gives false. If the result cannot be read it falls back to true.
     */
    private boolean nonActivePresent(Statement s, long siteId, VersionInfo versionInfo) throws SQLException {
        // ACTIVE, RUNNING, STARTING and STOPPING count as active-like. Enum names are written into
        // the SQL as quoted literals.
        String activeStatuses = String.format("'%s', '%s', '%s', '%s'",
                VersionStatus.ACTIVE, VersionStatus.RUNNING, VersionStatus.STARTING, VersionStatus.STOPPING);
        String sql = String.format("SELECT " +
                        "EXISTS(" +
                        "SELECT 1 FROM OPERATION_ON_HOST WHERE " +
                        "operation_id = ? AND site = (SELECT name FROM SITE WHERE id = ?) AND " +
                        "version = ? AND hotfix = ? AND revision = ? " +
                        "AND version_status IN (%s))" +
                        " AND " +
                        "EXISTS(" +
                        "SELECT 1 FROM OPERATION_ON_HOST WHERE " +
                        "operation_id = ? AND site = (SELECT name FROM SITE WHERE id = ?) AND " +
                        "version = ? AND hotfix = ? AND revision = ? " +
                        "AND version_status NOT IN (%s))",

                activeStatuses,
                activeStatuses);
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            // The same five values are bound twice, at indexes 1-5 for the first EXISTS and 6-10
            // for the second. The loop order must match the placeholder order in both clauses.
            int index = 1;
            for (int i = 0; i < 2; i++) {
                ps.setString(index++, String.valueOf(OperationIDStorage.getId()));
                ps.setLong(index++, siteId);
                ps.setString(index++, String.valueOf(versionInfo.getVersion()));
                ps.setString(index++, String.valueOf(versionInfo.getHotfix()));
                ps.setString(index++, String.valueOf(versionInfo.getRevision()));
            }
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        // Reached only when the query gave no row or the result could not be read.
        return true;
    }

    private void setActiveVersionIdOnSite(Statement s, long siteId, long versionId) throws SQLException {
        // Both ids are longs, so formatting them into the SQL yields digits only.
        String sql = String.format("UPDATE SITE SET ACTIVE_VERSION_ID = %s, " +
                        "STATUS_LAST_MODIFIED = '%s' WHERE ID = %s",
                versionId, dateFormatter.format(new Date()), siteId);
        s.execute(sql);
    }

    private void updateVersionStatusOnSite(Statement s, long siteId, long versionId, VersionStatus status) throws SQLException {
        String sql;
        // DELETED removes the site row instead of storing that status. Both branches touch only
        // the row whose LAST_OPERATION_ID is the current operation.
        if (status == VersionStatus.DELETED) {
            sql = String.format("DELETE FROM VERSION_ON_SITE WHERE " +
                            "LAST_OPERATION_ID = '%s' AND SITE_ID = %s AND VERSION_ID = %s",
                    OperationIDStorage.getId(), siteId, versionId);
        } else {
            sql = String.format("UPDATE VERSION_ON_SITE SET " +
                            "VERSION_STATUS = '%s' WHERE " +
                            "LAST_OPERATION_ID = '%s' AND SITE_ID = %s AND VERSION_ID = %s",
                    status, OperationIDStorage.getId(), siteId, versionId);
        }
        s.execute(sql);
    }

    /**
     * Site and host are matched by name looked up from their ids. An unknown id makes the subquery
     * null, so no row is updated and no error is raised.
     */
    private void updateVersionStatus(Statement s, long siteId, long hostId, VersionInfo versionInfo) throws SQLException {
        String sql = "UPDATE OPERATION_ON_HOST SET " +
                "VERSION_STATUS = ? WHERE " +
                "OPERATION_ID = ? AND " +
                "SITE = (SELECT NAME FROM SITE WHERE ID = ?) AND " +
                "HOST = (SELECT NAME FROM HOST WHERE ID = ?) AND " +
                "VERSION = ? AND HOTFIX = ? AND REVISION = ?";
        try (PreparedStatement ps = s.getConnection().prepareStatement(sql)) {
            ps.setString(1, String.valueOf(versionInfo.getStatus()));
            ps.setString(2, String.valueOf(OperationIDStorage.getId()));
            ps.setLong(3, siteId);
            ps.setLong(4, hostId);
            ps.setString(5, String.valueOf(versionInfo.getVersion()));
            ps.setString(6, String.valueOf(versionInfo.getHotfix()));
            ps.setString(7, String.valueOf(versionInfo.getRevision()));
            ps.execute();
        }
    }

    /**
     * Counts open rows of the current operation across all sites and hosts, not just one site.
     * Returns -1 on SQL error, so setVersionStatus then skips the site update as if hosts were
     * still running.
     */
    private int getHostQtyInProgress(Statement s) {
        try {
            String sql = String.format("SELECT COUNT(*) FROM OPERATION_ON_HOST WHERE " +
                    "OPERATION_ID = '%s' AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE", OperationIDStorage.getId());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return -1;
    }

    @Override
    public void closeOperationOnHostRecord(String operationId,
                                           String site,
                                           String host,
                                           String version,
                                           String hotfix,
                                           String revision,
                                           VersionStatus status,
                                           LogLevel level) {
        // Uses "Finished" as the stage name.
        closeOperationOnHostRecord(operationId, site, host, version, hotfix, revision, status, level, "Finished");
    }

    @Override
    public void closeOperationOnHostRecord(String operationId,
                                           String site,
                                           String host,
                                           String version,
                                           String hotfix,
                                           String revision,
                                           VersionStatus status,
                                           LogLevel level,
                                           String stage) {
        // level must not be null; it is read with equals before the query runs. INFO or WARNING
        // marks the row completed, ERROR marks it failed, and any other level leaves both flags
        // false so the row still counts as in progress. A null status leaves VERSION_STATUS
        // unchanged. A null version, hotfix or revision is matched as an empty string, not as SQL
        // NULL.
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // single quotes in the string values are doubled so they stay inside the SQL literals
            String sql = String.format("UPDATE OPERATION_ON_HOST SET " +
                            "END_DATETIME = '%s'," +
                            "%s" +
                            "LAST_MODIFIED_DATETIME = '%s'," +
                            "PROGRESS = %s," +
                            "PROGRESS_STAGE_NAME = '%s', " +
                            "IS_COMPLETED = %s," +
                            "IS_FAILED = %s " +
                            "WHERE " +
                            "OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s'",

                    dateFormatter.format(new Date()),
                    status == null ? "" : String.format("VERSION_STATUS = '%s',", status.toString()),
                    dateFormatter.format(new Date()),
                    100,
                    String.valueOf(stage).replace("'", "''"),
                    level.equals(LogLevel.INFO) || level.equals(LogLevel.WARNING),
                    level.equals(LogLevel.ERROR),
                    String.valueOf(operationId).replace("'", "''"),
                    String.valueOf(site).replace("'", "''"),
                    String.valueOf(host).replace("'", "''"),
                    version == null ? "" : version.replace("'", "''"),
                    hotfix == null ? "" : hotfix.replace("'", "''"),
                    revision == null ? "" : revision.replace("'", "''"));
            // Exactly one row is expected. Any other count is only logged, never raised.
            int count = s.executeUpdate(sql);
            if (count != 1) {
                logger.error("closeOperationOnHostRecord update count = " + count);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Closes every still-open row for this site and host, whatever operation or version it belongs
     * to.
     */
    @Override
    public void closeOperationOnHostRecord(String site, String host, LogLevel level) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET " +
                            "END_DATETIME = '%s', " +
                            "LAST_MODIFIED_DATETIME = '%s', " +
                            "PROGRESS = %s, " +
                            "PROGRESS_STAGE_NAME = '%s',"+
                            "IS_COMPLETED = %s," +
                            "IS_FAILED = %s " +
                            "WHERE " +
                            "SITE = '%s' AND HOST = '%s' " +
                            "AND IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE",

                    dateFormatter.format(new Date()), dateFormatter.format(new Date()),
                    100, "Finished",
                    level.equals(LogLevel.INFO) || level.equals(LogLevel.WARNING),
                    level.equals(LogLevel.ERROR),
                    String.valueOf(site).replace("'", "''"), String.valueOf(host).replace("'", "''"));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Operation and version rows are removed only for hosts that belong to this site and to no
     * other site, so shared hosts keep them. License rows are removed for every host on the site,
     * shared or not.
     */
    @Override
    public void resetInstalledVersions(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("" +
                            "DELETE FROM OPERATION_ON_HOST WHERE " +
                            "HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND " +
                            "HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); " +

                            "DELETE FROM VERSION_ON_HOST WHERE " +
                            "HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND " +
                            "HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); " +

                            "DELETE FROM VERSION_ON_SITE WHERE SITE_ID = %s;" +
                            "UPDATE SITE SET ACTIVE_VERSION_ID = NULL WHERE ID = %s;" +
                            "DELETE FROM LICENSE_INFO WHERE HOST IN (" +
                            "SELECT h.name FROM HOST_ON_SITE hos LEFT JOIN HOST h ON h.id = hos.HOST_ID " +
                            "WHERE hos.SITE_ID = %s);",

                    siteId, siteId, siteId, siteId,
                    siteId,
                    siteId,
                    siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * check for stuck operations on hosts and set FAILED status for each of them
     * returns list of the stuck operations as site:host:version:hotfix:revision
     */
    @Override
    public List<String> checkStuckOperationsOnHosts(long checkDateForHostOp, long checkDateForServerOp) {
        // Entries take the form site:host:version:hotfix:revision.
        List<String> fixedHosts = new ArrayList<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Hyphens are replaced because they are not allowed in an unquoted identifier. A fresh
            // UUID per call keeps concurrent checks from sharing a table name, e.g. HOST_IDS
            // followed by 32 hex digits in five underscore-separated groups.
            String temporaryTable = String.format("HOST_IDS%s", UUID.randomUUID().toString().replace('-', '_'));
            // Host operations (SERVER_WORK null) are judged against checkDateForHostOp, server
            // operations against checkDateForServerOp. AND binds tighter than OR, so each date
            // pairs with its own SERVER_WORK test.
            String sql = String.format("CREATE LOCAL TEMPORARY TABLE %s (" +
                            "site VARCHAR(128) NOT NULL," +
                            "host VARCHAR(128) NOT NULL," +
                            "version VARCHAR(16) NULL," +
                            "hotfix VARCHAR(16) NULL," +
                            "revision VARCHAR(16) NULL" +
                            ") NOT PERSISTENT TRANSACTIONAL;" +
                            "INSERT INTO %s (SELECT SITE, HOST, VERSION, HOTFIX, REVISION FROM OPERATION_ON_HOST " +
                            "WHERE IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE AND " +
                            "(LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NULL OR LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NOT NULL));"
                    , temporaryTable, temporaryTable
                    , dateFormatter.format(new Date(checkDateForHostOp))
                    , dateFormatter.format(new Date(checkDateForServerOp))
            );
            // The stuck rows are copied before the update below marks them failed. The returned
            // list is read from this copy.
            s.execute(sql);
            s.execute(String.format("SELECT * FROM %s", temporaryTable));
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    String site = rs.getString("SITE");
                    String host = rs.getString("HOST");
                    String version = rs.getString("VERSION");
                    String hotfix = rs.getString("HOTFIX");
                    String revision = rs.getString("REVISION");

                    // Null columns appear as the text "null", e.g. "siteA:host1:null:null:null".
                    String fixedInfo = String.format("%s:%s:%s:%s:%s", site, host, version, hotfix, revision);
                    fixedHosts.add(fixedInfo);
                }
            }
            //update operation_on_host after temporary table being created
            sql = String.format("UPDATE OPERATION_ON_HOST " +
                            "SET " +
                            "IS_FAILED = TRUE, " +
                            "END_DATETIME = now(), " +
                            "VERSION_STATUS = 'FAILED', " +
                            "LAST_MODIFIED_DATETIME = now(), " +
                            "PROGRESS = 100, " +
                            "PROGRESS_STAGE_NAME = CASEWHEN(SERVER_WORK IS NULL, 'Rollback', 'Timeout'), " +
                            "SERVER_WORK = CASEWHEN(SERVER_WORK IS NULL, NULL, 'TIMEOUT') " +
                            "WHERE ID IN (" +
                            "SELECT ID FROM OPERATION_ON_HOST " +
                            "WHERE IS_COMPLETED IS FALSE AND IS_FAILED IS FALSE AND " +
                            "(LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NULL OR LAST_MODIFIED_DATETIME < '%s' AND SERVER_WORK IS NOT NULL)" +
                            ");" +
                            "DROP TABLE IF EXISTS %s;"
                    , dateFormatter.format(new Date(checkDateForHostOp))
                    , dateFormatter.format(new Date(checkDateForServerOp))
                    , temporaryTable
            );
            // The update selects rows by the same criteria rather than from the copy. Host
            // operations get stage 'Rollback'. Server operations get stage 'Timeout' and
            // SERVER_WORK 'TIMEOUT'. The copy is dropped in the same batch.
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return fixedHosts;
    }

    /**
     * get host ids which have a metrics status equal to CHECKING last modified before checkDate
     *
     * @return list of host IDs to reset status
     */
    @Override
    public List<Long> checkHostDetailStuckIds(long checkDate) {
        List<Long> result = new ArrayList<>();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // %%s survives the first format as %s, giving per column e.g. "CREDENTIAL_STATUS =
            // 'CHECKING' AND CREDENTIAL_STATUS_LAST_MODIFIED < '<date>' OR ". The last column uses
            // the template without OR so the clause ends cleanly.
            String template = String.format("%%s = '%s' AND %%s < '%s' ", "CHECKING", dateFormatter.format(new Date(checkDate)));
            String templateOr = template + "OR ";
            String sql = String.format("SELECT DISTINCT HOST_ID FROM HOST_SERVICES WHERE %s %s %s %s %s",
                    String.format(templateOr, "CREDENTIAL_STATUS", "CREDENTIAL_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "DALETSERVICE_STATUS", "DALETSERVICE_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "NAMESERVICE_STATUS", "NAMESERVICE_STATUS_LAST_MODIFIED"),
                    String.format(templateOr, "OS_STATUS", "OS_STATUS_LAST_MODIFIED"),
                    String.format(template, "DISK_STATUS", "DISK_STATUS_LAST_MODIFIED")
            );
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    result.add(rs.getLong("HOST_ID"));
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * for all stuck values set ERROR status
     */
    @Override
    public void clearHostDetailStuckChecking(long checkDate) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Builds five UPDATE statements, one per status column. Each resets to ERROR only the
            // columns stuck in CHECKING since before checkDate, leaving the other columns of the
            // row alone.
            String template = String.format("UPDATE HOST_SERVICES SET %%s = '%s' WHERE %%s = '%s' AND %%s < '%s'; ",
                    "ERROR", "CHECKING", dateFormatter.format(new Date(checkDate)));
            String sql = String.format(template,
                    "CREDENTIAL_STATUS", "CREDENTIAL_STATUS", "CREDENTIAL_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "DALETSERVICE_STATUS", "DALETSERVICE_STATUS", "DALETSERVICE_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "NAMESERVICE_STATUS", "NAMESERVICE_STATUS", "NAMESERVICE_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "OS_STATUS", "OS_STATUS", "OS_STATUS_LAST_MODIFIED"
            ) + String.format(template,
                    "DISK_STATUS", "DISK_STATUS", "DISK_STATUS_LAST_MODIFIED"
            );
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * reset disUser updated flag for hosts of the given user
     * return true if any row was updated
     */
    @Override
    public boolean setDisUserChangedStatus(long changedUserId) {
        try {
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                String sql = String.format("UPDATE HOST SET dis_user_updated = FALSE WHERE dis_user_id = %s", changedUserId);
                s.execute(sql);
                // The update count is the number of HOST rows that matched the user.
                return s.getUpdateCount() > 0;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * set lock flag for setup repository
     */
    @Override
    public void lockSetupRepository() {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // The repository lock lives in the SETUP_REPOSITORY row with SITE_ID 1. Lock, unlock
            // and the check all use that row.
            String sql = String.format("UPDATE SETUP_REPOSITORY SET IS_LOCKED = TRUE WHERE SITE_ID = %s",
                    1);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * unset lock flag for setup repository
     */
    @Override
    public void unlockSetupRepository() {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SETUP_REPOSITORY SET IS_LOCKED = FALSE WHERE SITE_ID = %s",
                    1);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * return lock flag for setup repository
     */
    @Override
    public boolean isSetupRepositoryLocked() {
        try {
            try (Connection conn = dbPool.getConnection()) {
                try (Statement s = conn.createStatement()) {
                    String sql = String.format("SELECT IS_LOCKED FROM SETUP_REPOSITORY WHERE SITE_ID = %s",
                            1);
                    s.execute(sql);
                    try (ResultSet rs = s.getResultSet()) {
                        if (rs.next()) {
                            return rs.getBoolean(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // False also when the row is missing or the query failed.
        return false;
    }

    @Override
    public VersionInfo loadSiteActiveVersion(long siteId) {
        try {
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                return loadSiteActiveVersion(siteId, s);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // Null both when the site has no active version and when the query failed.
        return null;
    }

    @Override
    public VersionInfo loadSiteActiveVersion(long siteId, Statement s) throws SQLException {
        // STATUS comes from VERSION_ON_SITE for the site's active version and is null when that
        // row is missing.
        String sql = String.format("SELECT ID, VERSION, HOTFIX, REVISION, (SELECT VERSION_STATUS FROM VERSION_ON_SITE " +
                "WHERE SITE_ID = %s AND VERSION_ID = (SELECT ACTIVE_VERSION_ID FROM SITE WHERE ID = %s)) AS STATUS " +
                "FROM VERSIONINFO WHERE ID = (SELECT ACTIVE_VERSION_ID FROM SITE WHERE ID = %s)",
                siteId, siteId, siteId);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (rs.next()) {
                String version = rs.getString("VERSION");
                long id = rs.getLong("ID");
                String hotfix = rs.getString("HOTFIX");
                String revision = rs.getString("REVISION");
                VersionInfo vi = new VersionInfo(id, version, hotfix, revision);
                String status = rs.getString("STATUS");
                // With no status row, the VersionInfo keeps whatever status it was constructed
                // with.
                if (status != null) {
                    // VersionStatus.valueOf throws IllegalArgumentException for a stored name that
                    // is not an enum constant.
                    vi.setStatus(VersionStatus.valueOf(status));
                }
                return vi;
            }
            return null;
        }
    }

    @Override
    public void cleanGenerationLog(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Removes every generation log row of the site, not only finished ones.
            String sql = String.format("DELETE FROM SITE_GENERATION_LOG WHERE SITE_ID = %s", siteId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The new record starts as EXECUTING with progress 0 and no end time.
     */
    @Override
    public long openGenerationLogRecord(long siteId, String stageName) {
        try {
            String sql = String.format("INSERT INTO SITE_GENERATION_LOG " +
                            "(SITE_ID, STAGE_NAME, START_DATETIME, END_DATETIME, STATUS, PROGRESS, COMMENTS) VALUES " +
                            "(%s, '%s', now(), null, 'EXECUTING', 0, '')",
                    siteId, String.valueOf(stageName).replace("'", "''"));
            return executeSql(sql, true);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        // Returned when the insert fails.
        return 0;
    }

    @Override
    public void updateGenerationLogRecordProgress(long recordId, int progress) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE_GENERATION_LOG SET PROGRESS = %s WHERE ID = %s", progress, recordId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void closeGenerationLogRecord(long recordId, String status, String comment) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE_GENERATION_LOG SET PROGRESS = %s, END_DATETIME = now(), STATUS = '%s', COMMENTS = '%s' WHERE ID = %s AND END_DATETIME is null",
                    100, escapeSqlLiteral(status), escapeSqlLiteral(comment), recordId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateRestartedVersionInstallationHostsStatus(String siteName, List<String> hosts, String version, String hotfix, String revision) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET VERSION_STATUS = '%s'," +
                            "END_DATETIME = '%s'," +
                            "LAST_MODIFIED_DATETIME = '%s'," +
                            "PROGRESS = %s," +
                            "PROGRESS_STAGE_NAME = '%s'," +
                            "IS_COMPLETED = FALSE, IS_FAILED = FALSE " +
                            "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST IN (%s) AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND VERSION_STATUS = 'FAILED'",
                    "INSTALLING", dateFormatter.format(new Date()),
                    dateFormatter.format(new Date()), 0, "Retry Version Installation",
                    OperationIDStorage.getId(), siteName, hosts.stream().map(host -> String.format("'%s'", host)).collect(Collectors.joining(",")),
                    version, hotfix != null ? hotfix : "", revision);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void discardSiteConfiguration(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String temporaryTable = String.format("HostIds%s", UUID.randomUUID().toString().replace('-', '_'));
            String sql = String.format("UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'APPROVED' " +
                            "WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ON_SITE_STATUS = 'DELETED' AND IS_APPROVED IS TRUE;" +
                            "UPDATE HOST SET NETWORK_STATUS = 'CONNECTING', NETWORK_STATUS_LAST_MODIFIED = now(), RECORD_STATUS = 'APPROVED' " +
                            "WHERE RECORD_STATUS = 'DELETED';" +
                            "CREATE LOCAL TEMPORARY TABLE %2$s (HOST_ID BIGINT(19));" +
                            "INSERT INTO %2$s (SELECT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND IS_APPROVED IS FALSE);" +
                            "DELETE FROM HOST_ON_SITE WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DELETE FROM HOST WHERE ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DELETE FROM TAG_ON_HOST WHERE SITE_ID = (SELECT ID FROM SITE WHERE NAME = '%1$s') AND HOST_ID IN (SELECT HOST_ID FROM %2$s);" +
                            "DROP TABLE IF EXISTS %2$s;",
                    siteName, temporaryTable);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean checkIfScanningIsHanging(long siteId, long checkDate) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM SITE WHERE ID = %s AND STATUS = 'SCANNING' AND STATUS_LAST_MODIFIED < '%s') > 0, TRUE, FALSE)",
                        siteId, dateFormatter.format(new Date(checkDate)));
                s.execute(sql);
                try (ResultSet rs = s.getResultSet()) {
                    if (rs.next()) {
                        return rs.getBoolean(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public Date getLastModifiedDate(String operationId, String site, String host) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT LAST_MODIFIED_DATETIME FROM OPERATION_ON_HOST WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s'",
                    operationId, escapeSqlLiteral(site), escapeSqlLiteral(host));
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new Date(rs.getTimestamp("LAST_MODIFIED_DATETIME").getTime());
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return new Date();
    }

    @Override
    public Date getLastModifiedDate(String siteName, String hostName, VersionInfo vi) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT LAST_MODIFIED_DATETIME FROM OPERATION_ON_HOST " +
                            "WHERE SITE = '%s' AND HOST = '%s' AND version = '%s' AND hotfix = '%s' AND revision = '%s' AND is_completed IS FALSE and is_failed IS FALSE",
                    escapeSqlLiteral(siteName), escapeSqlLiteral(hostName), vi.getVersion(), vi.getHotfix(), vi.getRevision());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new Date(rs.getTimestamp("LAST_MODIFIED_DATETIME").getTime());
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return new Date();
    }

    @Override
    public void updateLastModifiedDate(String siteName, String hostName, String version, String hotfix, String revision) throws SQLException {
        String sql = String.format("UPDATE OPERATION_ON_HOST SET LAST_MODIFIED_DATETIME = '%s' " +
                        "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND version = '%s' AND hotfix = '%s' AND revision = '%s'",
                dateFormatter.format(new Date()), OperationIDStorage.getId(), escapeSqlLiteral(siteName), escapeSqlLiteral(hostName), version, hotfix == null ? "" : hotfix, revision);
        executeSql(sql, false);
    }

    @Override
    public Host loadHostByNameWithoutSite(String agentHostCanonicalName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            return loadHostByNameWithoutSite(agentHostCanonicalName, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Host loadHostByNameWithoutSite(String agentHostCanonicalName, Statement s) throws SQLException, ParseException {
        String sql = String.format("SELECT h.ID AS ID," +
                        "1 AS SITE_ID," +
                        "h.NAME AS NAME," +
                        "h.DIS_USER_ID AS DIS_USER_ID," +
                        "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                        "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                        "h.NETWORK_STATUS AS NETWORK_STATUS," +
                        "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                        "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                        "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, " +
                        "0 AS VERSION_INSTALLATION_DELAY, " +
                        "0 AS INSTALLATION_DELAY_ID " +
                        "FROM HOST AS h WHERE h.NAME = '%s'",
                agentHostCanonicalName);
        s.execute(sql);
        try (ResultSet rs = s.getResultSet()) {
            if (rs.next()) {
                return (Host) entityConstructors.get("HOST_WITHOUT_SITE").accept(rs);
            }
        }
        return null;
    }

    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName) {
        return doSetProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName, false);
    }

    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation) {
        return doSetProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName, isServerOperation);
    }

    private boolean doSetProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST " +
                            "SET PROGRESS = %s, " +
                            "PROGRESS_STAGE_NAME = '%s', " +
                            "LAST_MODIFIED_DATETIME = '%s', " +
                            "VERSION_STATUS = (SELECT VERSION_STATUS FROM VERSION_ON_SITE WHERE LAST_OPERATION_ID = '%s' AND VERSION_ID = (SELECT ID FROM VERSIONINFO vi WHERE vi.VERSION = '%s' AND vi.HOTFIX = '%s' AND vi.REVISION = '%s')),"
                            + "SERVER_WORK = %s "
                            + "WHERE OPERATION_ID = '%s' AND SITE = '%s' AND HOST = '%s' AND VERSION = '%s' AND HOTFIX = '%s' AND REVISION = '%s' AND " +
                            "(SERVER_WORK IS NULL OR SERVER_WORK = 'WORK')",
                        progress, stageName, dateFormatter.format(new Date()),
                        OperationIDStorage.getId(), version, hotfix != null ? hotfix : "", revision,
                        isServerOperation? "'WORK'" : "NULL", OperationIDStorage.getId(), siteName, hostName, version,
                        hotfix != null ? hotfix : "", revision);
            s.execute(sql);
            return s.getUpdateCount() > 0;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void insertSiteHostRelation(long siteId, long hostId, long installationDelayId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("INSERT INTO HOST_ON_SITE (SITE_ID, HOST_ID, HOST_ON_SITE_STATUS, INSTALLATION_DELAY_ID) VALUES (%s, %s, 'INSERTED', %s)", siteId, hostId, installationDelayId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateSiteHostRelation(long siteId, long hostId, long installationDelayId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_ON_SITE SET installation_delay_id=%s WHERE site_id=%s AND host_id = %s", installationDelayId, siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteHostFromSite(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'DELETED' WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("SELECT COUNT(*) AS HOST_COUNTER FROM HOST_ON_SITE WHERE HOST_ID = %s AND HOST_ON_SITE_STATUS <> \'DELETED\'", hostId);
            s.execute(sql);
            int hostInOtherSites = 0;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    hostInOtherSites = rs.getInt("HOST_COUNTER");
                }
            }
            if (hostInOtherSites == 0) {
                sql = String.format("UPDATE HOST SET RECORD_STATUS = 'DELETED', NETWORK_STATUS = 'DELETED' WHERE ID = %s", hostId);
                s.execute(sql);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteHostFromSiteInstantly(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM HOST_ON_SITE WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM TAG_ON_HOST WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM VERSION_ON_HOST WHERE host_id = %s", hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM OPERATION_ON_HOST WHERE host_id = %s", hostId);
            s.execute(sql);
            sql = String.format("DELETE FROM HOST WHERE ID = %s", hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public long getHostIdByName(String hostName) {
        try (Connection conn = dbPool.getConnection()) {
            try (Statement s = conn.createStatement()) {
                String sql = String.format("SELECT ID FROM HOST WHERE NAME = '%s'", escapeSqlLiteral(hostName));
                s.execute(sql);
                try (ResultSet rs = s.getResultSet()) {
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
    public JsonObject getUserLogView(int offset, int rowsOnPage, String filtersConditions,
                                     String sqlOrderByColumn, boolean isAdmin, String user) throws UnsupportedEncodingException {
        String sqlWhereConditions = parseFiltersFromHttpRequestToSqlConditions(filtersConditions);
        if (sqlOrderByColumn == null || sqlOrderByColumn.isEmpty()) {
            sqlOrderByColumn = "SERVER_LOGDATETIME DESC";
        }
        sqlOrderByColumn = String.format("ORDER BY %s, ID%s", checkSqlOrderBy(sqlOrderByColumn), sqlOrderByColumn.trim().toUpperCase().endsWith("DESC")? " DESC" : "");
        JsonObject result = new JsonObject();
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            // Non-admins only see operations of their own, of no user, or of the server itself
            if (!isAdmin && !sqlWhereConditions.matches("operation_id = '[0-9a-z@-]+'")) {
                sqlWhereConditions = String.format("WHERE (operation_id NOT IN (SELECT distinct operation_id FROM USERLOG u0 WHERE LOWER(ISNULL(u0.user_name, '')) NOT IN ('%s', '', 'dis_server')) " +
                                "OR operation_id IN (SELECT distinct operation_id FROM USERLOG u1 WHERE LOWER(u1.user_name) = '%s'))%s",
                        escapeSqlLiteral(user.toLowerCase()), escapeSqlLiteral(user.toLowerCase()), sqlWhereConditions.isEmpty() ? "" : String.format(" AND (%s)", sqlWhereConditions));
            } else if (!sqlWhereConditions.isEmpty()) {
                sqlWhereConditions = String.format("WHERE %s", sqlWhereConditions);
            }
            String sql = String.format("SELECT * FROM USERLOG %s %s OFFSET %s LIMIT %s", sqlWhereConditions, sqlOrderByColumn, offset, rowsOnPage);
            s.execute(sql);
            List<JsonObject> userLogs = new ArrayList<>();
            int userLogRecordCounter = 0;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    JsonObject userLogRecord = new JsonObject();
                    userLogRecord.put("id", rs.getString("ID"));
                    userLogRecord.put("server_logDateTime", String.valueOf(rs.getTimestamp("SERVER_LOGDATETIME")));
                    userLogRecord.put("agent_logDateTime", rs.getTimestamp("AGENT_LOGDATETIME") == null ? "" : String.valueOf(rs.getTimestamp("AGENT_LOGDATETIME")));
                    userLogRecord.put("level", rs.getString("LEVEL"));
                    userLogRecord.put("message", rs.getString("MESSAGE"));
                    userLogRecord.put("operation_id", rs.getString("OPERATION_ID"));
                    userLogRecord.put("version", rs.getString("VERSION"));
                    userLogRecord.put("hotfix", rs.getString("HOTFIX"));
                    userLogRecord.put("revision", rs.getString("REVISION"));
                    userLogRecord.put("tag", rs.getString("TAG"));
                    userLogRecord.put("user_name", rs.getString("USER_NAME"));
                    userLogRecord.put("target_site", rs.getString("TARGET_SITE"));
                    userLogRecord.put("target_host", rs.getString("TARGET_HOST"));
                    userLogRecord.put("source_ip", rs.getString("SOURCE_IP"));
                    userLogRecord.put("is_start", rs.getBoolean("IS_START"));
                    userLogs.add(userLogRecord);
                }
            }
            sql = String.format("SELECT count(*) FROM USERLOG %s", sqlWhereConditions);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    userLogRecordCounter = rs.getInt(1);
                }
            }
            result.put("value", userLogs);
            result.put("@odata.count", userLogRecordCounter);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }
    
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

    // Converts URL-encoded OData-style filter expressions into SQL conditions, and refuses any other SQL.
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

        if (!SQL_FILTER.matcher(result).matches()) {
            throw new UnsupportedEncodingException(String.format("Filter [%s] is not supported", filters));
        }
        return result;
    }

    private static String checkSqlOrderBy(String orderBy) throws UnsupportedEncodingException {
        if (orderBy != null && !orderBy.isEmpty() && !SQL_ORDER_BY.matcher(orderBy).matches()) {
            throw new UnsupportedEncodingException(String.format("Order [%s] is not supported", orderBy));
        }
        return orderBy;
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
                    "WHERE SITE_ID = ? AND VERSION_STATUS = 'ACTIVE') WHERE ID = ?")) {
                s.setLong(1, siteId);
                s.setLong(2, siteId);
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

    /**
     * Fails one host's record in an operation; the version's status on the site is left as it is.
     */
    @Override
    public void failHostInOperation(String operationId, String hostName) {
        try (Connection conn = dbPool.getConnection()) {
            execute(conn, "UPDATE OPERATION_ON_HOST SET VERSION_STATUS = 'FAILED', IS_COMPLETED = FALSE, IS_FAILED = TRUE, "
                    + "LAST_MODIFIED_DATETIME = CURRENT_TIMESTAMP() WHERE OPERATION_ID = ? AND HOST = ?", operationId, hostName);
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

    @Override
    public boolean isHostWithNameServerTagAbsent(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {

            String sql = String.format("SELECT CASEWHEN((SELECT COUNT(*) FROM HOST_ON_SITE "
                    + "WHERE SITE_ID = %s AND HOST_ON_SITE_STATUS = 'DELETED') = (SELECT COUNT(*) FROM HOST_ON_SITE WHERE SITE_ID = %s), "
                    + "1,"
                    + "SELECT COUNT(*) FROM HOST_ON_SITE hos LEFT JOIN TAG_ON_HOST toh ON toh.HOST_ID = hos.HOST_ID LEFT JOIN TAG t "
                    + "ON t.ID = toh.TAG_ID AND t.TEXT = 'NameServer' WHERE hos.SITE_ID = %s AND t.TEXT IS NOT NULL AND hos.HOST_ON_SITE_STATUS <> 'DELETED')",
                    siteId, siteId, siteId);

            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1) == 0;
                }
            }

            return true;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return true;
    }

    @Override
    public String getInitialOperationName(long siteId, VersionInfo vi) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql=String.format("SELECT INITIAL_OPERATION_NAME FROM VERSION_ON_SITE "
                    + "WHERE SITE_ID = %s AND VERSION_ID = (SELECT ID FROM VERSIONINFO WHERE VERSION = '%s' AND HOTFIX = %s AND REVISION = '%s')",
                    siteId, vi.getVersion(), vi.getHotfix() == null ? "''":String.format("'%s'", vi.getHotfix()), vi.getRevision());
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "UNKNOWN";
    }

    @Override
    public void updateHardwareKey(String host, String hostHardwareKey) {

        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql=String.format("MERGE INTO LICENSE_INFO (HOST, HOST_HARDWARE_KEY, LAST_MODIFIED_DATETIME, IS_VALID_KEYS) "
                    + "KEY(HOST) VALUES('%s', '%s', '%s', "
                    + "SELECT CASEWHEN((SELECT COUNT(*) FROM LICENSE_INFO WHERE HOST = '%s' AND HOST_HARDWARE_KEY = '%s') = 0, FALSE, "
                    + "SELECT IS_VALID_KEYS FROM LICENSE_INFO WHERE HOST = '%s'))"
                    , host, hostHardwareKey, dateFormatter.format(new Date()), host, hostHardwareKey, host);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void saveHostLicenseKeys(String hostName, String hwKey, String serverLicenseKey, String oneCutLicenseKey,
                                    String webServiceLicenseKey, String dispatchLicenseKey, String clientLicenseKey, boolean isValid) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("MERGE INTO LICENSE_INFO "
                            + "(HOST, HOST_HARDWARE_KEY, SERVER_LICENSE_KEY, ONECUT_LICENSE_KEY, WEBSERVICE_LICENSE_KEY, DISPATCH_LICENSE_KEY, CLIENT_LICENSE_KEY, LAST_MODIFIED_DATETIME, IS_VALID_KEYS) "
                            + "KEY(HOST) VALUES('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s)"
                    , hostName, hwKey, serverLicenseKey, oneCutLicenseKey, webServiceLicenseKey, dispatchLicenseKey, clientLicenseKey, dateFormatter.format(new Date()), isValid);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void setCounterForLicensingHosts(String siteName, int hostQty) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("DELETE FROM LICENSING_HOST_COUNTER WHERE SITE_NAME = '%s';INSERT INTO LICENSING_HOST_COUNTER (SITE_NAME, HOST_COUNTER) VALUES ('%s', %s)", siteName, siteName, hostQty);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public int decreaseLicensingHostCounter(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE LICENSING_HOST_COUNTER SET HOST_COUNTER = HOST_COUNTER-1 WHERE SITE_NAME = '%s'",siteName);
            s.execute(sql);
            sql = String.format("SELECT HOST_COUNTER FROM LICENSING_HOST_COUNTER WHERE SITE_NAME = '%s' LIMIT 1",siteName);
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
    public void setRefreshLicenseInProgress(String siteName, boolean isProgress) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE SITE SET REFRESH_LICENSE_IN_PROGRESS = %s, REFRESH_LICENSE_LAST_DATETIME = '%s' WHERE NAME = '%s'",
                    isProgress, dateFormatter.format(new Date()), siteName);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean getRefreshLicenseInProgress(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT REFRESH_LICENSE_IN_PROGRESS FROM SITE WHERE NAME = '%s'", siteName);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public long getRefreshLicenseLastModified(String siteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT REFRESH_LICENSE_LAST_DATETIME FROM SITE WHERE NAME = '%s'", siteName);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    Timestamp res = rs.getTimestamp(1);
                    return res == null?0:res.getTime();
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public String getCreator(long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT USER FROM SITE_USER WHERE SITE_NAME = "
                    + "(SELECT name FROM SITE WHERE ID = "
                    + "(SELECT SITE_ID FROM HOST_ON_SITE WHERE HOST_ID = %s))", hostId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    @Override
    public String getOwner(long siteId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT USER FROM SITE_USER WHERE "
            + "SITE_NAME = (SELECT name FROM SITE WHERE ID = %s)", siteId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    @Override
    public boolean isSiteRunning(long id) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("SELECT COUNT(*) FROM VERSION_ON_SITE "
                    + "WHERE VERSION_STATUS = 'RUNNING' AND SITE_ID = %s", id);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return rs.getLong(1) > 0;
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void updateCyvivioServiceStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET DALETSERVICE_STATUS = '%s', DALETSERVICE_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateNameServiceStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET NAMESERVICE_STATUS = '%s', NAMESERVICE_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateCredentialStatus(long siteId, long hostId, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET CREDENTIAL_STATUS = '%s', CREDENTIAL_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateOsStatus(long siteId, long hostId, String os, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET %s OS_STATUS = '%s', OS_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    (os != null && !os.isEmpty()) ? String.format("OS = '%s',", os):"",
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateDiskStatus(long siteId, long hostId, Long freeSpace, Long diskSize, String status) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE HOST_SERVICES SET %s %s DISK_STATUS = '%s', DISK_STATUS_LAST_MODIFIED = '%s' "
                    + "WHERE SITE_ID = %s AND HOST_ID = %s",
                    (freeSpace == null) ? "":String.format("FREE_SPACE = %s,", freeSpace),
                    (diskSize == null) ? "":String.format("DISK_SIZE = %s,", diskSize),
                    status, dateFormatter.format(new Date()), siteId, hostId);
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public HostDetails getHostDetails(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql =String.format("SELECT * FROM HOST_SERVICES WHERE SITE_ID = %s AND HOST_ID = %s", siteId, hostId);
            s.execute(sql);
            try (ResultSet rs = s.getResultSet()) {
                if (rs.next()) {
                    return new HostDetails(rs);
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void setCheckingStatuses(long siteId, long hostId, boolean credentials, boolean os, boolean diskSize, boolean cyvivioService, boolean nameService) {
        String date = dateFormatter.format(new Date());
        String updateExpression = (
                (credentials ? String.format("CREDENTIAL_STATUS = '%s', CREDENTIAL_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date):("")) +
                (os          ? String.format("OS_STATUS = '%s', OS_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (diskSize    ? String.format("DISK_STATUS = '%s', DISK_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (cyvivioService? String.format("DALETSERVICE_STATUS = '%s', DALETSERVICE_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "") +
                (nameService ? String.format("NAMESERVICE_STATUS = '%s', NAMESERVICE_STATUS_LAST_MODIFIED = '%s', ", "CHECKING", date) : "")).trim();

        if (!updateExpression.isEmpty()) {
            // drop the trailing comma
            updateExpression = updateExpression.substring(0, updateExpression.length() - 1);
            try (Connection conn = dbPool.getConnection();
                 Statement s = conn.createStatement()) {
                    String sql = String.format("UPDATE HOST_SERVICES SET %s "
                            + "WHERE SITE_ID = %s AND HOST_ID = %s",
                            updateExpression,
                            siteId, hostId);
                    s.execute(sql);
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void createHostCyvivioServicesStatusRecord(long siteId, long hostId) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String date = dateFormatter.format(new Date());
            String sql = String.format("INSERT INTO HOST_SERVICES (SITE_ID, HOST_ID, "
                            + "CREDENTIAL_STATUS, CREDENTIAL_STATUS_LAST_MODIFIED, "
                            + "DALETSERVICE_STATUS, DALETSERVICE_STATUS_LAST_MODIFIED, "
                            + "NAMESERVICE_STATUS, NAMESERVICE_STATUS_LAST_MODIFIED, "
                            + "OS, OS_STATUS, OS_STATUS_LAST_MODIFIED, "
                            + "DISK_SIZE, FREE_SPACE, DISK_STATUS, DISK_STATUS_LAST_MODIFIED) "
                            + "VALUES(%s, %s, "
                            + "'%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s, %s, '%s', '%s')",
                                siteId, hostId,
                                "", date, "", date, "", date, "", "", date, 0, 0, "", date);
            s.execute(sql);
        }catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void updateHostOperationsAndLogs(String oldSiteName, String newSiteName) {
        try (Connection conn = dbPool.getConnection();
             Statement s = conn.createStatement()) {
            String sql = String.format("UPDATE OPERATION_ON_HOST SET SITE = '%s' WHERE SITE = '%s';UPDATE USERLOG SET TARGET_SITE = '%s' WHERE TARGET_SITE = '%s'",
                    escapeSqlLiteral(newSiteName), escapeSqlLiteral(oldSiteName), escapeSqlLiteral(newSiteName), escapeSqlLiteral(oldSiteName));
            s.execute(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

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
        String sqlCmd = String.format("%s%s%s", selectAndWhere, orderBy == null || orderBy.isEmpty() ? "" : String.format(" ORDER BY %s", checkSqlOrderBy(orderBy)), paging);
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
