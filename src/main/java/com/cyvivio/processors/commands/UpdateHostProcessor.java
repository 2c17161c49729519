package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateHost;

import java.sql.SQLException;
import java.util.List;

/**
 * {@code UpdateHostProcessor} is to process {@code UpdateHost} command from Server side.
 * {@code UpdateHost} command is to update {@code  Host} record in Daletflow database.
 *
 * @see com.cyvivio.datamodel.Host
 */
public class UpdateHostProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateHostProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateHostProcessor(DisServer server) {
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
		UpdateHost uh = (UpdateHost) command;
		String siteName = uh.getCyvivioSite();
		long siteId = uh.getSiteId();
		List<Long> hostIds = uh.getHostIds();
		long newDisUserId = uh.getDisUserId();
		long newCyvivioUserId = uh.getCyvivioServiceUserId();
		long newInstallationDelayId = uh.getInstallationDelayId();
		// The Site is looked up by ID; the name from the command is used only in messages.
		Site site = Site.loadById(siteId);
		if (site == null) {
			String msg = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
			return;
		}
		// Hosts are handled one by one in list order, and a failure on one host does not stop the
		// rest.
		hostIds.forEach(hostId -> {
			Host host = Host.loadById(siteId, hostId);
			// Inside the lambda, return skips only this host and goes on with the next ID.
			if (host == null) {
				String message = String.format("[Server] - Cannot find Host ID [%s] in database", hostId);
				entityProblemNotification(siteName, message, message, null, null, null, null);
				return;
			}
			String hostName = host.getName();
			long oldDisUserId = host.getDisUserId();
			// Only IDs are compared; a User is loaded only when the ID differs.
			boolean isDisUserChanged = oldDisUserId != newDisUserId;
			long oldCyvivioUserId = host.getCyvivioUserId();
			boolean isCyvivioUserChanged = oldCyvivioUserId != newCyvivioUserId;
			long oldInstallationDelayId = host.getInstallationDelayId();
			boolean isInstallationDelayIdChanged = oldInstallationDelayId != newInstallationDelayId;
			if (isDisUserChanged) {
				User disUser = User.load(newDisUserId);
				host.setDisUser(disUser);
				// Only a change of the DIS user sets the updated flag on the host.
				host.setDisUserUpdated(true);
			}
			if (isCyvivioUserChanged) {
				User cyvivioServiceUser = User.load(newCyvivioUserId);
				host.setCyvivioServiceUser(cyvivioServiceUser);
			}
			if (isInstallationDelayIdChanged) {
				host.setInstallationDelayId(newInstallationDelayId);
			}
			// Any exception from saving or logging is caught here, so one host's failure reaches
			// the user as a message and not as a thrown error.
			try {
				host.save();
				String message = String.format("[Server] - Host [%s] updated", hostName);
				UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 100);
				// A changed CyvivioService user is only saved here; the warning tells the user to
				// stop the Site and update credentials.
				if (isCyvivioUserChanged) {
					message = String.format("[Server] - CyvivioService User Credentials changed for Host [%s]. Please stop the Site and update credentials", hostName);
					UserLogDetail.createRecord(LogLevel.WARNING, message, siteName, hostName, null, null, null, null, 100);
					sendBalloon(LogLevel.WARNING, message);
				}
				notifyClientsAboutChanges(host);
			} catch (Exception e) {
				String message = String.format("[Server] - Host [%s] update failed: %s", hostName, e.getMessage());
				String balloonMessage = String.format("[Server] - Host [%s] update failed: %s", hostName, e.getClass().getSimpleName());
				UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, null, null, null, 100);
				sendBalloon(LogLevel.ERROR, balloonMessage);
			}
		});
	}
}
