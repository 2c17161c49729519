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
	 * @param pathInWinRegistry
	 *            the path of the registry key.
	 * @param keyName
	 *            the name of the value to read.
	 * @return the content in the registry key.
	 * @throws RegKeyDoesNotExistException
	 * @throws IOException
	 */
	String readRegistry(final String pathInWinRegistry, final String keyName) throws RegKeyDoesNotExistException, IOException, InterruptedException;

	/**
	 *
	 * Merge registry key source into target.
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	void mergeKeys(String source, String target) throws IOException, InterruptedException, OperationFailedException;

	/**
	 *
	 * Copy registry key source to target.
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException,
			DeletingRegKeyException;

	/**
	 *
	 * removing key fields
	 *
	 * @param path the key to erase.
	 * @throws DeletingRegKeyException
	 * @throws IOException
	 */
	void deleteKey(final String path) throws DeletingRegKeyException, IOException, InterruptedException;

	/**
	 * modified key for updated other keys or mistake.
	 *
	 * @param path
	 * @param name
	 * @param newValue
	 * @throws DeletingRegKeyException
	 * @throws CouldNotCreateRegKeyException
	 */
	void modifyKey(final String path, final String name, final String newValue) throws DeletingRegKeyException,
			CouldNotCreateRegKeyException;

	/**
	 *
	 * @param path
	 * @param key
	 * @param type
	 * @param value
	 * @throws DeletingRegKeyException
	 * @throws CouldNotCreateRegKeyException
	 */
	void createValue(final String path, final String key, final int type, final String value)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException;

	void createKey(final String path, String key, String newValue) throws CouldNotCreateRegKeyException;

	boolean keyExists(final String path) throws IOException, InterruptedException;

	void deleteKeyIfExist(final String path) throws IOException, InterruptedException, DeletingRegKeyException;

	void renameKeyIfExist(String source, String target) throws IOException, InterruptedException,
			OperationFailedException, DeletingRegKeyException;

	List<String> getAllValueNamesInKey(String pathInWindowsRegistry) throws IOException, InterruptedException, OperationFailedException;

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
