/*
 * Runs the generation of a site database on request. The calling thread checks that the site
 * exists and is in a status that allows generation, marks generation as started and then starts a
 * worker thread. The worker connects to the SQL Server master database and restores the template
 * backup into the site's database or into a temporary one. While the restore runs, a second thread
 * polls its progress. The worker then runs a fixed series of read stages, checking for
 * cancellation between them. Static maps keyed by site name share cancel tokens, the active
 * connection and listener flags between threads.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.db.sqlgenerators.SqlGenerator;
import com.cyvivio.servercommands.GenerateSiteDatabase;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import liquibase.util.file.FilenameUtils;

/**
 * Generate Site Database Command Processor. Restores the MS SQL database of a
 * given Cyvivio Site from its template backup file and reads aliases, storages,
 * transfer sessions and other mapping sources from it.
 */
public class GenerateSiteDatabaseProcessor extends ServerCommandProcessor {

	/**
	 * Detail text written when a generation log record is closed with "OK"; every stage of this
	 * class uses it.
	 */
	private static final String STAGE_COMPLETED_OK_MSG = "Completed successfully";
	/**
	 * Prefix of temporary restore database names; decideTemporaryOrTargetDatabaseName appends
	 * System.nanoTime() to it.
	 */
	private static final String DIS_WIZARD_TEMP_SITE_DB_PREFIX = "disWizardTempDb_";
	/**
	 * Per-site cancel flags. cancel() sets the flag and generateSiteDatabase clears it before each
	 * run. The one-argument checkCancel also removes it when it fires, while the listener loop
	 * only reads it.
	 */
	private static final ConcurrentHashMap<String, Boolean> cancelationTokens = new ConcurrentHashMap<>();
	/**
	 * Connection of the generation currently running for each site. The worker registers it right
	 * after connecting and removes it in its finally block, so cancel() can close it while the
	 * worker is using it.
	 */
	private static final ConcurrentHashMap<String, SqlExecutor> activeSqlConnectionPerSite = new ConcurrentHashMap<>();
	/**
	 * Keeps a site's restore progress listener polling while present and true. It is put before
	 * the listener thread starts. It is removed by the worker once the restore returns, and by the
	 * listener itself on every exit.
	 */
	private static final ConcurrentHashMap<String, Boolean> restoreListeners = new ConcurrentHashMap<>();
	/**
	 * Unlike the static maps, this flag belongs to this processor instance.
	 * uploadTemplateFileToDatabase sets it in both of its failure branches, and the listener
	 * thread stops polling once it sees it.
	 */
	private AtomicBoolean restoreFailed = new AtomicBoolean(false);

	/**
	 * Creates new processor
	 * 
	 * @param cs
	 *            Server to process the command
	 */
	public GenerateSiteDatabaseProcessor(DisServer cs) {
		super(cs);
	}

	/**
	 * cancels geneartions of site [site]
	 * 
	 * @param site
	 */
	public static void cancel(String site) {
		// The token is set before the connection is closed. The worker's next checkCancel and the
		// listener loop both see it, even if closing fails. A token set while no generation runs
		// is discarded when the next run starts.
		cancelationTokens.put(site, true);
		// This is null when no worker has connected yet or the worker has already finished; in
		// that case only the token takes effect.
		SqlExecutor sqlExecutor = activeSqlConnectionPerSite.get(site);
		if (sqlExecutor != null) {
			try {
				sqlExecutor.close();
			} catch (Exception e) {
				// A close failure is only logged, and the token stays set.
				logger.error("cancel ex:", e);
			}
		}
	}

