package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateTransferSession;

import java.sql.SQLException;

/**
 * {@code UpdateTransferSessionProcessor} is to process {@code UpdateTransferSession} command from Server side.
 * {@code UpdateTransferSession} command is to update {@code  TransferSession} row in Daletflow database.
 *
 * @see com.cyvivio.datamodel.TransferSession
 */
public class UpdateTransferSessionProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateTransferSessionProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateTransferSessionProcessor(DisServer server) {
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
		UpdateTransferSession ts = (UpdateTransferSession) command;
		// The entity is built before the Site checks, but update runs only when both pass.
		TransferSession transferSession = new TransferSession(ts.getSiteId(), ts.getId(), 0, ts.getName(),
			null, ts.getParams(), ts.isIsmapped(), null);
		Site site = Site.loadById(ts.getSiteId());
		String siteName = ts.getCyvivioSite();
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
			transferSession.update();
			String message = String.format("[Server] - Transfer Session [%s] for Site [%s] updated",
				ts.getName(), site.getName());
			logger.info(message);
			sendBalloon(LogLevel.INFO, message);
			notifyClientsAboutChanges(transferSession);
		} catch (SQLException e) {
			String message = String.format("[Server] - Transfer Session update for Site [%s] failed: %s", site.getName(), e.getMessage());
			String balloonMessage = String.format("[Server] - Transfer Session update for Site [%s] failed: %s", site.getName(), e.getClass().getSimpleName());
			logger.error(message);
			sendBalloon(LogLevel.ERROR, balloonMessage);
		}
	}
}
