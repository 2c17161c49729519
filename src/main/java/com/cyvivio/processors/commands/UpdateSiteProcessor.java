/*
 * Applies an UpdateSite command: renames the Site, assigns its new Dis and CyvivioService users
 * and updates its options. It passes the new users on to approved and unapproved hosts alike. A
 * host takes a new user only when its current user differs and either "apply to all hosts" is set
 * or the host still has the Site's old user. Hosts with no change are removed from the list, so
 * only changed hosts are saved, and only after the Site. Failures while saving are logged and
 * shown in a balloon, not rethrown.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateSite;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@code UpdateSiteProcessor} is to process {@code UpdateSite} command from Server side.
 * {@code UpdateSite} command is to update {@code  Site} record in Daletflow database.
 *
 * @see com.cyvivio.datamodel.Site
 */
public class UpdateSiteProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateSiteProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateSiteProcessor(DisServer server) {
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
		UpdateSite us = (UpdateSite)command;
		Site site = Site.loadById(us.getSiteId());
			// Unlike the other checks, a missing Site ends processing with no notification.
			if (site == null) {
				return;
			}
			// The old name is read before setName so the rename check after saving can compare the
			// two.
			String siteOldName = site.getName();
			Map<String, String> args = us.getArgs();
			site.setName(us.getName());
			// A missing user counts as ID 0, so hosts whose ID is 0 match the "old user" case
			// below.
			long oldDisUserId = site.getDisUser() == null ? 0 : site.getDisUser().getId();
			long oldCyvivioServiceUserId = site.getCyvivioServiceUser() == null ? 0 : site.getCyvivioServiceUser().getId();

			long newDisUserId = us.getDisUserId();
			long newCyvivioServiceUserId = us.getCyvivioServiceUserId();
			// Each user is loaded once, and that same User object is given to the Site and to
			// every changed host.
			User disUser = User.load(newDisUserId);
			User cyvivioServiceUser = User.load(newCyvivioServiceUserId);
			site.setDisUser(disUser);
			site.setCyvivioServiceUser(cyvivioServiceUser);

			site.loadHosts();
			site.loadHostsWithoutApprove();

			List<Host> hosts = site.getHosts();
			// This list is extended and then pruned in place, so afterwards it holds only hosts
			// that changed.
			hosts.addAll(site.getHostsWithoutApprove());

			boolean isApplyToAllHosts = us.isApplyToAllHosts();
			boolean isChanged;

			Iterator<Host> iHost = hosts.iterator();
			while (iHost.hasNext()) {
				Host host = iHost.next();
				isChanged = false;

				// For example, with old user 5 and new user 7 and "apply to all" off, a host with
				// 5 moves to 7, a host with 9 keeps 9 and a host with 7 stays as it is; with
				// "apply to all" on, the host with 9 also moves to 7.
				if (host.getDisUserId() != newDisUserId && (isApplyToAllHosts || host.getDisUserId() == oldDisUserId)) {
					host.setDisUser(disUser);
					host.setDisUserUpdated(true);
					isChanged = true;
				}
				if (host.getCyvivioUserId() != newCyvivioServiceUserId && (isApplyToAllHosts || host.getCyvivioUserId() == oldCyvivioServiceUserId)) {
					host.setCyvivioServiceUser(cyvivioServiceUser);
					isChanged = true;
				}
				if (!isChanged) {
					// Removing through the iterator is what allows this removal while the list is
					// being walked.
					iHost.remove();
				}
			}

			// Without args the options stay as they are and the Site is not re-added to the
			// embedded server.
			if (args != null) {
				updateSiteOptions(site, args);
			}
			try {
				// The Site is saved before the hosts, so if a host save fails, the Site and any
				// hosts saved before it stay saved.
				site.save();
				if (args != null) {
					server.addSite2EmbeddedServer(site, true);
				}
				for (Host host : hosts) {
					host.save();
				}
				if (!siteOldName.equals(site.getName())) {
					// Entities that store the Site name are updated only when the name really
					// changed.
					site.updateSiteNameForEntities(siteOldName, site.getName());
					String message = String.format("[Server] - Site name [%s] changed to [%s]", siteOldName, site.getName());
					UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(), null, null, null, null, 100);
					sendBalloon(LogLevel.INFO, message);
				}
				String message = String.format("[Server] - Site [%s] updated", site.getName());
				UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(), null, null, null, null, 100);
				sendBalloon(LogLevel.INFO, message);
				notifyClientsAboutChanges(site);
				notifyClientsAboutChanges(new Host());
			} catch (Exception t) {
				String message = String.format("[Server] - Update of Site name [%s] failed: %s", site.getName(), t.getMessage());
				String balloonMessage = String.format("[Server] - Update of Site name [%s] failed: %s", site.getName(), t.getClass().getSimpleName());
				UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(), null, null, null, null, 100);
				sendBalloon(LogLevel.ERROR, balloonMessage);
			}
	}
}
