/*
 * Implements KeyRegistry on an SQLite database reached through an SQLiteProvider, with key paths
 * in TableKey and named, typed values in TableValue linked by KeyId. Simple reads build SQL text
 * directly, quoting string arguments through escapeSqlLiteral. Multi-step writes such as merge,
 * copy, create and rename run inside sqLiteProvider.doTransaction, passing true to provider calls
 * made inside the transaction and false elsewhere. Provider and SQL failures are rewrapped into
 * the checked exception each method declares, keeping the original cause.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.CreateKeyRuntimeException;
import com.cyvivio.utilities.keyregistry.exceptions.CreateValueRuntimeException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;
import com.cyvivio.utilities.keyregistry.exceptions.RenameKeyRuntimeException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite-based K-V store.
 * It imitates Windows Registry behavior.
 *
 * Structure:
 * TableKey - holds key paths as strings.
 * TableValue - holds values of each key, multiple values can be associated with a key.
 */
public class SQLiteRegistry implements KeyRegistry, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SQLiteRegistry.class);

    /**
     * Created in the constructor and shared by every method; close releases it.
     */
    private final SQLiteProvider sqLiteProvider;

    /**
     * Any SQLException from building the provider reaches the caller unchanged.
     */
    public SQLiteRegistry(String sqLiteDbPath, boolean requireCoordinatingProcess) throws SQLException {
        sqLiteProvider = new SQLiteProvider(sqLiteDbPath, requireCoordinatingProcess);
    }

    public String getPathToDbFile() {
        return sqLiteProvider.getPathToDbFile();
    }

    // Escapes single quotes so the value can be placed inside a quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Doubling each quote keeps it inside the literal, e.g. it's becomes it''s; null is
        // returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String readRegistry(String pathInWinRegistry, String keyName) throws RegKeyDoesNotExistException, IOException {
        logger.debug("Reading registry - pathInWindowsRegistry: {}; winRegistryKey: {}; Db = {}", pathInWinRegistry, keyName, sqLiteProvider.getPathToDbFile());
        // Joins each value to its key row through KeyId and filters on both the exact key path and
        // the value name.
        String query = String.format("SELECT TableValue.rowid, TableValue.KeyId, " +
                "TableValue.Name, TableValue.Type, TableValue.Data " +
                " FROM TableValue, TableKey " +
                " WHERE TableValue.KeyId = TableKey.Id and TableKey.Path = '%s' AND TableValue.Name = '%s';",
                escapeSqlLiteral(pathInWinRegistry), escapeSqlLiteral(keyName));
        List<ValueRowObject> valueData;
        try {
            // SQL errors are converted to IOException, the type this method declares.
            valueData = sqLiteProvider.valueResultSetToArrayList(query, false);
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }

        // No match means either the path or the value name is absent, and the message does not say
        // which. When several rows match, only the first row's data is returned.
        if (valueData.isEmpty()) {
            throw new RegKeyDoesNotExistException(String.format("Key %s or value %s does not exist", pathInWinRegistry, keyName));
        } else {
            return valueData.get(0).getData();
        }
    }

    @Override
    public void mergeKeys(String source, String target) throws OperationFailedException {

        try {
            // Lookup, creation and copy share one transaction call; an OperationFailedException
            // thrown inside it is caught below and rewrapped with the same message.
            sqLiteProvider.doTransaction(() -> {

                KeyRowObject sourceKeyRow = sqLiteProvider.getKeyRowByPath(source, true);

                if (sourceKeyRow == null) {
                    throw new OperationFailedException("mergeKey->Source key does not exist: '" +source+"'");
                }

                // Unlike the source, a missing target is created rather than rejected.
                KeyRowObject targetKeyRow = sqLiteProvider.getOrCreateKeyRow(target, true);
                if (targetKeyRow == null) {
                    throw new OperationFailedException("mergeKey->Target key does not exist: '" +target+"'");
                }
                sqLiteProvider.copyKeysRecursively(sourceKeyRow, targetKeyRow);

                return 0;

            }, false);
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public void copyKey(String source, String target) throws OperationFailedException {
        try {
            sqLiteProvider.doTransaction(() -> {

                sqLiteProvider.copyKeyInternal(source, target, true);
                return 0;

            }, false);
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteKey(String path) throws DeletingRegKeyException {
        sqLiteProvider.deleteKey(path, false);
    }

    @Override
    public void modifyKey(String path, String name, String newValue) throws DeletingRegKeyException {
        try {
            // Key lookup, value lookup and update are three separate provider calls, not wrapped
            // in doTransaction.
            KeyRowObject keyRowObject = sqLiteProvider.getKeyRowByPath(path, false);

            if (null == keyRowObject) {
                throw new DeletingRegKeyException(String.format("The path %s does not exist", path));
            }

            ValueRowObject valueRowObject = sqLiteProvider.getDataValueByName(keyRowObject.getId(), name, false);

            if (null == valueRowObject) {
                throw new DeletingRegKeyException(String.format("The value with name %s does not exist", name));
            }

            // Only the Data column of the matched row is rewritten, selected by its rowid; name
            // and type keep their old values.
            sqLiteProvider.updateValue(valueRowObject.getRowId(), "Data", newValue, false);

        } catch (SQLException e) {
            throw new DeletingRegKeyException(e.getMessage(), e);
        }
    }

    @Override
    public void createValue(String path, String key, int type, String value) throws CouldNotCreateRegKeyException {
        try {
            sqLiteProvider.doTransaction(() -> {
                try {
                    // The key must already exist; unlike createKey, this method does not create
                    // the path.
                    KeyRowObject keyRowObject = sqLiteProvider.getKeyRowByPath(path, true);

                    if (null == keyRowObject) {
                        throw new DeletingRegKeyException(String.format("The path %s does not exist", path));
                    }

                    // Delete value if it already exists
                    ValueRowObject valueRowObject = sqLiteProvider.getDataValueByName(keyRowObject.getId(), key, true);

                    if (null != valueRowObject) {
                        sqLiteProvider.deleteValue(valueRowObject.getRowId(), true);
                    }

                    sqLiteProvider.insertOrUpdateValue(keyRowObject.getId(), key, type, value, true);
                } catch (Exception ex) {
                    // Every exception here, including the missing-path one, is wrapped with its
                    // own message and then rewrapped as CouldNotCreateRegKeyException below, so
                    // the caller still sees the original message.
                    throw new CreateValueRuntimeException(ex.getMessage(), ex);
                }
                return 0;
            }, false);
        } catch (Exception e) {
            throw new CouldNotCreateRegKeyException(e.getMessage(), e);
        }
    }

    @Override
    public void createKey(String path, String key, String newValue) throws CouldNotCreateRegKeyException {
        try {

            sqLiteProvider.doTransaction(() -> {
                try {
                    // Missing paths are created here, so the null check below only fires if the
                    // provider returns null.
                    KeyRowObject keyRow = sqLiteProvider.getOrCreateKeyRow(path, true);

                    if (null == keyRow) {
                        throw new CouldNotCreateRegKeyException("Cannot create key '" + path + "'");
                    }

                    // The value is always stored with type code 1. Unlike createValue, no existing
                    // value of the same name is removed first.
                    sqLiteProvider.insertValue(keyRow.getId(), key, 1, newValue, true);
                } catch (Exception ex) {
                    // Wrapping by cause alone makes the message equal to ex.toString(), so the
                    // caller's message starts with the inner class name, e.g.
                    // "com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException:
                    // Cannot create key 'A'".
                    throw new CreateKeyRuntimeException(ex);
                }
                return 0;
            }, false);

        } catch (Exception e) {
            throw new CouldNotCreateRegKeyException(e.getMessage(), e);
        }
    }

    @Override
    public boolean keyExists(String path) throws IOException {
        try {
            // A path counts as existing when it has a key row, whether or not it holds values.
            return sqLiteProvider.getKeyRowByPath(path, false) != null;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteKeyIfExist(String path) throws IOException, DeletingRegKeyException {
        if (!keyExists(path)) {
            return;
        }

        deleteKey(path);
    }

    @Override
    public void renameKeyIfExist(String source, String target) throws IOException, OperationFailedException {

        // A missing source makes the rename a silent no-op rather than an error.
        if (!keyExists(source)) {
            return;
        }

        try {
            sqLiteProvider.doTransaction(() -> {
                try {
                    // The copy must come before the delete, because the copy reads from the
                    // source. A failure in either step is wrapped by cause, so the
                    // OperationFailedException message is ex.toString().
                    sqLiteProvider.copyKeyInternal(source, target, true);
                    sqLiteProvider.deleteKeyInternal(source, true);
                } catch (Exception ex) {
                    throw new RenameKeyRuntimeException(ex);
                }
                return 0;
            }, false);
        } catch (Exception e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getAllValueNamesInKey(String pathInWindowsRegistry) throws OperationFailedException {
        logger.debug("Getting all value names for key {}; Db = {}", pathInWindowsRegistry, sqLiteProvider.getPathToDbFile());
        // The subquery finds the key's Id by path, so a missing key and a key with no values both
        // yield an empty list rather than an exception.
        String query = String.format(
                "SELECT TableValue.rowid, TableValue.KeyId, TableValue.Name, TableValue.Type, TableValue.Data " +
                        "from TableValue " +
                        "WHERE KeyId IN (SELECT TableKey.Id " +
                        "from TableKey WHERE TableKey.Path = '%s');", escapeSqlLiteral(pathInWindowsRegistry));
        try {
            return sqLiteProvider
                    .valueResultSetToArrayList(query, false)
                    .stream()
                    .map(ValueRowObject::getName)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws Exception {
        sqLiteProvider.close();
    }

}
