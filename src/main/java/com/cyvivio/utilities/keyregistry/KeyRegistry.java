package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.util.List;

/**
 * The classes will make life easier for reading and modifying keys from the registry.<br>
 * It will avoid usage of things like: <i>System.in( batchName + " -read \"\\HKLM\\...\\name\"");</i>.
 *
 */
public interface KeyRegistry {
	
	/**
	 * Reads key or value names. 
	 * 
	 * @param toRead
	 *            the substring of the String to search key or values names.
	 * @param optionOverrideRead
	 *            the first letter (k or v) to find one of both or the entire options value_names
	 * @return the content in the registry key.
	 * @throws RegKeyDoesNotExistException
	 * @throws IOException
	 */
	String readRegistry(final String toRead, final String optionOverrideRead) throws RegKeyDoesNotExistException, IOException, InterruptedException;

	/**
	 *
	 * Merge registry key into baseKey.
	 *
	 * @param temMigrationPathWithHKLM
	 * @param baseKey
	 * @throws IOException
	 */
	void mergeKeys(String temMigrationPathWithHKLM, String baseKey) throws IOException, InterruptedException, OperationFailedException;

	/**
	 *
	 * Copy registry key to Dest.
	 *
	 * @param keyToCopy
	 * @param Dest
	 * @throws IOException
	 */
	void copyKey(String keyToCopy, String Dest) throws IOException, InterruptedException, OperationFailedException,
			DeletingRegKeyException;

	/**
	 *
	 * removing key fields
	 *
	 * @param toRemove the key to erase.
	 * @throws DeletingRegKeyException
	 * @throws IOException
	 */
	void deleteKey(final String toRemove) throws DeletingRegKeyException, IOException, InterruptedException;

	/**
	 * modified key for updated other keys or mistake.
	 *
	 * @param toAdd
	 * @param baseKey
	 * @param regComment
	 * @throws DeletingRegKeyException
	 * @throws CouldNotCreateRegKeyException
	 */
	void modifyKey(final String toAdd, final String baseKey, final String regComment) throws DeletingRegKeyException,
			CouldNotCreateRegKeyException;

	/**
	 *
	 * @param toAdd
	 * @param baseKey
	 * @param regType
	 * @param regComment
	 * @throws DeletingRegKeyException
	 * @throws CouldNotCreateRegKeyException
	 */
	void createValue(final String toAdd, final String baseKey, final int regType, final String regComment)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException;

	void createKey(final String baseKey, String path, String subKeys) throws CouldNotCreateRegKeyException;

	boolean keyExists(final String registryKeyLocation) throws IOException, InterruptedException;

	void deleteKeyIfExist(final String pathToDelete) throws IOException, InterruptedException, DeletingRegKeyException;

	void renameKeyIfExist(String oldKeyPath, String newKeyPath) throws IOException, InterruptedException,
			OperationFailedException, DeletingRegKeyException;

	List<String> getAllValueNamesInKey(String keyPath) throws IOException, InterruptedException, OperationFailedException;

	/**
	 * A 32-bit JVM on 64-bit Windows sees PROCESSOR_ARCHITECTURE as x86 but PROCESSOR_ARCHITEW6432
	 * as AMD64. Checking both reports the OS rather than the process. With neither variable set
	 * the result is false.
	 */
	default boolean is64bit() {
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
		// Values such as AMD64, IA64 and ARM64 end in "64"; x86 does not.
		return (arch != null && arch.endsWith("64")) ||
			(wow64Arch != null && wow64Arch.endsWith("64"));
	}
}
