/*
 * Reloads a site's Non-UNC storages from its database when the site is READY_FOR_MAPPING. It
 * connects with the site's DIS SQL credentials to the database chosen by selectCyvivioDbName and
 * reads the storages. It can reset the stored storages first, then saves the list it read.
 * Progress and errors go to the user log, and clients are notified before and after the work.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ImportNonUncStorages;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class ImportNonUncStoragesProcessor extends ServerCommandProcessor {

	public ImportNonUncStoragesProcessor(DisServer server) {
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command) throws SQLException {
		ImportNonUncStorages in = (ImportNonUncStorages) command;
		String siteName = in.getCyvivioSite();
		// When true, the stored storages are reset before the newly read list is saved; when
		// false, the list is saved without a reset.
		boolean resetNonUncStorages = in.isResetNonUncStorages();
		Site site = Site.loadByName(siteName);
		if (site == null) {
			String msg = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		// Any status other than READY_FOR_MAPPING cancels the reload with a problem report.
		if (status != SiteStatus.READY_FOR_MAPPING) {
			String msg = String.format("[Server] - Reloading Non-UNC Storages for Site [%s] was canceled because Site Status is [%s]",
					siteName, status.toString());
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		readNonUncStoragesFromCyvivioDatabase(selectCyvivioDbName(site), site, resetNonUncStorages);
	}

	private void readNonUncStoragesFromCyvivioDatabase(String dbName, Site site, boolean resetNonUncStorages) throws SQLException {
		UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Reading Non-UNC Storages from Site [%s] database...",
				site.getName()), site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		// Reading, the optional reset and saving all happen while the connection is open, so a
		// save failure also goes through the catch below and is reported as a read failure.
		try (SqlExecutor executor = new SqlExecutor()) {
			if (!executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(), site.getSqlDisUser(),
					site.getSqlDisPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection())) {
				logger.error("cant connect to sql server");
				// A false result from connect becomes an SQLException, so it is logged like any
				// other read failure.
				throw new SQLException("Can't connect to DB");
			}
			// The list is read before any reset, so a failed read leaves the stored storages
			// untouched.
			List<NonUncStorage> nonUncStorages = getNonUncStoragesFromDb(site, executor, 0l);
			if (resetNonUncStorages) {
				UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Non-UNC Storages are resetting for Site [%s]...",
						site.getName()), site.getName(), server.getName(), null, null, null, null, 0);
				site.resetNonUncStorages();
			}
			site.saveNonUncStorages(nonUncStorages);
			logger.debug("Non-UNC Storages in database [{}]: {}", dbName, nonUncStorages);
			UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Non-UNC Storages [%s] were read from Site [%s] database",
					nonUncStorages.stream().map(NonUncStorage::getName).collect(Collectors.joining(", ", "{", "}")), site.getName()),
					site.getName(), server.getName(), null, null, null, null, 0);
		} catch (IOException | SQLException e) {
			// Failures while connecting, reading, saving or closing the executor are logged with
			// their stack, recorded in the user log and rethrown as a new SQLException that
			// carries only the message.
			logger.error(e.getMessage(), e);
			UserLogDetail.createRecord(LogLevel.ERROR, String.format("[Server] - Can not read Non-UNC Storages from Site [%s] database: %s",
					site.getName(), removeSpecialSignsFromMessage(e.getMessage())), site.getName(), server.getName(), null,
					null, null, null, 100);
			throw new SQLException(e.getMessage());
		} finally {
			// Clients are notified again whether the reload succeeded or failed.
			notifyClientsAboutChanges(site);
		}
	}
}
