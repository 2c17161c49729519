package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateHostAliasesInCyvivioDb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;

/**
 * {@code UpdateHostAliasesInCyvivioDbProcessor} is to process {@code UpdateHostAliasesInCyvivioDb} command from Server side.
 * {@code UpdateHostAliasesInCyvivioDb} command is to update all Site Aliases in the Site database.
 * {@code UpdateHostAliasesInCyvivioDbProcessor} writes them using the {@code pr_UpdateAlias}
 * MSSQL stored procedure.
 *
 */
public class UpdateHostAliasesInCyvivioDbProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateHostAliasesInCyvivioDbProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateHostAliasesInCyvivioDbProcessor(DisServer server) {
		super(server);
	}

	/**
	 * Processes the given {@code Message} instance.
	 *
	 * @param command the {@code Message} instance
	 */
	@SuppressWarnings("squid:S2095")
	@Override
	protected void processTargetCommand(Message command) {
		UpdateHostAliasesInCyvivioDb uadb = (UpdateHostAliasesInCyvivioDb) command;
		String siteName = uadb.getCyvivioSite();
		Site site = Site.loadByName(siteName);
		if (site == null) {
			String message = String.format("Cannot find Site [%s] in database", siteName);
			entityProblemNotification(siteName, message, message, null, null, null, null);
			return;
		}
		String sqlServerName = site.getSqlServer();
		String databaseName = site.getSqlDatabase();
		String instanceName = site.getSqlInstance();
		String userName = site.getSqlDisUser();
		String password = site.getSqlDisPsw();
		long port = site.getSqlPort().intValue();
		boolean trustedConnection = site.isSqlDisTrustedConnection();
		// The executor is closed when this block ends, whether it succeeds or throws.
		try (SqlExecutor executor = new SqlExecutor()) {
			Set<Alias> aliases = site.getAllAliases();
			// With no aliases, nothing connects and the success message is still written.
			for (Alias alias : aliases) {
				// A failed connection throws, so aliases after that point are not written, and the
				// failure is reported by the catch below.
				if (!executor.connect(sqlServerName, databaseName, instanceName, userName, password, port, trustedConnection)) {
					String errMsg = String.format("Can not connect to SQL Server [%s\\%s], database [%s]", sqlServerName, instanceName, databaseName);
					logger.error(errMsg);
					throw new SQLException(errMsg);
				}
				// Name, host and description go through escapeSqlLiteral so a quote in them cannot
				// end the quoted literal.
				String sql = String.format("exec pr_UpdateAlias '%s', %s, %s, %s ",
					alias.getAliasId(),
					escapeSqlLiteral(alias.getName()),
					escapeSqlLiteral(alias.getHost()),
					escapeSqlLiteral(alias.getDescription()));
				executor.executeSql(sql);
			}
			String message = String.format("[Server] - Aliases were updated on Site [%s]", siteName);
			UserLogDetail.createRecord(LogLevel.INFO, message, siteName, server.getName(), null, null, null, null, 100);
			sendBalloon(LogLevel.INFO, message);
		} catch (IOException | SQLException e) {
			logger.error(e.getMessage(), e);
			String message = String.format("[Server] - Updating Aliases on Site [%s] failed: %s", siteName, e.getMessage());
			sendBalloon(LogLevel.ERROR, message);
			UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, server.getName(), null, null, null, null, 100);
		}
		// Clients are told about Site changes whether or not the update worked.
		notifyClientsAboutChanges(new Site());
	}

	/**
	 * Doubles single quotes and wraps the value in a quoted T-SQL string literal.
	 */
	private static String escapeSqlLiteral(Object value) {
		// For example, it's becomes 'it''s'; a null value becomes the SQL keyword NULL.
		return value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'";
	}
}
