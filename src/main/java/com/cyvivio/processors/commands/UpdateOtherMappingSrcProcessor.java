package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateOtherMappingSrc;

import java.sql.SQLException;

/**
 * {@code UpdateOtherMappingSrcProcessor} is to process {@code UpdateOtherMappingSrc} command from Server side.
 * {@code UpdateOtherMappingSrc} command is to update {@code OtherMappingSrc} row in Daletflow database.
 *
 * @see com.cyvivio.datamodel.OtherMappingSrc
 */
public class UpdateOtherMappingSrcProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateOtherMappingSrcProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateOtherMappingSrcProcessor(DisServer server) {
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
		UpdateOtherMappingSrc os = (UpdateOtherMappingSrc) command;
		// The entity is built before the Site checks, but update runs only when both pass.
		OtherMappingSrc otherMappingSrc = new OtherMappingSrc(os.getSiteId(), os.getId(),
			os.getAppServerId(), os.getPathType(), null, null, os.getStr0(), null, os.getStr1(),
			null, null, os.getNum0(), os.isIsmapped(), null);
		Site site = Site.loadById(os.getSiteId());
		String siteName = os.getCyvivioSite();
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
			otherMappingSrc.update();
			// The mapping source is named by its path type in the message.
			String message = String.format("[Server] - Other mapping source [%s] for Site [%s] updated",
				os.getPathType(), site.getName());
			logger.info(message);
			sendBalloon(LogLevel.INFO, message);
			notifyClientsAboutChanges(otherMappingSrc);
		} catch (SQLException e) {
			String message = String.format("[Server] - Other mapping source update for Site [%s] failed: %s", site.getName(), e.getMessage());
			String balloonMessage = String.format("[Server] - Other mapping source update for Site [%s] failed: %s", site.getName(), e.getClass().getSimpleName());
			logger.error(message);
			sendBalloon(LogLevel.ERROR, balloonMessage);
		}
	}
}
