/*
 * Wraps one SQL Server JDBC connection, opened from a full URL or from parts assembled by getUrl.
 * When a trusted connection is requested with a user name, the connection is opened under Windows
 * impersonation of that domain user. Once connected, callers run single statements (results become
 * lists of column-name maps), batches, ScriptRunner scripts or GO-separated files. Each operation
 * first checks that the connection field is set and fails with "Connection not initiated"
 * otherwise. The driver class is loaded once in a static block, and every connect path refuses to
 * run if that load failed.
 */
package com.cyvivio.core;

import com.cyvivio.datamodel.FQDN;
import com.cyvivio.utilities.NslookupUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class SqlExecutor implements AutoCloseable, Closeable {

    private static final Logger logger = LoggerFactory.getLogger(SqlExecutor.class.getName());
    private static final String MICROSOFT_SQL_SERVER_JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String CONNECTION_NOT_INITIATED = "Connection not initiated";
    /**
     * Set to true by the static initializer only when the driver class loads; nothing resets it.
     */
    private static boolean driverLoaded = false;

    static {
        try {
            Class.forName(MICROSOFT_SQL_SERVER_JDBC_DRIVER);
            driverLoaded = true;
        } catch (ClassNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null) {
                // Removes password=value segments, case-insensitively and up to and including the
                // next semicolon, from the logged message. For example "user=a;password=x;db=b"
                // becomes "user=a;db=b".
                msg = msg.replaceAll("(?i)password=[^;]*;?","");
                e = new ClassNotFoundException(msg, e);
            }
            logger.error("Cant load SQL server connection driver", e);
        }
    }

    /**
     * Null until a connect succeeds; isDisconnected treats null as not connected.
     */
    private Connection connection;
    /**
     * Set only after a successful logon and impersonation; close reverts it, and so does a failed
     * tryConnect.
     */
    private IWindowsImpersonationContext impersonationContext;

    /**
     * Leaves the executor unconnected; connect must succeed before any SQL method can be used.
     */
    public SqlExecutor() {
    }

    public SqlExecutor(String sqlConnectionString, String userName, String password,
                       boolean trustedConnection) throws SQLException {
        tryConnect(sqlConnectionString, userName, password, trustedConnection);
    }

    public SqlExecutor(String sqlServerName, String databaseName, String instanceName,
                       String userName, String password, long port, boolean trustedConnection) throws SQLException {
        tryConnect(sqlServerName, databaseName, instanceName, userName, password, port, trustedConnection);
    }

    public static boolean isDriverLoaded() {
        return driverLoaded;
    }

    private static boolean stringIsNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Non-throwing variant of tryConnect. It logs and returns false when the driver is missing or
     * on any failure, and assigns the connection field only on success.
     */
    public boolean connect(String sqlServerName, String databaseName, String instanceName,
                           String userName, String password, long port, boolean trustedConnection) {
        if (!isDriverLoaded()) {
            logger.error("SQL server connection driver is not loaded");
            return false;
        }
        String sqlConnectionString = getUrl(sqlServerName, instanceName, databaseName, userName, password, port, trustedConnection);
        try {
            // Impersonation runs first, so the connection is opened while the thread carries the
            // impersonated identity. With a null user name no impersonation happens, and the
            // process identity is used.
            if (trustedConnection == true && userName != null) {
                impersonateUser(userName, password);
            }
            this.connection = DriverManager.getConnection(sqlConnectionString);
            return true;
        } catch (Exception e) {
            logger.error("Open SQL connection failed", e);
            return false;
        }
    }

    private void tryConnect(String sqlServerName, String databaseName, String instanceName,
                            String userName, String password, long port, boolean trustedConnection) throws SQLException {
        if (!isDriverLoaded()) {
            throw new SQLException("SQL server connection driver is not loaded");
        }
        String sqlConnectionString = getUrl(sqlServerName, instanceName, databaseName, userName, password, port, trustedConnection);
        try {
            if (trustedConnection == true && userName != null) {
                impersonateUser(userName, password);
            }
            this.connection = DriverManager.getConnection(sqlConnectionString);

        } catch (Exception e) {
            // Reverts an impersonation that succeeded before getConnection failed, so the thread
            // does not keep the other identity.
            if (this.impersonationContext != null) {
                this.impersonationContext.revertToSelf();
                this.impersonationContext = null;
            }
            throw new SQLException("Open SQL connection failed", e);
        }
    }

    /**
     * Same flow as the parts-based overload, but takes a prebuilt JDBC URL.
     */
    private void tryConnect(String sqlConnectionString, String userName, String password, boolean trustedConnection) throws SQLException {
        if (!isDriverLoaded()) {
            throw new SQLException("SQL server connection driver is not loaded");
        }
        try {
            if (trustedConnection == true && userName != null) {
                impersonateUser(userName, password);
            }
            this.connection = DriverManager.getConnection(sqlConnectionString);

        } catch (Exception e) {
            if (this.impersonationContext != null) {
                this.impersonationContext.revertToSelf();
                this.impersonationContext = null;
            }
            throw new SQLException("Open SQL connection failed", e);
        }
    }

    /**
     * Splits the name into user and domain with NslookupUtil, logs on with the password and keeps
     * the impersonation context for a later revert. Any failure is logged and rethrown with the
     * user name in the message.
     */
    private void impersonateUser(String userName, String password) throws Exception {
        try {
            WindowsAuthProviderImpl provider = new WindowsAuthProviderImpl();
            FQDN userAndDomain = NslookupUtil.parseUserName(userName);
            String username = userAndDomain.getUserName();
            String domain = userAndDomain.getDomainName();
            logger.info("user for logon+impersonate: {}", userName);
            // logon type 8 (network cleartext), default logon provider 0
            IWindowsIdentity windowsIdentity = provider.logonDomainUserEx(username, domain, password, 8, 0);
            this.impersonationContext = windowsIdentity.impersonate();
        } catch (Exception ex) {
            logger.error("Can't impersonate user:" + userName);
            throw new Exception("Cant impersonate user:" + userName, ex);
        }
    }

    public static String getUrl(String sqlServerName, String instanceName, String databaseName, String userName,
                                String password, long port, boolean trustedConnection) {
        if (trustedConnection) {
            return "jdbc:sqlserver://" + sqlServerName + (port > 0 ? (":" + port) : "") + ";databaseName=" + databaseName
                    + (instanceName != null ? (";instanceName=" + instanceName) : "") + ";integratedSecurity=true;selectMethod=cursor;responseBuffering=adaptive";
        } else {
            return "jdbc:sqlserver://" + sqlServerName + (port > 0 ? (":" + port) : "") + ";databaseName=" + databaseName
                    + (stringIsNullOrEmpty(userName) ? "" : (";user=" + userName))
                    + (stringIsNullOrEmpty(password) ? "" : (";password=" + password))
                    + (stringIsNullOrEmpty(instanceName) ? "" : (";instanceName=" + instanceName)) + ";selectMethod=cursor";
        }
    }

    /**
     * Runs the statement with execute and converts the first result set, if the statement produces
     * one.
     */
    public List<Map<String, Object>> executeSql(String sqlContent) throws IOException {
        return doExecuteSql(sqlContent, false);
    }

    private List<Map<String, Object>> doExecuteSql(String sqlContent, boolean resultSetExpected) throws IOException {
        List<Map<String, Object>> result;

        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }

        try (PreparedStatement s = this.connection.prepareStatement(sqlContent,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

            // Two modes. Without an expected result set, execute runs and getResultSet returns
            // null for update counts, giving an empty list. With an expected result set,
            // executeQuery is used directly.
            if (!resultSetExpected) {
                s.execute();
            }
            logger.debug(sqlContent);
            try (ResultSet rs = resultSetExpected ? s.executeQuery() : s.getResultSet()) {

                if (rs == null) {
                    return new ArrayList<>();
                }

                result = resultSetToArrayList(rs);

            }
        } catch (SQLException e) {
            // SQL failures surface as IOException, with the SQLException kept as the cause.
            throw new IOException(e);
        }

        return result;
    }

    public List<Map<String, Object>> executeSqlFromResources(String fileName) throws IOException {
        logger.debug("executeSqlFromResources {}", fileName);
        return doExecuteSqlFromResources(fileName, false);
    }

    public List<Map<String, Object>> executeSqlFromResources(String fileName, boolean resultSetExpected) throws IOException {
        return doExecuteSqlFromResources(fileName, resultSetExpected);
    }

    /**
     * Runs all commands as one batch and then commits. Auto-commit is switched off for the run if
     * it was on, and restored in finally. Rollback on failure happens only when this method
     * changed auto-commit itself; if the caller had already disabled it, the commit still happens
     * but rollback is left to the caller.
     */
    public int[] exequteBatch(List<String> commands) throws IOException {

        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }

        try (Statement s = this.connection.createStatement()) {

            // Boxed so the handlers can tell whether getAutoCommit itself threw (still null), and
            // then skip rollback and restore.
            Boolean autoCommit = null;
            try {
                autoCommit = this.connection.getAutoCommit();
                if (autoCommit) {
                    // If auto-commit mode, switch to batch transaction mode
                    this.connection.setAutoCommit(false);
                }

                for (String command : commands) {
                    s.addBatch(command);
                }

                // One update count per command, in the order the commands were added.
                int[] result = s.executeBatch();
                this.connection.commit();

                return result;
            } catch (SQLException e) {
                if (autoCommit != null && autoCommit) {
                    this.connection.rollback();
                }
                throw e;
            } finally {
                if (autoCommit != null && autoCommit) {
                    this.connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Only disables auto-commit. commitTransaction or rollbackTransaction must follow, and neither
     * turns auto-commit back on.
     */
    public void beginTransaction() throws IOException, SQLException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }
        this.connection.setAutoCommit(false);
    }

    public void commitTransaction() throws IOException, SQLException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }
        this.connection.commit();
    }

    public void rollbackTransaction() throws IOException, SQLException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }
        this.connection.rollback();
    }

    /**
     * Runs the whole string as a script through MyBatis ScriptRunner on this connection.
     */
    public void executeBatchFromString(String sqlString) throws IOException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }

        try (Reader targetReader = new StringReader(sqlString)) {
            ScriptRunner scriptRunner = new ScriptRunner(this.connection);
            scriptRunner.runScript(targetReader);
        }
    }

    /**
     * Loads each name from the sql/ classpath folder and runs it as a script, then commits once
     * after all files have run. Auto-commit is switched off for the run and restored afterwards if
     * it was on. A missing resource contributes an empty script.
     */
    public void executeBatchFromResourceFiles(List<String> files) throws IOException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }
        try {
            Boolean autoCommit = null;
            try {
                autoCommit = this.connection.getAutoCommit();

                if (autoCommit) {
                    // If auto-commit mode, switch to batch transaction mode
                    this.connection.setAutoCommit(false);
                }
                for (String file : files) {
                    String sql = getStringFromSqlResource(file);
                    try (Reader targetReader = new StringReader(sql)) {
                        ScriptRunner scriptRunner = new ScriptRunner(this.connection);
                        scriptRunner.runScript(targetReader);
                    }
                }
                this.connection.commit();
            } finally {
                if (autoCommit != null && autoCommit) {
                    this.connection.setAutoCommit(true);
                }
            }

        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private List<Map<String, Object>> doExecuteSqlFromResources(String fileName, boolean resultSetExpected) throws IOException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }
        String sqlContent = getStringFromSqlResource(fileName);
        return doExecuteSql(sqlContent, resultSetExpected);
    }

    /**
     * Reads sql/<fileName> from the classpath as UTF-8. A missing resource gives an empty string
     * rather than an error.
     */
    private String getStringFromSqlResource(String fileName) throws IOException {
        ClassLoader classLoader = getClass().getClassLoader();
        String sqlContent = "";
        try (InputStream inputStream = classLoader.getResourceAsStream("sql/" + fileName)) {
            if (inputStream != null)
                sqlContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Load sql file from resources failed", e);
            throw e;
        }
        return sqlContent;
    }

    /**
     * Reads a file from the file system and switches to the target database. It then accumulates
     * lines and executes each block when a line equal to GO (ignoring case) ends it. Blocks
     * containing "CREATE USER" are skipped, and text after the last GO is never executed.
     */
    public void executeSqlFromFileForTargetDatabase(String targetDatabase, String fileName) throws IOException, SQLException {
        if (isDisconnected()) {
            throw new IOException(CONNECTION_NOT_INITIATED);
        }

        String line;
        StringBuilder sb = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(fileName));
             Statement s = this.connection.createStatement()) {
            line = br.readLine();

            // closing brackets are doubled so the name stays inside the bracketed identifier
            String quotedDatabase = targetDatabase == null ? null : targetDatabase.replace("]", "]]");
            // For example the name my]db becomes USE [my]]db]; a null name produces USE [null].
            s.execute(String.format("USE [%s]", quotedDatabase));
            while (line != null) {
                // The whole line must equal GO apart from case, so " GO" or "GO;" is appended as
                // ordinary SQL.
                if (line.equalsIgnoreCase("GO")) {
                    if (!sb.toString().contains("CREATE USER")) {
                        s.execute(sb.toString());
                    }
                    sb.setLength(0);
                } else {
                    sb.append(line).append("\n");
                }

                line = br.readLine();
            }
        }
    }

    /**
     * Each row becomes a map from column name to value, so duplicate column names keep only the
     * last value. The capacity of 50 is only a sizing hint.
     */
    private List<Map<String, Object>> resultSetToArrayList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columnsQty = md.getColumnCount();

        List<Map<String, Object>> list = new ArrayList<>(50);
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>(columnsQty);
            for (int i = 1; i <= columnsQty; ++i) {
                // JDBC columns are numbered from 1, so the loop runs from 1 to the column count
                // inclusive.
                row.put(md.getColumnName(i), rs.getObject(i));
            }
            list.add(row);
        }

        return list;
    }

    private boolean isDisconnected() {
        return this.connection == null;
    }

    /**
     * The caller owns the returned statement and must close it.
     */
    public Statement createStatement() throws SQLException {
        if (isDisconnected()) {
            throw new SQLException(CONNECTION_NOT_INITIATED);
        }
        return this.connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (isDisconnected()) {
            throw new SQLException(CONNECTION_NOT_INITIATED);
        }
        return this.connection.prepareStatement(sql);
    }

    /**
     * Revert runs in finally, so the thread's identity is restored even when closing the
     * connection throws.
     */
    @Override
    public void close() throws IOException {
        try {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
        } finally {
            if (this.impersonationContext != null) {
                this.impersonationContext.revertToSelf();
            }
        }
    }
}
