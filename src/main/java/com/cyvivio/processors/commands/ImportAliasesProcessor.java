/*
 * Reloads a site's aliases from its database when the site is READY_FOR_MAPPING. It connects with
 * the site's DIS SQL credentials to the database chosen by selectCyvivioDbName and reads the
 * aliases. It then replaces the stored aliases with that set. Progress and errors go to the user
 * log, and clients are notified before and after the work.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ImportAliases;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

public class ImportAliasesProcessor extends ServerCommandProcessor {
	public ImportAliasesProcessor(DisServer server) {
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command) throws SQLException {
		ImportAliases ia = (ImportAliases) command;
		final String siteName = ia.getCyvivioSite();

		Site site = Site.loadByName(siteName);
		if (site == null) {
			String msg = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		// Any status other than READY_FOR_MAPPING cancels the reload with a problem report.
		if (status != SiteStatus.READY_FOR_MAPPING) {
			String msg = String.format("[Server] - Reloading Aliases for Site [%s] was canceled because Site Status is [%s]",
					siteName, status.toString());
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		readAliasesFromCyvivioDatabase(selectCyvivioDbName(site), site);
	}

	private void readAliasesFromCyvivioDatabase(String dbName, Site site) throws SQLException {
		UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Reading Aliases from Site [%s] database...", site.getName()),
				site.getName(), server.getName(), null, null, null, null, 0);
		notifyClientsAboutChanges(site);
		// The outer try lets the finally notification run whether reading or saving succeeds or
		// throws.
		try {
			Set<Alias> aliases;
			try (SqlExecutor executor = new SqlExecutor()) {
				// A false result from connect becomes an SQLException, so it takes the same
				// logging path as a query failure.
				if (!executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(),
						site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection())) {
					logger.error("cant connect to sql server");
					throw new SQLException("Can't connect to DB");
				}
				aliases = getAliasesFromDb(site, executor, 0L);
				logger.info("Aliases in database [{}]: {}", dbName, aliases);
				UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Aliases [%s] were read from Site [%s] database",
						aliases.stream().map(Alias::getName).collect(Collectors.joining(", ", "{", "}")), site.getName()),
						site.getName(), server.getName(), null, null, null, null, 100);
			} catch (IOException | SQLException e) {
				// Failures while connecting, reading or closing the executor are logged with their
				// stack, recorded in the user log and rethrown as a new SQLException that carries
				// only the message.
				logger.error(e.getMessage(), e);
				UserLogDetail.createRecord(LogLevel.ERROR, String.format("[Server] - Can not read Aliases from Site [%s] database: %s",
						site.getName(), removeSpecialSignsFromMessage(e.getMessage())), site.getName(), server.getName(), null,
						null, null, null, 100);
				throw new SQLException(e.getMessage());
			}
			// Saving starts only after the executor is closed. Stored aliases are removed first,
			// so on success the site holds exactly the set just read, even when that set is empty.
			try {
				site.removeAllAliases();
				site.saveAliases(aliases);
			} catch (Exception e) {
				// A failure while replacing aliases is recorded with the same "Can not read" text
				// as a read failure and is rethrown as an SQLException.
				logger.error(e.getMessage(), e);
				UserLogDetail.createRecord(LogLevel.ERROR, String.format("[Server] - Can not read Aliases from Site [%s] database: %s",
						site.getName(),
						removeSpecialSignsFromMessage(e.getMessage())), site.getName(), server.getName(), null, null, null, null, 100);
				throw new SQLException(e.getMessage());
			}
		} finally {
			notifyClientsAboutChanges(site);
		}
	}
}
