/*
 * Handles a request to generate a DSN on a site's hosts. It checks the site and its status,
 * narrows the hosts to an optional id filter, keeps the active hosts tagged "DSN", stores the DSN
 * name on the site and hands those hosts to a background task. That task moves each host into the
 * GENERATE_DSN state, sends it an agent command through the MQ manager and logs the start, using
 * one transaction per host. Every early exit reports through entityProblemNotification or a
 * warning balloon and leaves the site unchanged.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.GenerateDSNMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.GenerateDSN;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class GenerateDSNProcessor extends ServerCommandProcessor {
	public GenerateDSNProcessor(DisServer server) {
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command) throws SQLException, IOException, JMSException {
		GenerateDSN message = (GenerateDSN) command;
		String siteName = message.getSite();
		String dsnName = message.getDsnName();
		// Copying into a HashSet collapses duplicate ids and gives fast lookups in the host filter
		// below; an empty set means no filter at all.
		Set<Long> filterIds = new HashSet<>(message.getIdsForFilter());
		Site site = Site.loadByName(siteName);
		if (site == null) {
			String msg = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		// Proceeds for READY or IN_WORK, and for INCONSISTENT only when specific host ids were
		// given. For example, INCONSISTENT with ids {7} continues, while INCONSISTENT with no ids,
		// or any other status, cancels.
		if ((status != SiteStatus.READY) &&
			(status != SiteStatus.IN_WORK) &&
				(filterIds.isEmpty() || (status != SiteStatus.INCONSISTENT))) {
			String msg = String.format("[Server] - Generation of [DSN] on Site [%s] was canceled because Site Status is [%s]", siteName, status);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		site.loadHosts(true);
		List<Host> allHosts = site.getHosts();
		// With ids {3, 9}, only hosts whose id is 3 or 9 remain; ids that match no host of the
		// site are ignored, which can leave the list empty.
		final List<Host> hosts = filterIds.isEmpty() ? allHosts : allHosts.stream().filter(h -> filterIds.contains(h.getId())).collect(Collectors.toList());
		if (hosts.isEmpty()) {
			String msg = String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName);
			entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
			return;
		}
		final List<Host> taggedDsnHosts = hosts.stream()
			.filter(h -> (h.getStatus() == HostStatus.ACTIVE) &&
						 h.getTags().stream().anyMatch(tag -> tag.getText().equals("DSN")))
			.collect(Collectors.toList());
		if (taggedDsnHosts.isEmpty()) {
			sendBalloon(LogLevel.WARNING,"[Server] - Any host for generating [DSN] does not found! Operation has been performed on hosts with DSN tag only");
			UserLogDetail.createRecord(LogLevel.WARNING,"[Server] - Any host for generating [DSN] does not found! Operation has been performed on hosts with DSN tag only", siteName, server.getName(),null,null, null,null,100);
			return;
		}
		// The DSN name is saved and clients are notified before any host is contacted, so the name
		// stays recorded even if every host send later fails.
		site.saveDsnName(dsnName);
		notifyClientsAboutChanges(site);
//Send generate DSN message to each tagged active host
		processTaggedActiveHosts(site, taggedDsnHosts, message);
	}

	private void processTaggedActiveHosts(final Site site, final List<Host> taggedDsnHosts, GenerateDSN message) {
		// runAsync without an executor runs on the common fork-join pool, so processTargetCommand
		// returns before any host is handled.
		CompletableFuture.runAsync(new LoggedRunnable(() -> {
			final String siteName = site.getName();
			for (final Host host : taggedDsnHosts) {
				// Each host gets its own transaction: a failure on one host rolls back only that
				// host's status change, and the loop moves on to the next host.
				try {
					utx.begin();
					utx.setTransactionTimeout(120);
					host.setStatus(HostStatus.ChangeCommand.GENERATE_DSN);
					host.save();
					notifyClientsAboutChanges(host);
					String hostName = host.getName();
					GenerateDSNMessage generateDSNMessage = new GenerateDSNMessage(siteName, hostName, message.getDsnName(), message.getSqlServer(),
							message.getDbName(), message.getType(),
							site.getSqlCyvivioAuthentication() == 0 ? site.getSqlCyvivioUser() : "");
					server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(generateDSNMessage), hostName);
					String msg = String.format("[Server] - Start generating DSN [%s] on Host [%s]...", message.getDsnName(), hostName);
					UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, null, null, null, 0);
					sendBalloon(LogLevel.INFO, msg);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (SystemException | IllegalStateException se) {
						logger.error(se.getMessage(), se);
					}
					logger.error(e.getMessage(), e);
					String msg = String.format("[Server] - Generation of [DSN] on Host [%s] failed : %s", host.getName(), e.getMessage());
					// The balloon shows only the exception class name, while the logged problem
					// message carries the full exception text.
					String balloonMessage = String.format("[Server] - Generation of [DSN] on Host [%s] failed : %s", host.getName(), e.getClass().getSimpleName());
					entityProblemNotification(siteName, msg, balloonMessage, host.getName(), null, null, null);
				}
			}
		})
		);

	}
}