	/**
	 * Main Processing Method: Calls Site DB Generation, validates site status and
	 * sends notifications;
	 *
	 * @param message
	 * @throws SQLException
	 */
	@Override
	protected void processTargetCommand(Message message) throws SQLException {
		// The message is assumed to be a GenerateSiteDatabase; any other type fails on this cast.
		GenerateSiteDatabase gs = (GenerateSiteDatabase) message;
		String siteName = gs.getCyvivioSite();
		Site site = Site.loadByName(siteName);
		// An unknown site only produces a problem notification; nothing is saved and no thread is
		// started.
		if (site == null) {
			String msg = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		// Only a validated site, or one whose previous generation failed, may be generated. Any
		// other status ends the request with a notification and no change.
		if (status != SiteStatus.VALIDATED && status != SiteStatus.GENERATION_FAILED) {
			String msg = String.format(
					"[Server] - Site [%s] generation was canceled because Site Status [%s] is incompatible with the operation",
					siteName, status.toString());
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		// The start status is saved on this thread, before the worker exists, so it is persisted
		// before any worker stage can change it.
		site.setStatus(SiteStatus.ChangeCommand.START_SITE_GENERATION);
		site.save();
		// create DIS site database
		generateSiteDatabase(site);
		String msg = String.format("[Server] - Site [%s] generation started", siteName);
		UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, server.getName(), null, null, null,
				null, 0);
		sendBalloon(LogLevel.INFO, msg);
		// notify clients about database generation
		notifyClientsAboutChanges(site);
	}

	/**
	 * starts the Site DB generation in a separate thread: restores the template
	 * database and reads the site data from it
	 *
	 * @param site
	 */
	private void generateSiteDatabase(Site site) {
		// All connection settings are read here, on the calling thread, and captured by the worker
		// lambda.
		String userName = site.getSqlDisUser();
		String password = site.getSqlDisPsw();
		site.getSqlDatabase();
		String dbBackupFile = site.getSqlTemplateFile();
		// The URL targets the "master" database, because restoring replaces a user database and
		// cannot run while connected to it.
		String url = SqlExecutor.getUrl(site.getSqlServer(), site.getSqlInstance(), "master",
				userName, password, site.getSqlPort(), site.isSqlDisTrustedConnection());
		boolean isSqlDisTrustedConnection = site.isSqlDisTrustedConnection();
		String sqlDataStoragePath = site.getSqlDataFile();
		String sqlLogStoragePath = site.getSqlLogFile();
		// Removing a stale token keeps an earlier cancel() from aborting this new run at its first
		// checkCancel.
		cancelationTokens.remove(site.getName());
		new Thread(new LoggedRunnable(() -> {
			// Without the MS SQL driver the run is marked failed at once. Clients are notified in
			// the finally block even when saving the status fails.
			if (!SqlExecutor.isDriverLoaded()) {
				entityProblemNotification(site.getName(),
						"[Server] - Can not find driver for MS SQL Server", null,
						server.getName(), null, null, null);
				try {
					site.setStatus(SiteStatus.ChangeCommand.GENERATION_FAILED);
					site.save();
				} catch (SQLException sqle) {
					logger.error(sqle.getMessage(), sqle);
				} finally {
					notifyClientsAboutChanges(site);
				}
				return;
			}
			// The generation log is cleared at the start of every run, so it only shows the stages
			// of the latest attempt.
			site.cleanGenerationLog();
			notifyClientsAboutChanges(site);
			long recordId = site.openGenerationLogRecord("Connecting to Cyvivio MS SQL Server");
			String siteName = site.getName();
			// Try-with-resources closes the statement and then the executor when the worker leaves
			// this block. The same executor is registered for cancel(), so a cancel can close it
			// earlier.
			try (SqlExecutor sqlExecutor = new SqlExecutor(url, userName, password,
					isSqlDisTrustedConnection); Statement statement = sqlExecutor.createStatement()) {
				activeSqlConnectionPerSite.put(siteName, sqlExecutor);
				site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
				UserLogDetail.createRecord(LogLevel.INFO,
						"[Server] - Connected to Site MS SQL Server database", site.getName(),
						server.getName(), null, null, null, null, 0);

				// When a cancel token is found, this throws an IOException and removes the token;
				// the catch below turns it into a failed generation.
				checkCancel(siteName);
				String restoringDbName = restoreDatabase(statement, dbBackupFile, url, userName,
						password, site, sqlDataStoragePath, sqlLogStoragePath,
						isSqlDisTrustedConnection);
				// The restore statement has finished here, so removing the flag ends the listener
				// loop if it is still polling.
				restoreListeners.remove(siteName);
				checkCancel(siteName);
				// The stages run in a fixed order: aliases first (an empty set aborts the run),
				// then host cleanup, Non-UNC storages, transfer sessions, other mapping sources,
				// and UNC storages last.
				readAliasesFromCyvivioDatabase(restoringDbName, site);
				checkCancel(siteName);
				removeOldHostsFromCyvivioDatabase(restoringDbName, site);
				checkCancel(siteName);
				readNonUncStoragesFromCyvivioDatabase(restoringDbName, site);
				checkCancel(siteName);
				readTransferSessionsFromCyvivioDatabase(restoringDbName, site);
				checkCancel(siteName);
				readOthermappingSrcFromCyvivioDatabase(restoringDbName, site);
				checkCancel(siteName);
				readUncStoragesFromCyvivioDatabase(restoringDbName, site);
				// last action
				site.setStatus(SiteStatus.ChangeCommand.GENERATION_OK);
				// Progress value 100 marks the run as finished in the user log.
				UserLogDetail
						.createRecord(LogLevel.INFO,
								String.format("[Server] - Site [%s] database generation completed",
										site.getName()),
								site.getName(), server.getName(), null, null, null, null, 100);
			} catch (SQLException | IOException e) {
				// The listener thread shares this Site object and may already have marked the run
				// failed after a cancel. In that case the error entry, log record and status are
				// not written a second time.
				if (site.getStatus() != SiteStatus.GENERATION_FAILED) {
					logger.error(e.getMessage(), e);
					UserLogDetail.createRecord(LogLevel.ERROR,
							String.format(
									"[Server] - Site [%s] database generation failed: %s",
									site.getName(),
									removeSpecialSignsFromMessage(e.getMessage())),
							site.getName(), server.getName(), null, null, null, null, 100);
					site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
							truncateMessage(e.getMessage(), 250)));
					site.setStatus(SiteStatus.ChangeCommand.GENERATION_FAILED);
				}
			} finally {
				// The finally block runs on success, on failure and on cancel. It unregisters the
				// connection, saves whatever status the try or catch block set, and notifies
				// clients.
				activeSqlConnectionPerSite.remove(siteName);
				try {
					site.save();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
				notifyClientsAboutChanges(site);
			}
		})).start();
	}

