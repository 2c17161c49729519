/*
 * Reads and changes registry-style keys held in a SQLite configuration database that belongs to
 * one revision. The constructor builds the database path for the revision, asks the backup helper
 * for the most recent copy and opens an SQLiteRegistry on that file. Nearly every other method
 * passes its call straight to that registry, and close releases the connection when the registry
 * is an SQLiteProvider. Since the class is AutoCloseable, it fits try-with-resources, which makes
 * sure close runs.
 */
package com.cyvivio.utilities;

import com.cyvivio.utilities.keyregistry.ConfigurationDbBackupHelper;
import com.cyvivio.utilities.keyregistry.KeyRegistry;
import com.cyvivio.utilities.keyregistry.SQLiteProvider;
import com.cyvivio.utilities.keyregistry.SQLiteRegistry;
import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class VersionRegistryTools implements AutoCloseable
{
    /**
     * Revision-specific keys are formed by adding "." and the revision to this path.
     */
    private static final String CYVIVIO_KEY_AT_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio";

    private final KeyRegistry keyRegistry;

    /**
     * If no database file exists for the revision, FileNotFoundException is thrown before any
     * registry is created.
     */
    public VersionRegistryTools(String cyvivioRevision) throws FileNotFoundException, SQLException
    {
        this.keyRegistry = new SQLiteRegistry(getDbFile(cyvivioRevision).getAbsolutePath(), false);
    }

    /**
     * Any failure, checked or runtime, is rethrown as OperationFailedException with the original
     * exception kept as its cause.
     */
    public void deleteVersionRegistry(String cyvivioRevision) throws OperationFailedException
    {
        try
        {
            keyRegistry.deleteKeyIfExist(buildCyvivioKeyNameAtLocalMachine(cyvivioRevision));
        }
        catch (Exception e)
        {
            throw new OperationFailedException("Could not delete version registry", e);
        }
    }

    public String getPathToDbFile()
    {
        if (keyRegistry != null)
        {
            // The cast relies on the registry being the SQLiteRegistry created in the constructor.
            return ((SQLiteRegistry) keyRegistry).getPathToDbFile();
        }
        return "";
    }

    public String buildCyvivioKeyNameAtLocalMachine(String cyvivioRevision)
    {
        // Revision "7.2" gives HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio.7.2; the revision is joined
        // with a dot, so it becomes part of the key name and not a subkey.
        return String.format("%s.%s", CYVIVIO_KEY_AT_LOCAL_MACHINE, cyvivioRevision);
    }

    private File getDbFile(String cyvivioRevision) throws FileNotFoundException {
        // The base path is the revision's data folder, then ".configurations", then
        // "CyvivioConfigurations.db".
        String path = String.format("%s/%s/%s", CyvivioDirectories.getCyvivioPlusDataPathWithRevision(null, cyvivioRevision),
                ".configurations", "CyvivioConfigurations.db");
        // The file that gets opened is the one getMostRecentDbPath returns for the base path, and
        // the existence check applies only to that result.
        File dbFile = new File(ConfigurationDbBackupHelper.getMostRecentDbPath(path));
        if (!dbFile.exists())
        {
            throw new FileNotFoundException(String.format("Could not find [CyvivioConfigurations.db] for Version [%s]", cyvivioRevision));
        }
        return dbFile;
    }

    /**
     * This method and the ones below pass their calls straight to the registry, and its exceptions
     * reach the caller unchanged.
     */
    public String readRegistry(String location, String key) throws RegKeyDoesNotExistException, IOException, InterruptedException
    {
        return keyRegistry.readRegistry(location, key);
    }

    public void modifyKey(String regPath, String key, String newValue) throws DeletingRegKeyException, CouldNotCreateRegKeyException
    {
        keyRegistry.modifyKey(regPath, key, newValue);
    }

    public void createKey(String regPath, String key, String newValue) throws CouldNotCreateRegKeyException
    {
        keyRegistry.createKey(regPath, key, newValue);
    }

    public void createValue(String regPath, String key, int type, String value) throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        keyRegistry.createValue(regPath, key, type, value);
    }

    public void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException
    {
        keyRegistry.copyKey(source, target);
    }

    public List<String> getAllValueNamesInKey(String key) throws IOException, InterruptedException, OperationFailedException {
        return keyRegistry.getAllValueNamesInKey(key);
    }

    public void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException {
        keyRegistry.deleteKey(key);
    }

    public boolean keyExists(String key) throws IOException, InterruptedException {
        return keyRegistry.keyExists(key);
    }

    public void deleteKeyIfExist(String key) throws IOException, InterruptedException, DeletingRegKeyException {
        keyRegistry.deleteKeyIfExist(key);
    }

    public void renameKeyIfExist(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
        keyRegistry.renameKeyIfExist(source, target);
    }

    public boolean is64bit()
    {
        return keyRegistry.is64bit();
    }

    public void mergeKeys(String fromKey, String toKey) throws InterruptedException, OperationFailedException, IOException
    {
        keyRegistry.mergeKeys(fromKey, toKey);
    }

	@Override
	public void close() throws Exception
	{
		// For any other KeyRegistry type, close does nothing.
		if (keyRegistry instanceof SQLiteProvider)
        {
            ((SQLiteProvider)keyRegistry).closeConnection();
        }
	}

}
