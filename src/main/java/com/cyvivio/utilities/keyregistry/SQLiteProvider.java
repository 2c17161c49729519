/*
 * Keeps a tree of keys (TableKey rows linked by ParentId and addressed by backslash-separated
 * Path) and their named values (TableValue rows keyed by KeyId) in one SQLite file, reached
 * through a single JDBC connection. Every read and write goes through a few query helpers. Outside
 * a transaction, each helper first moves to a newer database file if one is reported. On a SQLite
 * corruption error it marks the file, switches to a replacement or restores a backup, then
 * retries, at most MAX_RECURSION_DEPTH times. Inside doTransaction the helpers only rethrow, and
 * doTransaction recovers and reruns the whole callable. The connection and the current file path
 * are shared state that recovery may replace at any call.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.Pair;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbBackupException;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;
import org.sqlite.SQLiteOpenMode;

/**
 * Implements AutoCloseable so try-with-resources releases the connection through close, which only
 * delegates to closeConnection.
 */
public class SQLiteProvider implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SQLiteProvider.class);

    /**
     * Prefix of the message thrown by every retrying method once its depth passes the limit; the
     * limit value is appended to it.
     */
    private static final String EXCEED_MAX_RECURSION_DEPTH_KEY = "Exceeded max recursion depth: ";

    /**
     * Chooses how a connection is opened: READ opens the file read-only and WRITE opens it in
     * full-mutex mode. In sqLiteCorruptionHandler, READ also allows an interim read-only switch to
     * the latest backup.
     */
    public enum DbAccessMode {
        READ,
        WRITE
    }

    /**
     * SQLite result codes that isCorruptionErrorCode treats as a damaged or unreachable database;
     * any other code is rethrown to the caller unchanged.
     */
    private enum SQLiteErrorCode {
        SQLITE_CORRUPT(11),
        SQLITE_CORRUPT_VTAB(267),
        SQLITE_IOERR(10),
        SQLITE_NOTFOUND(12),
        SQLITE_CANTOPEN(14),
        SQLITE_PROTOCOL(15),
        SQLITE_NOTADB(26);

        private final int errorCode;

        SQLiteErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }


    /**
     * The one connection that all statements use. It is null between closeConnection and the next
     * initConnection, and recovery or switchToNewerDbIfAny may replace it with a connection to
     * another file.
     */
    private Connection dbConnection;
    /**
     * Not final: switchToNewerDbIfAny, the coordinated recovery branch and backup restore all
     * repoint it. Every later reconnect, including the one in doTransaction's finally block, reads
     * this field.
     */
    private String sqLiteDbPath;

    /**
     * Selects the recovery branch in sqLiteCorruptionHandler: true waits for another process to
     * bring a new database online, and false restores the latest backup locally.
     */
    private final boolean requireCoordinatingProcess;

    /**
     * Each retrying method starts at depth 0 and throws once depth exceeds 10, so a statement gets
     * at most 11 attempts (depths 0 through 10).
     */
    private static final int MAX_RECURSION_DEPTH = 10;

    /**
     * Opens a write connection at once, so an empty path or a driver failure surfaces here as
     * SQLException.
     */
    SQLiteProvider(String sqLiteDbPath, boolean requireCoordinatingProcess) throws SQLException {
        this.sqLiteDbPath = sqLiteDbPath;
        // keep com.mchange logging to errors only
        Configurator.setLevel("com.mchange", Level.ERROR);

        this.requireCoordinatingProcess = requireCoordinatingProcess;
        // Must follow the field assignments above, because initConnection's callers and the
        // recovery code rely on sqLiteDbPath being set.
        dbConnection = initConnection(this.sqLiteDbPath, DbAccessMode.WRITE);
    }

    private Connection initConnection(String dbFilePath, DbAccessMode accessMode) throws SQLException {
        // Only the empty string is rejected here; whether a non-empty path exists is left to the
        // driver.
        if (dbFilePath.isEmpty()) {
            throw new SQLException("Cannot open sqLite database file. Path does not exist.");
        }

        // Shared cache, WAL journaling, FULL synchronous writes and a 1000 ms busy timeout apply
        // to every connection this class opens, read-only backup connections included.
        SQLiteConfig config = new SQLiteConfig();
        config.setSharedCache(true);
        config.setOpenMode(accessMode == DbAccessMode.READ ? SQLiteOpenMode.READONLY : SQLiteOpenMode.FULLMUTEX);
        config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        config.setBusyTimeout("1000");

        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite:
            // URL.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("JDBC error: {}", e.getMessage());
            logger.debug(e.getMessage(), e);
            throw new SQLException(e);
        }
        Connection connection;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath, config.toProperties());
            // Serializable isolation applies to the transactions that doTransaction opens by
            // turning off autocommit.
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        } catch (SQLException e) {
            logger.error("JDBC error: {}", e.getMessage());
            logger.debug(e.getMessage(), e);
            // The rethrown exception is a plain SQLException that wraps the original, so the catch
            // blocks for SQLiteException in the query helpers do not match failures to open a
            // connection.
            throw new SQLException(e);
        }
        return connection;
    }

    /**
     * Safe to call repeatedly: the field is set to null after closing, so a second call does
     * nothing. Any statement run afterwards needs initConnection first.
     */
    public void closeConnection() throws SQLException {
        if (dbConnection != null) {
            dbConnection.close();
            dbConnection = null;
        }
    }

    String getPathToDbFile() {
        return sqLiteDbPath;
    }

    /**
     * The id is formatted into the SQL text with %d, so it cannot alter the query. The full list
     * is returned, and getOrCreateKeyRow treats an empty list as a failed insert.
     */
    private List<KeyRowObject> getKeyRowById(int rowId, boolean inTransaction) throws SQLException {
        logger.debug("Getting key row for id {}; Db = {}", rowId, sqLiteDbPath);

        String query = String.format("SELECT TableKey.Id, TableKey.ParentId, TableKey.Name, TableKey.Path from TableKey WHERE TableKey.Id = '%d';",
                                     rowId);
        return keyResultSetToArrayList(query, inTransaction, 0);
    }

    /**
     * Quotes in the path are doubled before it is embedded. Returns the first matching row, or
     * null when no key has exactly this path.
     */
    KeyRowObject getKeyRowByPath(String keyPath, boolean inTransaction) throws SQLException {
        logger.debug("Getting key row by path {}; Db = {}", keyPath, sqLiteDbPath);

        String query = String.format("SELECT TableKey.Id, TableKey.ParentId, TableKey.Name, TableKey.Path from TableKey WHERE TableKey.Path = '%s';",
                                     escapeSqlString(keyPath));
        return nullOrFirstElement(keyResultSetToArrayList(query, inTransaction, 0));
    }

    /**
     * Looks up one value by owning key and name; when several rows match, only the first is
     * returned, and null is returned when none match.
     */
    ValueRowObject getDataValueByName(int parentKeyId, String name, boolean inTransaction) throws SQLException {
        logger.debug("Getting data value by name - parentKeyId = {}; name = {}; Db = {}", parentKeyId, name, sqLiteDbPath);

        String query = String.format("SELECT rowid, KeyId, Name, Type, Data FROM TableValue WHERE KeyId = '%d' AND Name = '%s';",
                                     parentKeyId,
                                     escapeSqlString(name));
        return nullOrFirstElement(valueResultSetToArrayList(query, inTransaction));
    }

    /**
     * Returns raw rows plus column names rather than ValueRowObjects. It always runs as a
     * non-transactional read, so it may switch to a newer database first and retry after
     * corruption.
     */
    public Pair<List<List<Object>>, List<String>> getDataValues(int parentKeyId) throws SQLException {
        logger.debug("Getting data values for parent key {}; Db = {}", parentKeyId, sqLiteDbPath);

        String query = String.format("SELECT rowid, KeyId, Name, Type, Data FROM TableValue WHERE KeyId = '%d';", parentKeyId);
        return getValuesAndColumnsDataVector(query, false, 0);
    }

    /**
     * The int type is boxed to Integer and bound with setInt; the other arguments are bound in the
     * order keyId, name, type, data.
     */
    void insertValue(int keyId, String name, int type, String data, boolean inTransaction) throws SQLException {
        logger.debug("Inserting value - keyID: {}; name: {}; type: {}; data: {}; Db = {}", keyId, name, type, data, sqLiteDbPath);

        executeUpdateStatement("INSERT INTO TableValue (KeyId, Name, Type, Data) VALUES (?, ?, ?, ?)",
                               inTransaction,
                               0,
                               keyId,
                               name,
                               type,
                               data);
    }

    /**
     * INSERT OR REPLACE deletes any existing row that would break a uniqueness constraint of
     * TableValue before inserting, so which rows count as duplicates depends on the table's
     * constraints.
     */
    void insertOrUpdateValue(int keyId, String name, int type, String data, boolean inTransaction) throws SQLException {
        logger.debug("Inserting value - keyID: {}; name: {}; type: {}; data: {}; Db = {}", keyId, name, type, data, sqLiteDbPath);

        String query = "INSERT OR REPLACE INTO TableValue (KeyId, Name, Type, Data) VALUES (?, ?, ?, ?)";
        executeUpdateStatement(query, inTransaction, 0, keyId, name, type, data);
    }

    /**
     * Only cellValue and id are bound; columnName becomes part of the SQL text itself, and
     * cellValue is always bound as a string.
     */
    void updateValue(int id, String columnName, String cellValue, boolean inTransaction) throws SQLException {
        logger.debug("Updating value - rowid: {}; column: {}; value: {}; Db = {}", id, columnName, cellValue, sqLiteDbPath);

        executeUpdateStatement(String.format("UPDATE TableValue SET %s = ? WHERE rowid = ?", columnName),
                               inTransaction,
                               0,
                               cellValue,
                               id);
    }

    /**
     * Copies every value row of the source key under the target key in one statement. targetKeyId
     * is bound first because the first placeholder sits in the SELECT list. Rows that conflict
     * with existing target rows are replaced.
     */
    private void mergeAllValuesForKey(int sourceKeyId, int targetKeyId, boolean inTransaction) throws SQLException {
        logger.debug("Merging values from key: {} to key: {}; Db = {}", sourceKeyId, targetKeyId, sqLiteDbPath);

        executeUpdateStatement(
                "INSERT OR REPLACE INTO TableValue (KeyId, Name, Type, Data) SELECT ?, TableValue.Name, TableValue.Type, TableValue.Data FROM TableValue WHERE TableValue.KeyId = ?",
                inTransaction,
                0,
                targetKeyId,
                sourceKeyId);
    }

    /**
     * Deletes by SQLite rowid, the id carried by ValueRowObject and the first column of
     * getDataValues.
     */
    void deleteValue(int rowIdToDelete, boolean inTransaction) throws SQLException {
        logger.debug("Deleting value where rowid: {}; Db = {}", rowIdToDelete, sqLiteDbPath);

        executeUpdateStatement("DELETE FROM TableValue WHERE TableValue.rowid = ?",
                               inTransaction,
                               0,
                               rowIdToDelete);
    }

    /**
     * Treats keys whose ParentId is 0 as roots and returns all of them.
     */
    public List<KeyRowObject> getRootKey() throws SQLException {
        logger.debug("Getting root key; Db = {}", sqLiteDbPath);
        String query = "SELECT TableKey.Id, TableKey.ParentId, TableKey.Name, TableKey.Path from TableKey WHERE TableKey.ParentId = 0;";
        return keyResultSetToArrayList(query, false, 0);
    }

    /**
     * Outside a transaction the cascade is wrapped in its own doTransaction, with false passed so
     * the switch to a newer database happens once at the start. Any failure is rewrapped as
     * SQLException.
     */
    private void deleteKey(int rowId, boolean inTransaction) throws SQLException {
        logger.debug("Deleting key with id: {}; Db = {}", rowId, sqLiteDbPath);

        if (!inTransaction) {
            try {
                doTransaction(() -> {
                    deleteKeyInternal(rowId, true);
                    return 0;
                }, false);
            } catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
        else {
            // Already inside a transaction: delete directly so the caller's commit or rollback
            // covers the whole cascade.
            deleteKeyInternal(rowId, inTransaction);
        }
    }

    /**
     * Deletes the key row and its values, then finds the children and deletes each subtree
     * depth-first. Children are still found after the parent row is gone because the query matches
     * on their own ParentId column.
     */
    private void deleteKeyInternal(int rowId, boolean inTransaction) throws SQLException {
        String query1 = "DELETE FROM TableKey WHERE TableKey.Id = ?;";
        executeUpdateStatement(query1, inTransaction, 0, rowId);

        String query2 = "DELETE FROM TableValue WHERE TableValue.KeyId = ?;";
        executeUpdateStatement(query2, inTransaction, 0, rowId);

        List<KeyRowObject> childRowsData = getChildKeysInternal(rowId, "", inTransaction);
        for (KeyRowObject data : childRowsData) {
            deleteKey(data.getId(), inTransaction);
        }
    }

    /**
     * Entry point that starts the retry depth at 0.
     */
    private int insertNewKey(int parentId, String name, String path, boolean inTransaction) throws SQLException {
        return insertNewKeyRecursive(parentId, name, path, inTransaction, 0);
    }
    /**
     * Inserts one key row and returns the id SQLite assigned, or -1 if no generated key came back.
     * Outside a transaction a corruption error triggers recovery and a retry with depth + 1;
     * inside one the error is rethrown.
     */
    private int insertNewKeyRecursive(int parentId, String name, String path, boolean inTransaction, int recursionDepth) throws SQLException {
        logger.debug("Inserting new key - parentId: {}; name: {}; path: {}; Db = {}", parentId, name, path, sqLiteDbPath);

        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new SQLException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        if (!inTransaction) {
            switchToNewerDbIfAny();
        }

        // Passing NULL for Id lets SQLite assign the next id, which the statement then returns
        // through getGeneratedKeys.
        String query = String.format("INSERT INTO %s (Id, ParentId, Name, Path) VALUES (NULL, ?, ?, ?);", "TableKey");

        try (PreparedStatement stmt = dbConnection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, parentId);
            stmt.setString(2, name);
            stmt.setString(3, path);

            stmt.executeUpdate();

            try (ResultSet resultSet = stmt.getGeneratedKeys()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else {
                    return -1;
                }
            }
        } catch (SQLiteException ex) {
            if (!inTransaction) {
                try {
                    sqLiteCorruptionHandler(ex, DbAccessMode.WRITE);
                    return insertNewKeyRecursive(parentId, name, path, inTransaction, recursionDepth + 1);
                } catch (ConfigurationDbBackupException | ConfigurationDbCorruptedException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Public form of the child lookup; it always runs outside a transaction, so it may switch
     * databases and retry.
     */
    public List<KeyRowObject> getChildKeys(int parentId, String newKeyPattern) throws SQLException {
        return getChildKeysInternal(parentId, newKeyPattern, false);
    }

    /**
     * With an empty pattern, all direct children are returned. Otherwise only children whose Name
     * starts with the pattern are returned: %% in the format becomes a literal % wildcard, so
     * "Sub" yields LIKE 'Sub%' and matches "Sub" and "Subkey". Only quotes are escaped, so % or _
     * inside the pattern also act as wildcards.
     */
    private List<KeyRowObject> getChildKeysInternal(int parentId, String newKeyPattern, boolean inTransaction) throws SQLException {
        logger.debug("Getting child keys for parent row {}; Db = {}", parentId, sqLiteDbPath);

        String query;
        if (newKeyPattern.isEmpty()) {
            query = String.format("SELECT TableKey.Id, TableKey.ParentId, TableKey.Name, TableKey.Path from TableKey WHERE TableKey.ParentId = '%d';", parentId);
        } else {
            query = String.format("SELECT TableKey.Id, TableKey.ParentId, TableKey.Name, TableKey.Path from TableKey WHERE TableKey.ParentId = %d AND TableKey.Name LIKE '%s%%';", parentId, escapeSqlString(newKeyPattern));
        }
        return keyResultSetToArrayList(query, inTransaction, 0);
    }

    /**
     * An empty name updates only the Path column, which suits moving a key while keeping its name.
     * Both statements run outside a transaction.
     */
    public void updateKeyNameAndPath(int rowId, String name, String path) throws SQLException {
        logger.debug("Updating key name and path - rowId: {}; name: {}; path: {}; Db = {}", rowId, name, path, sqLiteDbPath);

        if (name.isEmpty()) {
            executeUpdateStatement("UPDATE TableKey SET Path = ? WHERE Id = ?", false, 0, path, rowId);
        }
        else {
            executeUpdateStatement("UPDATE TableKey SET Name = ?, Path = ? WHERE Id = ?", false, 0, name, path, rowId);
        }
    }
    /**
     * The source must exist. An existing target is deleted with its whole subtree and then
     * recreated along with any missing ancestors, before values and children are copied.
     * copyKeysRecursively always passes inTransaction true, so its statements neither switch
     * databases nor recover on their own.
     */
    void copyKeyInternal(String source, String target, boolean inTransaction) throws SQLException, OperationFailedException {
        KeyRowObject sourceKeyRow = getKeyRowByPath(source, inTransaction);
        if (sourceKeyRow == null) {
            throw new OperationFailedException("copyKey->Source key does not exists: '" + source + "'");
        }

        KeyRowObject targetKeyRow = getKeyRowByPath(target, inTransaction);
        if (targetKeyRow != null) {
            // deleting the target key if exists
            logger.warn("copyKey->Target key already exists, trying to delete target key...");
            // Passing true deletes directly instead of opening a nested doTransaction.
            deleteKey(targetKeyRow.getId(), true);
        }
        // creating target key
        targetKeyRow = getOrCreateKeyRow(target, inTransaction);

        if (targetKeyRow == null) {
            throw new OperationFailedException("copyKey->Failed to create target key: '" + target + "'");
        }

        copyKeysRecursively(sourceKeyRow, targetKeyRow);
    }
    /**
     * Runs the lookup and the cascade as one transaction. Any failure, a missing key included,
     * reaches the caller as DeletingRegKeyException.
     */
    void deleteKey(String key, boolean inTransaction) throws DeletingRegKeyException {
        try {
            doTransaction(() -> {
                deleteKeyInternal(key, true);
                return 0;
            }, inTransaction);
        } catch (Exception e) {
            throw new DeletingRegKeyException(e.getMessage(), e);
        }
    }
    /**
     * A missing key is reported as DeletingRegKeyException rather than by returning silently.
     */
    void deleteKeyInternal(String key, boolean inTransaction) throws SQLException, DeletingRegKeyException {
        KeyRowObject keyRow = getKeyRowByPath(key, inTransaction);
        if (null == keyRow) {
            throw new DeletingRegKeyException("Key does not exist: " + key);
        }
        deleteKey(keyRow.getId(), inTransaction);
    }
    /**
     * Entry point that starts the retry depth at 0; the callable's return value is ignored.
     */
    void doTransaction(Callable<Integer> transactionFunc, boolean inTransaction) throws Exception {
        doTransactionRecursive(transactionFunc, inTransaction, 0);
    }

    /**
     * Turns off autocommit, runs the callable and commits, so all of the callable's statements
     * land together. On a SQLiteException the connection is closed, recovery runs (non-corruption
     * codes are rethrown from there) and the whole callable runs again one level deeper. Other
     * SQLExceptions are rethrown after closing.
     */
    private void doTransactionRecursive(Callable<Integer> transactionFunc, boolean inTransaction, int recursionDepth) throws Exception {
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new OperationFailedException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        boolean needToResetConnection = true;
        try {
            if (!inTransaction) {
                switchToNewerDbIfAny();
            }

            // Passing inTransaction true to doTransaction skips the database switch above but
            // still opens a transaction on the current connection.
            dbConnection.setAutoCommit(false);

            transactionFunc.call();

            dbConnection.commit();
            dbConnection.setAutoCommit(true);

            // Reached only after a successful commit; any exception leaves the flag true so that
            // finally rebuilds the connection.
            needToResetConnection = false;
        }
        catch (SQLException sqle) {
            closeConnection();
            if (!(sqle instanceof SQLiteException)) {
                throw sqle;
            }
            sqLiteCorruptionHandler((SQLiteException) sqle, DbAccessMode.WRITE);
            doTransactionRecursive(transactionFunc, inTransaction, recursionDepth + 1);
        }
        finally {
            // Closing and reopening leaves uncommitted work uncommitted and returns the new
            // connection to autocommit mode. The outer frame of a retried call still takes this
            // path after the retry succeeds. Reopen failures are only logged, so the original
            // exception, if any, is the one that propagates.
            if (needToResetConnection) {
                try {
                    closeConnection();
                    dbConnection = initConnection(this.sqLiteDbPath, SQLiteProvider.DbAccessMode.WRITE);
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
    /**
     * Merges the values first, then mirrors each child under the target by name. For example,
     * source child C under target X\Y becomes X\Y\C. Keys are matched by name, so existing target
     * children are reused and receive merged values.
     */
    void copyKeysRecursively(KeyRowObject sourceObject, KeyRowObject targetObject) throws SQLException, OperationFailedException {
        mergeAllValuesForKey(sourceObject.getId(), targetObject.getId(), true);

        List<KeyRowObject> sourceChildKeys = getChildKeysInternal(sourceObject.getId(), "", true);
        // A leaf key stops the recursion once its values have been merged.
        if (sourceChildKeys.isEmpty()) {
            return;
        }
        for (KeyRowObject sourceChildKey : sourceChildKeys) {
            String childTargetPath = targetObject.getPath() + "\\" + sourceChildKey.getName();
            KeyRowObject targetKeyRow = getOrCreateKeyRow(childTargetPath, true);
            if (targetKeyRow == null) {
                throw new OperationFailedException("mergeKey->Target key does not exist: '" + childTargetPath + "'");
            }
            copyKeysRecursively(sourceChildKey, targetKeyRow);
        }
    }
    /**
     * Splits the path on backslashes and looks up prefixes from longest to shortest until one
     * exists, then creates each missing segment under it. For "R\A\B\C" with only "R\A" stored,
     * the lookups try R\A\B\C, then R\A\B, then find R\A. The loop then inserts R\A\B (name B) and
     * R\A\B\C (name C), each under the previous key's id.
     */
    KeyRowObject getOrCreateKeyRow(String keyRowPath, boolean inTransaction) throws SQLException, OperationFailedException {
        // look for the longest existing prefix of the path
        List<String> keyRowPathSegments = Arrays.asList(keyRowPath.split("\\\\"));
        KeyRowObject parentKey = null;
        for (int i = keyRowPathSegments.size(); i >= 1; i--) {
            String keyPath = String.join("\\", keyRowPathSegments.subList(0, i));
            parentKey = getKeyRowByPath(keyPath, inTransaction);
            if (parentKey != null) {
                break;
            }
        }

        // Not even the first segment exists, so there is no parent to attach new keys to.
        if (parentKey == null) {
            throw new OperationFailedException("The root key for path " + keyRowPath + " does not exist");
        }
        // create missing keys starting from the last matched path
        if (!parentKey.getPath().equalsIgnoreCase(keyRowPath)) {
            // The number of segments in the matched path is the index of the first segment to
            // create; in the example, "R\A" gives index 2, which points at "B".
            int missingPathStartIndex = Arrays.asList(parentKey.getPath().split("\\\\")).size();
            // The outer check ignores case but this loop compares exactly, so a stored path that
            // differs only in letter case skips creation entirely.
            while (!parentKey.getPath().equals(keyRowPath)) {
                String newPath = String.join("\\", keyRowPathSegments.subList(0, missingPathStartIndex + 1));

                // Inserted with inTransaction true, so a failure here propagates without local
                // recovery.
                int newKeyId = insertNewKey(parentKey.getId(),
                                               keyRowPathSegments.get(missingPathStartIndex),
                                               newPath,
                                               true);

                List<KeyRowObject> newKeyRowObjects = getKeyRowById(newKeyId, inTransaction);
                // A -1 id from a failed insert finds no row and ends here.
                if (newKeyRowObjects.isEmpty()) {
                    throw new OperationFailedException("Failed to create key with path " + newPath);
                }
                parentKey = newKeyRowObjects.get(0);
                missingPathStartIndex++;
            }
        }
        return parentKey;
    }

    /**
     * Arguments are bound to the placeholders in order, starting at index 1. Only Integer and
     * String are accepted; any other type aborts with RuntimeException before the statement runs.
     * Outside a transaction, corruption errors are recovered and the same statement is retried.
     * Inside one, the error goes to the enclosing doTransaction.
     */
    private void executeUpdateStatement(String query, boolean inTransaction, int recursionDepth, Object... args) throws SQLException {
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new SQLException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        // Switching before each statement outside a transaction keeps writes on the newest
        // database the helper reports.
        if (!inTransaction) {
            switchToNewerDbIfAny();
        }

        try (PreparedStatement preparedStatement = dbConnection.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer) {
                    preparedStatement.setInt(i + 1, (Integer)args[i]);
                } else if (args[i] instanceof String) {
                    preparedStatement.setString(i + 1, (String)args[i]);
                } else {
                    // Thrown inside the try block but not a SQLException, so it escapes unchanged
                    // and is not handled as corruption.
                    throw new RuntimeException("Unsupported type of "
                                                       + i
                                                       + "-th argument: "
                                                       + args[i].getClass().getSimpleName()
                                                       + " of "
                                                       + args[i]
                                                       + " in query "
                                                       + query);
                }
            }
            preparedStatement.executeUpdate();
        } catch (SQLiteException ex) {
            if (inTransaction) {
                throw ex;
            }
            try {
                sqLiteCorruptionHandler(ex, DbAccessMode.WRITE);
                // The retry reuses the same query and arguments against whatever connection
                // recovery left open.
                executeUpdateStatement(query, inTransaction, recursionDepth + 1, args);
            } catch (ConfigurationDbBackupException | ConfigurationDbCorruptedException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
    }

    /**
     * Any rows after the first are ignored; an empty list gives null.
     */
    private static <T> T nullOrFirstElement(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    // doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Entry point that starts the retry depth at 0.
     */
    List<ValueRowObject> valueResultSetToArrayList(String query, boolean inTransaction) throws SQLException {
        return valueResultSetToArrayListRecursive(query, inTransaction, 0);
    }

    /**
     * Reads value rows into ValueRowObjects; the casts expect rowid, KeyId and Type as Integer and
     * Name and Data as String. Recovery uses READ mode.
     */
    private List<ValueRowObject> valueResultSetToArrayListRecursive(String query, boolean inTransaction, int recursionDepth) throws SQLException {
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new SQLException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        if (!inTransaction) {
            switchToNewerDbIfAny();
        }

        // A closed or invalid connection only leads to a reconnect when the helper reports a
        // different, newer database path; isValid(0) means no timeout is applied.
        if (dbConnection.isClosed() || !dbConnection.isValid(0)) {
            switchToNewerDbIfAny();
        }
        try (PreparedStatement stmt = dbConnection.prepareStatement(query);
             ResultSet resultSet = stmt.executeQuery()) {
            List<ValueRowObject> list = new ArrayList<>(10);
            while (resultSet.next()) {
                ValueRowObject rowObject = new ValueRowObject((Integer)resultSet.getObject("rowid"),
                                                        (Integer)resultSet.getObject("KeyId"),
                                                        (String)resultSet.getObject("Name"),
                                                        (Integer)resultSet.getObject("Type"),
                                                        (String)resultSet.getObject("Data"));
                list.add(rowObject);
            }
            return list;
        } catch (SQLiteException ex) {
            if (!inTransaction) {
                try {
                    sqLiteCorruptionHandler(ex, DbAccessMode.READ);
                    return valueResultSetToArrayListRecursive(query, inTransaction, recursionDepth + 1);
                } catch (ConfigurationDbBackupException | ConfigurationDbCorruptedException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same retry pattern as the value reader, but builds KeyRowObjects from Id, ParentId, Name and
     * Path.
     */
    private List<KeyRowObject> keyResultSetToArrayList(String query, boolean inTransaction, int recursionDepth) throws SQLException {
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new SQLException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        if (!inTransaction) {
            switchToNewerDbIfAny();
        }

        try (PreparedStatement stmt = dbConnection.prepareStatement(query);
             ResultSet resultSet = stmt.executeQuery()) {
            ArrayList<KeyRowObject> list = new ArrayList<>(10);
            while (resultSet.next()) {
                KeyRowObject rowObject = new KeyRowObject((Integer)resultSet.getObject("Id"),
                                                                (Integer)resultSet.getObject("ParentId"),
                                                                (String)resultSet.getObject("Name"),
                                                                (String)resultSet.getObject("Path"));
                list.add(rowObject);
            }
            return list;
        } catch (SQLiteException ex) {
            if (!inTransaction) {
                try {
                    sqLiteCorruptionHandler(ex, DbAccessMode.READ);
                    return keyResultSetToArrayList(query, inTransaction, recursionDepth + 1);
                } catch (ConfigurationDbBackupException | ConfigurationDbCorruptedException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns every row as a list of column values in select order, paired with the column names
     * from the result metadata. An empty result still carries the names; for example,
     * getDataValues yields five names and no rows for a key without values.
     */
    private Pair<List<List<Object>>,List<String>> getValuesAndColumnsDataVector(String query, boolean inTransaction, int recursionDepth) throws SQLException {
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new SQLException(EXCEED_MAX_RECURSION_DEPTH_KEY + MAX_RECURSION_DEPTH);
        }

        if (!inTransaction) {
            switchToNewerDbIfAny();
        }

        try (PreparedStatement stmt = dbConnection.prepareStatement(query);
             ResultSet resultSet = stmt.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(metaData.getColumnName(i));
            }

            List<List<Object>> data = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> vector = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    vector.add(resultSet.getObject(i));
                }
                data.add(vector);
            }
            return new Pair<>(data, columnNames);
        } catch (SQLiteException ex) {
            if (!inTransaction) {
                try {
                    sqLiteCorruptionHandler(ex, DbAccessMode.READ);
                    return getValuesAndColumnsDataVector(query, inTransaction, recursionDepth + 1);
                } catch (ConfigurationDbBackupException | ConfigurationDbCorruptedException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Codes outside the corruption set are rethrown unchanged. For corruption, a marker file is
     * created first and then one of two recovery branches runs. Each successful branch leaves a
     * write connection open on the path now in sqLiteDbPath.
     */
    private void sqLiteCorruptionHandler(SQLiteException exception, DbAccessMode accessMode) throws SQLException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        if (isCorruptionErrorCode(exception.getResultCode().code)) {
            // touch a temporary file indicating that current Db is corrupted
            try {
                // Strips a trailing ".db" before appending ".corrupt": "conf.db" gives
                // "conf.corrupt", while "conf.sqlite" gives "conf.sqlite.corrupt". An existing
                // marker is left as is.
                Path corruptFilePath = Paths.get(sqLiteDbPath.replaceFirst("\\.db$", "") + ".corrupt");
                if (!corruptFilePath.toFile().exists()) {
                    Files.createFile(corruptFilePath);
                }
            } catch (IOException e) {
                throw new SQLException("Cannot create temp file indicating that current Db is corrupted", e);
            }

            if (requireCoordinatingProcess) {
                String mostRecentDbPath = ConfigurationDbBackupHelper.getMostRecentDbPath(sqLiteDbPath);

                // An empty result means the helper reported no newer database, so the current path
                // is kept.
                if (!mostRecentDbPath.isEmpty()) {
                    closeConnection();
                    sqLiteDbPath = mostRecentDbPath;
                    dbConnection = initConnection(sqLiteDbPath, DbAccessMode.WRITE); // to check the new Db health check connection
                }
                // For reads, the latest backup is opened read-only while waiting. The connection
                // is replaced again below unless the wait throws.
                if (accessMode == DbAccessMode.READ) {
                    String mostRecentBackup = ConfigurationDbBackupHelper.getMostRecentBackupPath(sqLiteDbPath);
                    if (!mostRecentBackup.isEmpty()) {
                        // close current connection and reopen to backup connection
                        closeConnection();
                        dbConnection = initConnection(mostRecentBackup, DbAccessMode.READ);
                    }
                }

                // wait for the newer Db coordinating process will provide the new Db
                mostRecentDbPath = ConfigurationDbBackupHelper.waitUntilDbGetOnline(sqLiteDbPath);
                // An empty result after waiting means no usable database came online, so recovery
                // gives up.
                if (mostRecentDbPath.isEmpty()) {
                    throw new ConfigurationDbCorruptedException("Failed to open operable Db in " + Paths.get(sqLiteDbPath).getParent());
                }

                closeConnection();
                sqLiteDbPath = mostRecentDbPath;
                dbConnection = initConnection(sqLiteDbPath, DbAccessMode.WRITE); // to check the new Db health check connection
            } else {
                String mostRecentBackup = ConfigurationDbBackupHelper.getMostRecentBackupPath(sqLiteDbPath);
                if (mostRecentBackup.isEmpty()) {
                    throw new ConfigurationDbBackupException("Cannot restore Db from the backup: no backup files found in " + Paths.get(sqLiteDbPath).getParent());
                } else {
                    // perform Db restore procedure
                    String previousDbPath = sqLiteDbPath;
                    // The helper returns the path of the restored file, which becomes the current
                    // database path.
                    try {
                        sqLiteDbPath = ConfigurationDbBackupHelper.restoreDbFromBackup(Paths.get(mostRecentBackup), true).toString();
                    } catch (IOException e) {
                        throw new SQLException("Failed to restore Db from backup: " + e.getMessage(), e);
                    }
                    // cleanup
                    try {
                        // The damaged file is removed after the restore; failure to delete is
                        // logged and does not stop recovery.
                        Files.delete(Paths.get(previousDbPath));
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                    closeConnection();
                    dbConnection = initConnection(sqLiteDbPath, DbAccessMode.WRITE); // to check the new Db health check connection
                }
            }
        } else {
            throw exception;
        }
    }

    /**
     * True for any of the seven listed result codes; every other code is handled as an ordinary
     * error.
     */
    private boolean isCorruptionErrorCode(int errorCode) {
        return errorCode == SQLiteErrorCode.SQLITE_CORRUPT.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_CORRUPT_VTAB.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_IOERR.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_NOTFOUND.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_CANTOPEN.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_PROTOCOL.getErrorCode()
                || errorCode == SQLiteErrorCode.SQLITE_NOTADB.getErrorCode();
    }

    /**
     * Compares paths ignoring case, so a path that differs only in letter case causes no
     * reconnect. An empty result keeps the current file. The new connection always opens in write
     * mode.
     */
    private void switchToNewerDbIfAny() throws SQLException {
        String newDbPath = ConfigurationDbBackupHelper.getMostRecentDbPath(sqLiteDbPath);
        if (!newDbPath.isEmpty() && !sqLiteDbPath.equalsIgnoreCase(newDbPath)) {
            sqLiteDbPath = newDbPath;
            closeConnection();
            dbConnection = initConnection(sqLiteDbPath, DbAccessMode.WRITE);
        }
    }

    @Override
    public void close() throws Exception {
        closeConnection();
    }

}
