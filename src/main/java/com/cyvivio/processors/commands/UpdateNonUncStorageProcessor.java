package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateNonUncStorage;

import java.sql.SQLException;

/**
 * {@code UpdateNonUncStorageProcessor} is to process {@code UpdateNonUncStorage} command from Server side.
 * {@code UpdateNonUncStorage} command is to update {@code NonUncStorage} row in Daletflow database.
 *
 * @see com.cyvivio.datamodel.NonUncStorage
 */
public class UpdateNonUncStorageProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateNonUncStorageProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateNonUncStorageProcessor(DisServer server) {
		super(server);
	}

	/**
	 * Processes the given {@code Message} instance.
	 *
	 * @param command the {@code Message} instance
	 * @throws SQLException if there are any problems in updating database
	 */
	@Override
	public void processTargetCommand(Message command) throws SQLException {
		UpdateNonUncStorage ns = (UpdateNonUncStorage) command;
		// The entity is built before the Site checks, but update runs only when both pass.
		NonUncStorage nonUncStorage = new NonUncStorage(ns.getSiteId(), ns.getId(),
			ns.getMcId(), ns.getName(), null, ns.getContent(),
			null, ns.getMediaContainer(), ns.isIsmapped(), null);
		Site site = Site.loadById(ns.getSiteId());
		String siteName = ns.getCyvivioSite();
		if (site == null) {
			String message = String.format("Cannot find Site [%s] in database", siteName);
			entityProblemNotification(siteName, message, message, "ALL", null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		// Changes are only allowed while the Site is READY_FOR_MAPPING; any other status is
		// reported and nothing is written.
		if (status != SiteStatus.READY_FOR_MAPPING) {
			String message = String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]",
				siteName, status);
			entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
			return;
		}
		try {
			nonUncStorage.update();
			String message = String.format("[Server] - Non-UNC Storage [%s] for Site [%s] updated",
				String.format("id=%s", ns.getId()), site.getName());
			logger.info(message);
			sendBalloon(LogLevel.INFO, message);
			notifyClientsAboutChanges(nonUncStorage);
		} catch (SQLException e) {
			String message = String.format("[Server] - Non-UNC Storage update for Site [%s] failed: %s", site.getName(), e.getMessage());
			String balloonMessage = String.format("[Server] - Non-UNC Storage update for Site [%s] failed: %s", site.getName(), e.getClass().getSimpleName());
			logger.error(message);
			sendBalloon(LogLevel.ERROR, balloonMessage);
		}
	}
}