	/**
	 * Reads the backup's file list and chooses the target database name. It then checks disk
	 * space, rereads the file list as a logged stage, starts the progress listener and runs the
	 * restore on the worker's statement. The chosen name is returned, and the later stages show it
	 * in their debug log messages.
	 */
	private String restoreDatabase(Statement statement, String dbBackupFile, String url, String login, String parole,
			Site site, String sqlDataStoragePath, String sqlLogStoragePath,
			boolean isSqlDisTrustedConnection) throws SQLException {
		// This first read opens no generation log record (writeOperation is false). It only
		// supplies the logical file names that the disk check needs, but a failure still throws.
		Map<String, Map<String, String>> backupFilesList = getLogicalAndPhysicalFileNamesFromBackupFile(
				statement, dbBackupFile, site,false);
		// restore into the target database or into a temporary one
		String restoringDbName = decideTemporaryOrTargetDatabaseName(statement, site,
				dbBackupFile);
		// perform disk check not to update template file if there is no
		// space.
		checkFreeDiskSpaceForDatabase(statement, dbBackupFile, backupFilesList,
				sqlDataStoragePath, sqlLogStoragePath, site);

		// The file list is read a second time, now as a logged stage that opens and closes its own
		// "Reading DB backup file info" record.
		backupFilesList = getLogicalAndPhysicalFileNamesFromBackupFile(
				statement, dbBackupFile, site,true);

		// This record is shared by two threads: the listener updates its progress, and
		// uploadTemplateFileToDatabase closes it as OK or FAILED.
		long recordId = site.openGenerationLogRecord("Uploading of template DB file to SQL Server");

		UserLogDetail.createRecord(LogLevel.INFO, String.format(
				"[Server] - Restoring Site [%s] database from file [%s]...", site.getName(),
				dbBackupFile), site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		// watch restore progress in separate thread
		startRestoreProgressListener(url, login, parole, site, recordId, restoringDbName,
				isSqlDisTrustedConnection);
		// The listener thread has only been started at this point. It may still be connecting when
		// this entry and the restore begin.
		UserLogDetail.createRecord(LogLevel.INFO,
				"[Server] - MS SQL Server restore progress listener started", site.getName(),
				server.getName(), null, null, null, null, 0);
		// Blocks until RESTORE DATABASE finishes. On failure it sets restoreFailed and throws an
		// SQLException, which propagates to the worker's catch block.
		uploadTemplateFileToDatabase(statement, dbBackupFile, backupFilesList, sqlDataStoragePath,
				sqlLogStoragePath, site, recordId, restoringDbName);
		UserLogDetail
				.createRecord(LogLevel.INFO,
						String.format(
								"[Server] - Restoring Site [%s] database from file [%s] completed",
								site.getName(), dbBackupFile),
						site.getName(), server.getName(), null, null, null, null, 0);
		return restoringDbName;
	}

	private void checkFreeDiskSpaceForDatabase(Statement statement, String dbBackupFile,
			Map<String, Map<String, String>> backupFilesList, String sqlDataStoragePath,
			String sqlLogStoragePath, Site site) throws SQLException {
		long recordId = site.openGenerationLogRecord("Checking free disk space on SQL Server");
		// The data files go to the folder of the site's data file path; for example,
		// "D:\Data\site.mdf" gives the folder "D:\Data", the base name "site" and the extension
		// "mdf".
		String dataFolder = sqlDataStoragePath;
		File file = new File(dataFolder);
		dataFolder = file.getParent();
		String dataFileName = FilenameUtils.removeExtension(new File(sqlDataStoragePath).getName());
		String logFileName = FilenameUtils.removeExtension(new File(sqlLogStoragePath).getName());

		// The index drives generateName: the first data file gets "site.mdf" and the second
		// "site_1.mdf". HashMap iteration order decides which logical file gets the name without a
		// suffix.
		int index = 0;
		StringBuilder moveSectionBuilder = new StringBuilder();
		// "D" is the Type value of data-file rows in the RESTORE FILELISTONLY result grouped by
		// getLogicalAndPhysicalFileNamesFromBackupFile.
		for (Map.Entry<String, String> entry : backupFilesList.get("D").entrySet()) {
			String k = entry.getKey();
			moveSectionBuilder
					.append(String.format("MOVE %s TO %s, ", SqlGenerator.quotedStringOrNull(k),
							SqlGenerator.quotedStringOrNull(new File(dataFolder,
									generateName(dataFileName,
											FilenameUtils.getExtension(sqlDataStoragePath),
											index)).getAbsolutePath())));
			index++;
		}
		String moveSection = moveSectionBuilder.toString();
		// Log files ("L" rows) restart at index 0 and go to the folder of the log file path, so
		// they are named like "site_log.ldf", "site_log_1.ldf".
		index = 0;
		StringBuilder moveSectionBuilder1 = new StringBuilder(moveSection);
		for (Map.Entry<String, String> entry : backupFilesList.get("L").entrySet()) {
			String k = entry.getKey();
			// Each clause ends with ", ", so the finished section always carries one trailing
			// comma.
			moveSectionBuilder1.append(String.format("MOVE %s TO %s, ", SqlGenerator.quotedStringOrNull(k),
					SqlGenerator.quotedStringOrNull(new File(new File(sqlLogStoragePath).getParent(), generateName(logFileName,
							FilenameUtils.getExtension(sqlLogStoragePath), index))
							.getAbsolutePath())));
			index++;
		}
		moveSection = moveSectionBuilder1.toString();
		logger.info("Restore D: " + sqlDataStoragePath + " L:" + sqlLogStoragePath);
		try {
			// RESTORE VERIFYONLY is given the same MOVE targets that the real restore will use, so
			// the check applies to the final file locations.
			String sql = String.
					format("USE [%s];RESTORE verifyonly FROM DISK = %s WITH " + moveSection,
							"master", SqlGenerator.quotedStringOrNull(dbBackupFile));

			// Trimming and then removing the last comma turns "... MOVE 'a' TO 'b', " into "...
			// MOVE 'a' TO 'b'", which is valid syntax.
			sql=sql.trim();
			if (sql.endsWith(",")) {
				sql = sql.substring(0, sql.length() - 1);
			}
			logger.info("Restore veryfy: " + sql);
			statement.execute(sql);
			logger.info("Restore veryfy progress: 100 %");
			String message;
			try (ResultSet rs = statement.getResultSet()) {
				StringBuilder messageBuilder = new StringBuilder();
				// Any result rows are concatenated into one message. With no result set the
				// message stays empty and the check passes.
				while (rs != null && rs.next()) {
					messageBuilder.append(rs.getString(0));
				}
				message = messageBuilder.toString();
			}
			// Only this phrase, matched case-insensitively, is treated as a space shortage. It is
			// turned into an exception so that the restore never starts.
			if (message.toLowerCase().contains("insufficient free space")) {
				throw new SQLException(String.format(
						"Not enough disk space for bkp [%s]  on SQL Server for restoring database : [%s] ",
						dbBackupFile, message));
			}
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			String msg = String.format(
					"[Server] - Free disk space for Site [%s] database template uploading enough",
					site.getName());
			UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), server.getName(), null,
					null, null, null, 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR,
					String.format("[Server] - Can not check free disk space for Site [%s] database: %s",
							site.getName(), removeSpecialSignsFromMessage(e.getMessage())),
					site.getName(), server.getName(), null, null, null, null, 0);
			throw new SQLException(e);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	private void startRestoreProgressListener(String url, String login, String parole, Site site,
			long recordId, String newTmpDbName, boolean isSqlDisTrustedConnection) {
		// The flag is set before the thread starts, so the loop condition holds on its first
		// check.
		restoreListeners.put(site.getName(), true);
		new Thread(new LoggedRunnable(() -> {
			// The listener opens its own connection, because the worker's statement stays blocked
			// in RESTORE DATABASE until the restore ends.
			try (SqlExecutor sqlExecutor = new SqlExecutor(url, login, parole,
					isSqlDisTrustedConnection); Statement s = sqlExecutor.createStatement()) {
				String sql;
				// The login is granted VIEW SERVER STATE so it can read sys.dm_exec_requests. If
				// the grant fails, the generic catch logs it and no progress is shown, but the
				// restore itself goes on.
				sql = String.format("USE [master]; GRANT VIEW SERVER STATE TO %s", quoteIdentifier(login));
				s.execute(sql);
				// requesting info about restore operation.
				String req;
				// Finds running RESTORE DATABASE requests whose SQL text contains the database
				// name (LIKE '%name%'). percent_complete is returned as "progress".
				req = String
						.format("SELECT session_id as SPID, command, a.text AS Query, start_time, percent_complete AS progress," +
								" dateadd(second,estimated_completion_time/1000, getdate()) as estimated_completion_time " +
								"FROM sys.dm_exec_requests r CROSS APPLY sys.dm_exec_sql_text(r.sql_handle) a " +
								"WHERE r.command in ('%s') AND a.text like %s", "RESTORE DATABASE",
								SqlGenerator.quotedStringOrNull("%" + newTmpDbName + "%"));
				int readCnt = 0;
				// Polling ends on interrupt, when the worker removes the listener flag, or when a
				// cancel token appears for the site.
				while (!Thread.currentThread().isInterrupted()
						&& restoreListeners.getOrDefault(site.getName(), false)
						&& !cancelationTokens.getOrDefault(site.getName(), false)) {
					logger.info("Check DB restore progress #{}", readCnt);
					// A failed restore stops the polling without any further log entry from this
					// thread.
					if (restoreFailed.get()) {
						return;
					}
					s.execute(req);
					try (ResultSet rs = s.getResultSet()) {
						// Only the first matching row is used. Before the restore request appears
						// there is no row, and the loop just waits and polls again.
						if (rs.next()) {
							// percent_complete is a real number; parsing it and casting truncates,
							// so "42.7" becomes 42.
							int percentage = (int) Double
									.parseDouble(rs.getString("progress"));
							logger.info("Restore progress: {} %", percentage);
							site.updateGenerationLogRecordProgress(recordId, percentage);
							notifyClientsAboutChanges(site);
							// Reaching 100 ends polling even if the worker has not yet removed the
							// flag.
							if (percentage == 100) {
								break;
							}
						}
					}
					// Progress is polled every 500 ms.
					Thread.sleep(500);
					readCnt++;
				}
			} catch (InterruptedException e) {
				// Restore thread aborted ...
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				UserLogDetail.createRecord(LogLevel.ERROR, String.format(
						"[Server] - Can not start listener for Site [%s] database: %s",
						site.getName(), removeSpecialSignsFromMessage(e.getMessage())),
						site.getName(), server.getName(), null, null, null, null, 0);
			} finally {
				// The flag is removed on every exit path, so a later run starts with a fresh flag.
				restoreListeners.remove(site.getName());
				try {
					// The token is not cleared here, so the worker's own checkCancel still throws.
					// A cancel found here marks the shared Site as failed, which makes the
					// worker's catch block skip its duplicate error entry.
					checkCancel(site.getName(), false);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					UserLogDetail.createRecord(LogLevel.ERROR,
							String.format(
									"[Server] - Site [%s] database generation failed: %s",
									site.getName(),
									removeSpecialSignsFromMessage(e.getMessage())),
							site.getName(), server.getName(), null, null, null, null, 100);
					site.closeGenerationLogRecord(recordId, "FAILED",
							removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),
									250)));
					site.setStatus(SiteStatus.ChangeCommand.GENERATION_FAILED);
					try {
						site.save();
					} catch (SQLException sqlException) {
						logger.error(e.getMessage(), sqlException);
					}
				}
				notifyClientsAboutChanges(site);
			}
		})).start();
	}

	/**
	 * reads Aliases from the DIS templateDB and replaces all Aliases of the Site
	 * with them
	 * 
	 * @param site;
	 */
	private void readAliasesFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Each read stage follows the same pattern: open a log record, connect on a new
		// connection, read and save, then close the record. On any failure the record is closed as
		// FAILED and an IOException is thrown for the worker's catch block.
		long recordId = site.openGenerationLogRecord("Reading aliases from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String
				.format("[Server] - Reading Aliases from Site [%s] database...", site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			// connect() signals failure by returning false. That is turned into an SQLException,
			// so it goes through the same failure branch as query errors.
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			Set<Alias> aliases = getAliasesFromDb(site, executor, recordId);
			// An empty alias set fails the stage before removeAllAliases runs, so the site's
			// existing aliases stay in place.
			if (aliases.isEmpty()) {
				throw new SQLException("Aliases are absent in the template database!");
			}
			// delete all existing aliases
			site.removeAllAliases();
			// add new Aliases
			site.saveAliases(aliases);
			logger.debug("Aliases in database [{}]: {}", dbName, aliases);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			// The names are joined as "{a, b}" for the user log.
			UserLogDetail.createRecord(LogLevel.INFO, String.format(
					"[Server] - Aliases [%s] were read from Site [%s] database",
					aliases.stream().map(Alias::getName)
							.collect(Collectors.joining(", ", "{", "}")),
					site.getName()), site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			String errMsg = String.format(
					"[Server] - Can not read Aliases from Site [%s] database: %s", site.getName(),
					removeSpecialSignsFromMessage(e.getMessage()));

			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			// The new IOException only carries the formatted message; the original exception is
			// logged above but not attached as a cause.
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	/**
	 * reads UNC Storages from the DIS templateDB and saves them in the Site
	 * Database
	 * 
	 * @param site;
	 */
	private void readUncStoragesFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Runs last among the stages, after the host cleanup and the other reads.
		long recordId = site.openGenerationLogRecord("Reading UNC Storages from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String
				.format("[Server] - Reading UNC Storages from Site [%s] database...",
						site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			List<Map<String, Object>> uncStorages = getUncStoragesFromDb(site, executor, recordId);
			// Unlike aliases, an empty list is saved without error.
			site.saveUncStorages(uncStorages);
			logger.debug("UNC Storages in database [{}]: {}", dbName, uncStorages);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			// Each storage is a column map; its "path" entry is printed, and a missing entry shows
			// as "null" through String.valueOf.
			UserLogDetail
					.createRecord(
							LogLevel.INFO,
							String.format(
									"[Server] - UNC Storages [%s] were read from Site [%s] database",
									uncStorages.stream().map(item -> String.valueOf(item.get("path")))
											.collect(Collectors.joining(", ", "{", "}")),
									site.getName()),
							site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Can not read UNC Storages from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	/**
	 * reads NonUNC Storages from the DIS templateDB and saves them in the Site
	 * Database
	 * 
	 * @param site;
	 */
	private void readNonUncStoragesFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Runs after the old hosts were removed from the Cyvivio database.
		long recordId = site.openGenerationLogRecord("Reading Non-UNC Storages from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String
				.format("[Server] - Reading Non-UNC Storages from Site [%s] database...",
						site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			List<NonUncStorage> nonUncStorages = getNonUncStoragesFromDb(site, executor, recordId);
			// add new storages
			site.saveNonUncStorages(nonUncStorages);
			logger.debug("Non-UNC Storages in database [{}]: {}", dbName, nonUncStorages);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			UserLogDetail
					.createRecord(
							LogLevel.INFO,
							String.format(
									"[Server] - Non-UNC Storages [%s] were read from Site [%s] database",
									nonUncStorages.stream().map(NonUncStorage::getName)
											.collect(Collectors.joining(", ", "{", "}")),
									site.getName()),
							site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Can not read Non-UNC Storages from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	/**
	 * reads TransferSessions from the DIS templateDB and saves them in the Site
	 * Database
	 * 
	 * @param site;
	 */
	private void readTransferSessionsFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Runs after the Non-UNC storages have been read.
		long recordId = site.openGenerationLogRecord("Reading Transfer Sessions from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String.format(
				"[Server] - Reading Transfer Sessions from Site [%s] database...", site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			List<TransferSession> transferSessions = getTransferSessionsFromDb(site, executor,
					recordId);
			// The whole list is passed to the site in one call.
			site.saveTransferSessions(transferSessions);
			logger.debug("Transfer Sessions in database [{}]: {}", dbName, transferSessions);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			UserLogDetail.createRecord(LogLevel.INFO, String
					.format("[Server] - Transfer Sessions [%s] were read from Site [%s] database",
							transferSessions.stream().map(TransferSession::getName)
									.collect(Collectors.joining(", ", "{", "}")),
							site.getName()),
					site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Can not read Transfer Sessions from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	/**
	 * reads other mapping sources from the DIS templateDB and saves them in the
	 * Site Database
	 * 
	 * @param site;
	 */
	private void readOthermappingSrcFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Runs after the transfer sessions and before the UNC storages.
		long recordId = site.openGenerationLogRecord("Reading other mapping sources from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String.format(
				"[Server] - Reading other mapping sources from Site [%s] database...",
				site.getName()), site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			List<OtherMappingSrc> otherMappingSrcs = getOtherMappingSrcFromDb(site, executor, recordId);
			site.saveOtherMappingSrcs(otherMappingSrcs);
			logger.debug("Other mapping src in database [{}]: {}", dbName, otherMappingSrcs);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			// Sources are listed by identifier in the "{a, b}" form.
			UserLogDetail.createRecord(LogLevel.INFO,
					String.format(
							"[Server] - Other mapping sources [%s] were read from Site [%s] database",
							otherMappingSrcs.stream().map(OtherMappingSrc::getIdentifier)
									.collect(Collectors.joining(", ", "{", "}")),
							site.getName()),
					site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Can not read other mapping sources from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	private static String quoteIdentifier(String name) {
		// Brackets the name and doubles any closing bracket, so "ab]c" becomes "[ab]]c]" and
		// cannot end the identifier early.
		return "[" + name.replace("]", "]]") + "]";
	}

	private String generateName(String dataFileName, String extension, int index) {
		// Index 0 keeps the base name ("site.mdf"); higher indexes add a suffix, so index 2 gives
		// "site_2.mdf".
		if (index == 0) {
			return dataFileName + "." + extension;
		} else {
			return dataFileName + "_" + index + "." + extension;
		}
	}

	/**
	 * restores the template backup file into the given database, moving its
	 * data and log files to the Site storage paths
	 *
	 */
	private void uploadTemplateFileToDatabase(Statement statement, String dbBackupFile,
			Map<String, Map<String, String>> backupFilesList, String sqlDataStoragePath,
			String sqlLogStoragePath, Site site, long recordId, String restoringDbName)
					throws SQLException {

		// The MOVE section below is built the same way as in checkFreeDiskSpaceForDatabase. The
		// restore therefore uses exactly the locations the disk check verified.
		String dataFolder = sqlDataStoragePath;
		File file = new File(dataFolder);
		dataFolder = file.getParent();

		String dataFileName = FilenameUtils.removeExtension(new File(sqlDataStoragePath).getName());
		String logFileName = FilenameUtils.removeExtension(new File(sqlLogStoragePath).getName());

		int index = 0;
		StringBuilder moveSectionBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : backupFilesList.get("D").entrySet()) {
			String k = entry.getKey();
			moveSectionBuilder.append(String.format("MOVE %s TO %s, ", SqlGenerator.quotedStringOrNull(k),
					SqlGenerator.quotedStringOrNull(new File(dataFolder, generateName(dataFileName,
							FilenameUtils.getExtension(sqlDataStoragePath), index))
									.getAbsolutePath())));
			index++;
		}
		String moveSection = moveSectionBuilder.toString();

		index = 0;
		StringBuilder moveSectionBuilder1 = new StringBuilder(moveSection);
		for (Map.Entry<String, String> entry : backupFilesList.get("L").entrySet()) {
			String k = entry.getKey();
			moveSectionBuilder1.append(String.format("MOVE %s TO %s, ", SqlGenerator.quotedStringOrNull(k),
					SqlGenerator.quotedStringOrNull(new File(new File(sqlLogStoragePath).getParent(), generateName(logFileName,
							FilenameUtils.getExtension(sqlLogStoragePath), index))
									.getAbsolutePath())));
			index++;
		}
		moveSection = moveSectionBuilder1.toString();
		logger.info("Restore D: " + sqlDataStoragePath + " L:" + sqlLogStoragePath);
		try {
			// The trailing ", " of the MOVE section sits before RECOVERY, so no trimming is needed
			// here. REPLACE overwrites an existing database of that name. FILE = 1 matches the
			// backup set read by FILELISTONLY. STATS = 1 makes the server report progress while
			// the listener polls.
			String sql = String.format("USE [%s];RESTORE DATABASE %s FROM DISK = %s WITH REPLACE, FILE = 1,"
					+ moveSection + "RECOVERY, STATS = 1;", "master",quoteIdentifier(restoringDbName),
					SqlGenerator.quotedStringOrNull(dbBackupFile));

			logger.info("Restore: "+sql);
			// This call blocks the worker until the restore completes or fails.
			statement.execute(sql);
			logger.info("Restore progress: 100 %");

			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
		} catch (SQLException e) {
			logger.error("restore failed", e);
			String errMsg = String.format(
					"[Server] - File [%s] uploading to Site [%s] database failed: %s", dbBackupFile,
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			// Only SQL failures also show a balloon; other exceptions only close the record.
			sendBalloon(LogLevel.ERROR, errMsg);
			// Tells this instance's listener thread to stop polling before the exception
			// propagates.
			restoreFailed.set(true);
			throw e;
		}
		catch (Exception e) {
			logger.error("restore failed", e);
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			restoreFailed.set(true);
			throw new SQLException(e);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	/**
	 * returns the saved temporary database name if any; otherwise the target
	 * database name when server and backup collations match, else a new
	 * temporary database name
	 *
	 */
	private String decideTemporaryOrTargetDatabaseName(Statement s, Site site,
			String dbBackupFile) throws SQLException {
		// A temporary name saved by an earlier run is reused, so later runs restore into the same
		// temporary database instead of creating a new one.
		String disWizardTempDbName = site.getDisWizardTempDbName();
		if (!disWizardTempDbName.isEmpty()) {
			return disWizardTempDbName;
		}

		String sqlServerCollation = "";
		String dbBackupCollation = "";
		// Reads the server's default collation, to compare it with the collation stored in the
		// backup header.
		String sql = String.format("select serverproperty ('%s')", "collation");
		s.execute(sql);
		try (ResultSet rs = s.getResultSet()) {
			if (rs.next()) {
				sqlServerCollation = rs.getString(1);
			}
		}

		// get dbBackupCollation
		sql = String.format("RESTORE HEADERONLY FROM DISK = %s", SqlGenerator.quotedStringOrNull(dbBackupFile));
		// RESTORE HEADERONLY returns one row per backup set; the Collation of the first row is
		// used.
		s.execute(sql);
		try (ResultSet rs = s.getResultSet()) {
			if (rs.next()) {
				dbBackupCollation = rs.getString("Collation");
			}
		}

		// When the collations match case-insensitively, the backup goes straight into the site's
		// own database. An empty server collation always leads to a temporary database.
		if (!sqlServerCollation.isEmpty() && sqlServerCollation.equalsIgnoreCase(dbBackupCollation)) {
			return site.getSqlDatabase();
		}
		// The new name is saved on the site before the restore, so a retry after a failure picks
		// it up through the check above.
		disWizardTempDbName = DIS_WIZARD_TEMP_SITE_DB_PREFIX + System.nanoTime();
		site.saveDisWizardTempDbName(disWizardTempDbName);
		return disWizardTempDbName;
	}

	/**
	 * get logical and physical file names, grouped by file type, from backup file;
	 *
	 * @return
	 */
	private Map<String, Map<String, String>> getLogicalAndPhysicalFileNamesFromBackupFile(Statement s,
			String dbBackupFile, Site site, boolean writeOperation) throws SQLException {
		// The value -1 is only a placeholder; in read-only mode no record is opened, and every
		// later use is guarded by writeOperation.
		long recordId = -1;
		if (writeOperation) {
			recordId = site.openGenerationLogRecord("Reading DB backup file info");
		}
		// This info entry is written in both modes, so it appears twice per run.
		UserLogDetail.createRecord(LogLevel.INFO, String.format(
				"[Server] - Processing template DB file [%s] for Site [%s]...", dbBackupFile,
				site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		Map<String, Map<String, String>> result = new HashMap<>();

		try {
			// FILELISTONLY returns one row per file in the backup, with its Type, LogicalName and
			// PhysicalName.
			String sql = String.format("RESTORE FILELISTONLY FROM DISK=%s WITH FILE = 1;",
					SqlGenerator.quotedStringOrNull(dbBackupFile));
			s.execute(sql);
			try (ResultSet rs = s.getResultSet()) {
				while (rs.next()) {
					String type = rs.getString("Type");
					// Rows are grouped by Type. A repeated logical name within one type keeps only
					// the last physical name.
					Map<String, String> logicalAndPhysicalFileNames = result.getOrDefault(type,
							null);
					if (logicalAndPhysicalFileNames == null) {
						logicalAndPhysicalFileNames = new HashMap<>();
						result.put(type, logicalAndPhysicalFileNames);
					}

					logicalAndPhysicalFileNames.put(rs.getString("LogicalName"),
							rs.getString("PhysicalName"));
				}
				// Builds a readable summary such as "{D = {site -> C:\db\site.mdf}, L = {site_log
				// -> C:\db\site_log.ldf}}".
				String context = result.keySet().stream()
						.map(key -> key + " = " + result.get(key).keySet().stream()
								.map(k -> k + " -> " + result.get(key).get(k))
								.collect(Collectors.joining(", ", "{", "}")))
						.collect(Collectors.joining(", ", "{", "}"));
				logger.info("Backup files: {}", context);
				UserLogDetail.createRecord(LogLevel.INFO, String.format(
						"[Server] - Template DB file [%s] for Site [%s] processed. Context: %s",
						dbBackupFile,
						site.getName(), context),
						site.getName(), server.getName(), null, null, null, null, 0);
			}
			if (writeOperation) {
				site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Template DB file [%s] for Site [%s] processing failed: %s",
					dbBackupFile, site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			if (writeOperation) {
				site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
						truncateMessage(e.getMessage(), 250)));
			}
			if (writeOperation) {
				UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
						null, null, null, null, 0);
			}
			// The FAILED record and the error entry are only written in write mode, but the
			// exception is thrown in both modes and ends the restore sequence.
			throw new SQLException(errMsg);
		} finally {
			if (writeOperation) {
				notifyClientsAboutChanges(site);
			}
		}
		return result;
	}

	/**
	 * remove old HOST ans HOST aliases before update
	 *
	 * @param site;
	 */
	private void removeOldHostsFromCyvivioDatabase(String dbName, Site site) throws IOException {
		// Runs right after the aliases are read, on the Cyvivio database.
		long recordId = site.openGenerationLogRecord("Remove old Hosts from Cyvivio database");
		UserLogDetail.createRecord(LogLevel.INFO, String.format(
				"[Server] - Remove old Hosts from Site [%s] database...", site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), selectCyvivioDbName(site),
					site.getSqlInstance(), site.getSqlDisUser(), site.getSqlDisPsw(),
					site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				throw new SQLException("Can't connect to DB");
			}
			//remove old hosts, all hosts connected to Unbound
			executor.exequteBatch(Arrays.asList(
					"IF not exists(select 1 from Hosts where Name = 'Unbound') BEGIN insert into Hosts (Name,Params) values ( 'Unbound',null) END",
					"update HostAlias set Host = 'Unbound'",
					"delete from HostWorkspaces",
					"delete from HostsInHostGroups where hostId != (select Id from Hosts where Name = 'Unbound')",
					"update ApplicationServers set HostId = (select Id from Hosts where Name = 'Unbound')",
					"delete from Hosts where Name != 'Unbound'"
			));

			logger.debug("Old Hosts are removed from database [{}]", dbName);
			site.closeGenerationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
			UserLogDetail
					.createRecord(LogLevel.INFO,
							String.format("[Server] - Old Hosts were removed from Site [%s] database",
									site.getName()),
							site.getName(), server.getName(), null, null, null, null, 0);
		} catch (SQLException | IOException e) {
			logger.error(e.getMessage(), e);
			String errMsg = String.format(
					"[Server] - Can not remove old Hosts from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
			site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(
					truncateMessage(e.getMessage(), 250)));
			UserLogDetail.createRecord(LogLevel.ERROR, errMsg, site.getName(), server.getName(),
					null, null, null, null, 0);
			throw new IOException(errMsg);
		} finally {
			notifyClientsAboutChanges(site);
		}
	}

	private void checkCancel(String siteName) throws IOException {
		// Used between worker stages; the token is removed when it fires.
		checkCancel(siteName, true);
	}

	private void checkCancel(String siteName, boolean clearToken) throws IOException {
		// No entry means not canceled. A fired check throws an IOException, which the callers
		// route into their failure handling.
		if (cancelationTokens.getOrDefault(siteName, false)) {
			if (clearToken) {
				cancelationTokens.remove(siteName);
			}
			throw new IOException("Operation is canceled by user");
		}
	}
}
