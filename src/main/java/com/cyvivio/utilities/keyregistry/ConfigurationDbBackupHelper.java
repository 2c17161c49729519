package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.WindowsUtils;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbBackupException;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry activator helper to create a new db version.<br>
 * DB backup is a copy of original database which can be activated and
 * used for storing Cyvivio registry application.
 *<p>
 *  
 *  Cyvivio configurations file naming schema: <br><ul>
 *  <li>{@link ConfigurationDbBackupHelper#SQLITE_DB_FILE_NAME} - DB original file name to be used for instance activation
 *  <li>{@link ConfigurationDbBackupHelper#SQLITE_DB_FILE_NAME_PATTERN} - DB file in a format of CyvivioConfigurations_{timestamp}_{processId}.db
 *  <li>{@link ConfigurationDbBackupHelper#SQLITE_BACKUP_FILE_NAME_PATTERN} - DB backup file in a format of CyvivioConfigurations_{timestamp}_{processId}.bkp
 *  <li>{@link ConfigurationDbBackupHelper#SQLITE_CORRUPTED_FILE_NAME_PATTERN} - DB corrupted file in a format of CyvivioConfigurations_{timestamp}_{processId}.corrupt
 *  </ul>
 *
 */
public class ConfigurationDbBackupHelper {

    /**
     * Looked up under the "batches" directory of the working directory; see
     * activateConfigurationDb.
     */
    private static final String REGISTRY_BACKUP_TOOL_NAME = "RegistryCyvivioBackupTool.exe";
    public static final String SQLITE_DB_FILE_NAME = "CyvivioConfigurations.db";
    static final String SQLITE_DB_FILE_EXTENSION = ".db";
    private static final String SQLITE_DB_FILE_NAME_PATTERN = "CyvivioConfigurations_%s_%s.db";
    private static final String SQLITE_CORRUPTED_FILE_NAME_PATTERN = "CyvivioConfigurations_%s_%s.corrupt";
    private static final String SQLITE_BACKUP_FILE_NAME_PATTERN = "CyvivioConfigurations_%s_%s.bkp";    
    public static final String CYVIVIO_CONFIGURATIONS_DIR = ".configurations";
    static final String SQLITE_CORRUPTED_FILE_NAME_EXTENSION = ".corrupt";
    /**
     * Paths are wrapped in double quotes so ones containing spaces stay a single argument.
     */
    private static final String WRAPPED_CMD_OPTION_KEY = "\"%s\"";
    private static final transient Logger logger = LoggerFactory.getLogger(ConfigurationDbBackupHelper.class);

    private ConfigurationDbBackupHelper() {
    }

    /**
     * Create a backup file for provided db file <br>
     * 
     * @param sourceDbFilePath original database file path to create a backup of (Cyvivio configurations, etc.)
     * @param toolDirectory The directory where RegistryCyvivioBackupTool.exe resides
     * @return backup db file path
     * @throws ConfigurationDbBackupException if db backup utility executed with exceptions
     * @throws NullPointerException if source db file path null
     */
    private static Path createDbBackup(Path sourceDbFilePath, Path toolDirectory) throws ConfigurationDbBackupException {
        // The process id is the part of the runtime name before "@". Time 1469791238400 and pid
        // 1234 give CyvivioConfigurations_1469791238400_1234.bkp next to the source file. A source
        // path with no parent throws NullPointerException.
        Path backupDbFilePath = Paths.get(sourceDbFilePath.getParent().toString() + File.separator + String
            .format(SQLITE_DB_FILE_NAME_PATTERN, System.currentTimeMillis(), ManagementFactory.getRuntimeMXBean().getName().split("@")[0])
            .replace(SQLITE_DB_FILE_EXTENSION, ".bkp"));

        Path toolPath = toolDirectory.resolve(REGISTRY_BACKUP_TOOL_NAME);
        List<String> startUtilityCmd = Arrays
            .asList(String.format(WRAPPED_CMD_OPTION_KEY, toolPath.toAbsolutePath().toString()),
                    "--db-file", String.format(WRAPPED_CMD_OPTION_KEY, sourceDbFilePath.toString()),
                    "--backup", String.format(WRAPPED_CMD_OPTION_KEY, backupDbFilePath.toString()));
        // Joined only for the log line; the list itself is what gets run.
        String cmdAsString = String.join(",", startUtilityCmd);
        logger.debug("createDbBackup -> RegistryCyvivioBackupTool command line arguments: {}", cmdAsString);

        StringBuilder output = new StringBuilder();
        try {
            // The exit code is not checked here. Only an IOException is treated as failure, and
            // checkDbValid runs afterwards.
            WindowsUtils.runProcessAndGetOutput(startUtilityCmd, 0, output);
        } catch (IOException e) {
            // Output collected so far goes into the message so the tool's error text is kept.
            throw new ConfigurationDbBackupException(String.format("%s - %s", e.getMessage(), output));
        }
        logger.debug("createDbBackup -> RegistryCyvivioBackupTool command output: {}", output);
        return backupDbFilePath;
    }

    /**
     *  
     * Check db file format integrity with utility call RegistryCyvivioBackupTool.exe --check <br>
     * 
     * @param dbPath - db file to be validated
     * @param toolDirectory The directory where RegistryCyvivioBackupTool.exe resides
     * @throws NullPointerException if provided db path is null
     * @return <code>true</code> if db successfully validated
     */
    private static boolean checkDbValid(Path dbPath, Path toolDirectory) {
        Path toolPath = toolDirectory.resolve(REGISTRY_BACKUP_TOOL_NAME);
        List<String> startUtilityCmd = Arrays
            .asList(String.format(WRAPPED_CMD_OPTION_KEY, toolPath.toAbsolutePath().toString()),
                "--db-file", String.format(WRAPPED_CMD_OPTION_KEY, dbPath.toString()),
                "--check");
            String cmdAsString = String.join(",", startUtilityCmd);
            logger.debug("validateDb -> RegistryCyvivioBackupTool command line arguments: {}", cmdAsString);
            StringBuilder output = new StringBuilder();
            try {
                int exitCode = WindowsUtils.runProcessAndGetOutput(startUtilityCmd, 0, output);
                // Any nonzero exit code means the file failed the check.
                return exitCode == 0;
            } catch (IOException e) {
                logger.error("validateDb -> RegistryCyvivioBackupTool command output: {}", output);
                return false;
            }
    }

    /**
     * Restoring a DB from its backup file as a new timestamped DB file <br>
     * 
     * @param backupDbPath - backup of the database
     * @param removeBackup - remove the original backup file after DB created
     * @throws IOException on failed to restore database from backup
     * @return the restored database file
     */
    static Path restoreDbFromBackup(Path backupDbPath, boolean removeBackup) throws IOException {      
        
        if(!backupDbPath.toFile().exists()) {
            throw new FileNotFoundException("Db backup " + backupDbPath + " does not exist");
        }
        
        // A fresh timestamp and this process id give the new name, in the same directory as the
        // backup.
        Path activeDbFilePath = Paths.get(backupDbPath.getParent().toString() + File.separator + String
            .format(SQLITE_DB_FILE_NAME_PATTERN, System.currentTimeMillis(), ManagementFactory.getRuntimeMXBean().getName().split("@")[0])
            .replace(".bkp", SQLITE_DB_FILE_EXTENSION));

        // Files.move and Files.copy without options throw if the target already exists, e.g. two
        // calls from one process within the same millisecond.
        if (removeBackup) {
            Files.move(backupDbPath, activeDbFilePath);
        } else {
            Files.copy(backupDbPath, activeDbFilePath);
        }
        return activeDbFilePath;
    }
    
    /**
     * Search for any available CyvivioConfigurations file
     * 
     * @param currentDbPath - current database file path
     * @return return most recent DB file
     */
    public static String getMostRecentDbPath(String currentDbPath) {
        String actualDbPath = "";
        Path configurationsDir = Paths.get(currentDbPath).getParent();

        if (!configurationsDir.toFile().exists()) {
            return actualDbPath;
        }

        // Only names sorting after currentDbPath (ignoring case) are kept. For the reference
        // CyvivioConfigurations.db, '.' sorts before '_', so every timestamped copy qualifies; for a
        // timestamped current file only later ones do. Descending order puts the newest first
        // while timestamps have the same number of digits.
        List<File> dbFiles = listFilesMatching(configurationsDir.toFile(),
                String.format(SQLITE_DB_FILE_NAME_PATTERN, "\\d+", "\\d+")).stream()
                        .filter(f -> f.getAbsolutePath().compareToIgnoreCase(currentDbPath) > 0)
                        .sorted((f1, f2) -> f2.getAbsolutePath().compareTo(f1.getAbsolutePath()))
                        .collect(Collectors.toList());

        List<File> corruptedFiles = listFilesMatching(configurationsDir.toFile(),
                String.format(SQLITE_CORRUPTED_FILE_NAME_PATTERN, "\\d+", "\\d+"));

        // The first candidate in that order that passes the checks below is returned.
        for (File dbFile : dbFiles) {
            if (!dbFile.getAbsolutePath().equalsIgnoreCase(currentDbPath)) {
                if (!corruptedFiles.stream().anyMatch(f -> f.getName()
                        .replace(SQLITE_CORRUPTED_FILE_NAME_EXTENSION, SQLITE_DB_FILE_EXTENSION).equalsIgnoreCase(dbFile.getName()))) {
                    return dbFile.getAbsolutePath();
                }
            }
        }
        // An empty string means no candidate; waitUntilDbGetOnline treats it as not ready yet.
        return actualDbPath;
    }

    /**
     * Search for the most recent CyvivioConfigurations backup file
     * 
     * @param currentDbPath - current database file path
     * @return most recent backup file path, or empty string if none found
     */
    static String getMostRecentBackupPath(String currentDbPath) {
        Path configurationsDir = Paths.get(currentDbPath).getParent();

        if (!configurationsDir.toFile().exists()) {
            return "";
        }

        // min with a reversed comparator yields the greatest path, i.e. the newest backup by
        // lexical order.
        Optional<File> backupFile = listFilesMatching(configurationsDir.toFile(),
                String.format(SQLITE_BACKUP_FILE_NAME_PATTERN, "\\d+", "\\d+")).stream()
                .min((f1, f2) -> f2.getAbsolutePath().compareTo(f1.getAbsolutePath()));

        return backupFile.isPresent() ? backupFile.get().getAbsolutePath() : "";
    }

    private static List<File> listFilesMatching(File root, String regex) {
        if (!root.isDirectory()) {
            // Callers only check that the path exists, so a regular file at that path reaches this
            // exception.
            throw new IllegalArgumentException(root + " is not a directory!");
        }

        // listFiles returns null on an I/O error. requireNonNull turns that into a
        // NullPointerException rather than an empty list.
        return Arrays.asList(Objects.requireNonNull(root.listFiles(file -> Pattern
                .compile(regex)
                .matcher(file.getName())
                .matches())));
    }

    /**
     * 
     * @param dbFilePath - current database file path
     * @return most recent readable DB file path, or empty string if none became available
     */
	static String waitUntilDbGetOnline(String dbFilePath) {
		// A retry mechanism to wait for DB creation/restoring
			String newPath = "";
			// Up to 10 checks with a 50 s sleep after each miss, so about 500 s at most. It then
			// gives up with the last path seen, possibly empty.
			for (int i = 0; i < 10; i++) {
				newPath = ConfigurationDbBackupHelper.getMostRecentDbPath(dbFilePath);
				// Existence is not enough; the file must also be readable.
				if (!newPath.isEmpty() && new File(newPath).canRead()) {
					break;
				}
				try {
					Thread.sleep(50000);
				} catch (InterruptedException ignored) {
					// Restoring the flag makes every later sleep throw at once, so the remaining
					// checks run without waiting.
					Thread.currentThread().interrupt();
				}
			}
			return newPath;
	}

    /**
     * Creates a DB working copy from the reference DB to be activated.
     * 
     * An instance activation requires a valid Cyvivio Configurations to be created from previous version's 
     * directory - {versionDataPath}\.configurations\DaletConfigurations.db. In order to make sure the
     * copied db is valid, we also check it with RegistryCyvivioBackupTool.exe --check.
     * 
     * <p>
     * A CyvivioConfigurations working copy files naming schema is 
     * CyvivioConfigurations_{Timestamp}_{ProcessId}.db for exmaple:
     * CyvivioConfigurations_1469791238400_1234.db
     * 
     * @param versionDataPath - previous version's data path
     * @return newly created CyvivioConfigurations.db file path
  	 * @throws ConfigurationDbBackupException 
  	 * @throws ConfigurationDbCorruptedException 
  	 * @throws IOException 
     */
    public static Path activateConfigurationDb(String versionDataPath) throws IOException, ConfigurationDbBackupException, ConfigurationDbCorruptedException {
        Path cyvivioConfigurationsPath = Paths.get(versionDataPath, CYVIVIO_CONFIGURATIONS_DIR);
        logger.debug("activateConfigurationDb -> Activating Cyvivio configuration Db in {}", cyvivioConfigurationsPath);

        if(!cyvivioConfigurationsPath.toFile().exists()) {
            throw new FileNotFoundException("Cyvivio configurations directory " + cyvivioConfigurationsPath + " does not exist!");
        }

        Path configurationsDbFilePath = Paths.get(cyvivioConfigurationsPath.toString(), ConfigurationDbBackupHelper.SQLITE_DB_FILE_NAME);
        if(!configurationsDbFilePath.toFile().exists()) {
            throw new FileNotFoundException("Cyvivio configurations reference Db " + configurationsDbFilePath + " does not exist!");
        }

        logger.debug("activateConfigurationDb ->  Creating Db backup from a reference Db");
        // The tool directory is <working directory>\batches, not relative to versionDataPath.
        Path toolPath = FileSystems.getDefault().getPath(new File(System.getProperty("user.dir"), "batches\\").getAbsolutePath());
        
        if(!toolPath.toFile().exists()) {
            throw new IOException("Path does not exist: " + toolPath.toString());
        }

        // The reference db is never activated directly. It is backed up, the backup is checked,
        // and only a valid backup becomes the working copy.
        Path backupDbFilePath = createDbBackup(configurationsDbFilePath, toolPath);
        if(!checkDbValid(backupDbFilePath, toolPath)) {
            throw new ConfigurationDbCorruptedException("Database '" + backupDbFilePath + "' is corrupted");
        }

        // false keeps the .bkp file, so getMostRecentBackupPath can still find it after
        // activation.
        Path activeDbPath = restoreDbFromBackup(backupDbFilePath, false);

        logger.info("activateConfigurationDb -> Successfully created working copy of configuration Db at {}", activeDbPath);
        return activeDbPath;
    }
}
