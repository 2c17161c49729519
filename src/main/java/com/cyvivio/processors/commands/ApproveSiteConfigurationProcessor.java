/*
 * Approves a pending site configuration. The request first passes three checks, and each failure
 * reports and returns: the site must exist, at least one host must carry the NameServer tag, and
 * the site status must be READY or INCONSISTENT. Next, agents are removed in the background from
 * unapproved hosts marked DELETED, and the configuration is approved. Hosts are then reloaded, a
 * Deployment tag is ensured, every host's credentials are verified, and agent installation is
 * queued in the background. Both background helpers use CompletableFuture.runAsync without an
 * executor, so they run on the common ForkJoinPool and processTargetCommand returns before they
 * finish.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ApproveSiteConfiguration;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.URLUtils;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.security.auth.login.CredentialException;
import javax.transaction.SystemException;

public class ApproveSiteConfigurationProcessor extends ServerCommandProcessor
{
	public ApproveSiteConfigurationProcessor(DisServer server)
	{
		super(server);
	}

	@Override
	public void processTargetCommand(Message command) throws SQLException
	{
		ApproveSiteConfiguration asc = (ApproveSiteConfiguration)command;
		String siteName = asc.getCyvivioSite();

		Site site = Site.loadByName(siteName);
		if (site == null)
		{
			String message = String.format("[Server] - Site [%s] is not in database", siteName);
			entityProblemNotification(siteName, message, message, "ALL", null, null, null);

			return;
		}

		// the configuration is not approved unless at least one Host has the Tag [NameServer]
		if (site.isHostWithNameServerTagAbsent())
		{
            entityProblemNotification(siteName,
                    "[Server] - Tag [NameServer] is needed at one host at least",
                    "[Server] - Tag [NameServer] is needed at one host at least",
                    "ALL", null, null, null);

            notifyClientsAboutChanges(site);

			return;
		}

		SiteStatus status = site.getStatus();
		if (status != SiteStatus.READY && status != SiteStatus.INCONSISTENT)
		{
			String message = String.format("[Server] - Configuration change on Site [%s]" +
					" was canceled because the Site Status is [%s]", siteName, status);
			UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, "ALL", null, null, null, null, 100);
			sendBalloon(LogLevel.ERROR, message);

			return;
		}

		// need to delete agents from hosts marked as deleted that will be removed
		// from the configuration after approve
		site.loadHostsWithoutApprove();
		// The list is built before approveSiteConfiguration runs, and the background removal works
		// from these Host objects rather than from reloaded data.
		List<Host> hostsForDeletion = site.getHostsWithoutApprove().stream()
				.filter(h -> h.getStatus() == HostStatus.DELETED)
				.collect(Collectors.toList());
		if (!hostsForDeletion.isEmpty())
		{
			removeAgentFromHosts(siteName, hostsForDeletion);
		}

		// The returned flag is applied only at the very end, so it is never applied if the
		// credential check returns early.
		boolean isSiteStatusMustBeChanged = site.approveSiteConfiguration();
		// Hosts are reloaded after approval, so the lists below reflect the approved configuration
		// and not the unapproved one used above.
		site.loadHosts();
		List<Host> hosts = site.getHosts();
		if (hosts.isEmpty())
		{
			// With no hosts left, the versions are reset, and no tagging, credential check or
			// install is done.
			site.resetInstalledVersions();
		}
		else // hosts not empty
		{
			// if has no any Deployment Tag - add it to first Host
			if (predefinedTagAbsent(hosts, "Deployment"))
			{
				// The tag goes to whichever host getHosts returns first.
				Host host = hosts.get(0);
				host.addTag(Tag.loadByName("Deployment"));
				host.save();
			}

			try
			{
				// A CredentialException ends processing here. The user-updated status is not
				// cleared, no install is queued, and the success record, the INCONSISTENT marking
				// and the final client notification are all skipped, although
				// approveSiteConfiguration has already run.
				checkHostsCredentials(siteName, hosts);
			}
			catch (CredentialException ce)
			{
				logger.error(ce.getMessage(), ce);
				return;
			}

			site.clearUserUpdatedStatus();

			// sends command to Agent to install service if Host is not installed
			// or if Host credentials have been changed
			installAgentOnHosts(siteName, hosts);
		}

		UserLogDetail.createRecord(LogLevel.INFO, "[Server] - Site Configuration changed",
				siteName, "ALL", null, null, null, null, 100);
		if (isSiteStatusMustBeChanged)
		{
			// mark the Site as INCONSISTENT when the approve requires it
			site.initStatus(SiteStatus.INCONSISTENT);
			site.save();
		}
		notifyClientsAboutChanges(site);
	}

	/**
	 * Runs on a background thread. For each host it uninstalls the agent over HTTP and then
	 * deletes the broker network connection. A broker failure is only logged, and the loop
	 * continues with the next host.
	 */
	private void removeAgentFromHosts(String siteName, List<Host> hosts)
	{
		CompletableFuture.runAsync(new LoggedRunnable(() ->
        {
            for (Host host : hosts)
            {
                String hostName = host.getName();
                String disUser = host.getDisUser().getName();
                String disUserPassword = host.getDisUser().getPassword();

                stopAndDeleteDisAgentFromHost(siteName, hostName, disUser, disUserPassword);

                try
                {
                    this.server.getMqManager().deleteServerToAgentBrokerNetworkConnection(hostName);
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }));
	}

	/**
	 * Each host gets its own user transaction, so an exception rolls back only that host's work
	 * and the loop moves on to the next host.
	 */
	private void installAgentOnHosts(String siteName, List<Host> hosts)
	{
		CompletableFuture.runAsync(new LoggedRunnable(() ->
        {
            for (Host host : hosts)
            {
                try
                {
                    utx.begin();
                    utx.setTransactionTimeout(120);

                    HostStatus hostStatus = host.getStatus();
                    // Install is queued only for hosts that are CREATED or NOT_CONNECTED, or whose
                    // DIS user was updated; for any other host the transaction commits with no
                    // change.
                    if (hostStatus == HostStatus.CREATED || hostStatus == HostStatus.NOT_CONNECTED ||
                            host.getDisUserUpdated())
                    {
                        putCommandMessageForAgentInstallationOnHost(siteName, host);
                        notifyClientsAboutChanges(host);
                    }

                    utx.commit();
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                    try
                    {
                        // A failed rollback is only logged, and the loop still continues.
                        utx.rollback();
                    }
                    catch (SystemException | IllegalStateException se)
                    {
                        logger.error(se.getMessage(), se);
                    }
                }
            }
        }));
	}

	private static void stopAndDeleteDisAgentFromHost(String siteName, String hostName, String disUser, String disUserPassword)
	{
		// Uninstall failures are swallowed inside stopAndDeleteAgentAsService, so the "deleted"
		// record below is written whether or not the uninstall succeeded.
		stopAndDeleteAgentAsService(hostName, disUser, disUserPassword);

		String msg = String.format("[Server] - Agent Service on Host [%s] deleted", hostName);
		UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, null, null, null, 100);
	}

	/**
	 * Sends an HTTP GET to a local UninstallAgent endpoint. The path carries the host name, the
	 * DIS user in UPN form and the password, each passed through encodeValue. Any IOException,
	 * including the one raised when the body lacks OK, is logged and swallowed, so callers cannot
	 * tell success from failure.
	 */
	public static void stopAndDeleteAgentAsService(String hostName, String disUser, String disUserPassword)
	{
		try
		{
			String urlTemplate = "http://localhost:3333/UninstallAgent/%s/%s/%s";
			String url = String.format(urlTemplate, HostDetailsChecker.encodeValue(hostName),
					HostDetailsChecker.encodeValue(NslookupUtil.parseUserName(disUser).toUPNName()),
					HostDetailsChecker.encodeValue(disUserPassword));
			// the URL carries the password, so only the host is logged
			logger.info("uninstall agent request for {}", hostName);
			URLConnection httpURLConnection = new URL(url).openConnection();
			String res = URLUtils.readUrlResult(httpURLConnection);
			logger.info("install result for {} {}", hostName, res);
			// Success is a plain substring test, so a body that contains OK anywhere counts as
			// success.
			if (!res.contains("OK"))
			{
				throw new IOException("see error in windows events");
			}
		}
		catch (IOException ex)
		{
			logger.error("stopAndDeleteAgentAsService failed", ex);
		}
	}

	/**
	 * The host is set to INSTALLING and its DIS-user-updated flag is cleared and saved before the
	 * command is queued. Because this method catches every exception, the caller's transaction
	 * still commits the saved status even if queuing fails.
	 */
	private void putCommandMessageForAgentInstallationOnHost(String siteName, Host host)
	{
		String hostName = host.getName();
		try
		{
			// specifies the Host status as Installing
			host.initStatus(HostStatus.INSTALLING);
			host.setDisUserUpdated(false);
			host.save();

			server.getMqManager().putCommandToQueue(
					new AgentCommandMessageWrapper(
							new InstallOrUpdateAgentOnHost(siteName, hostName)));


			UserLogDetail.createRecord(LogLevel.INFO, "[Server] - Agent setup started. This should take about 25 seconds",
					siteName, hostName, null, null, null, null, 100);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			String message = String.format("[Server] - Agent setup not started: %s", e.getMessage());
			// The balloon shows only the exception's class name, while the log record carries the
			// full exception message.
			String balloonMessage = String.format("[Server] - Agent setup not started: %s", e.getClass().getSimpleName());
			UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, null, null, null, 100);

			sendBalloon(LogLevel.ERROR, balloonMessage);
		}
	}

	/**
	 * Checks all Hosts in parallel and throws only after every Host is checked. The exception
	 * lists each failing Host once, sorted by name. The Cyvivio user is checked only when the DIS
	 * user passes.
	 */
	private void checkHostsCredentials(String siteName, List<Host> hosts)
	throws CredentialException
	{
		// Both variables are shared by the parallel stream's worker threads, which is why they use
		// atomic and concurrent types. The skip-list set drops duplicate names and keeps them
		// sorted.
		AtomicBoolean isCredentialProblem = new AtomicBoolean(false);
		ConcurrentSkipListSet<String> problemHosts = new ConcurrentSkipListSet<>();

		// Checking credentials on hosts
		hosts.parallelStream().forEach(host ->
		{
			String hostName = host.getName();

			User disUser = host.getDisUser();
			User cyvivioUser = host.getCyvivioServiceUser();
			// A host lacking either user counts as a problem at once, without any domain lookup.
			if (disUser != null && cyvivioUser != null)
			{
				if (!server.checkUserCredentialsInDomain(disUser.getName(), disUser.getPassword()))
				{
					String message = String.format("[Server] - DIS User credentials are wrong for Host [%s]", hostName);
					entityProblemNotification(siteName, message, message, hostName, null, null, null);

					isCredentialProblem.getAndSet(true);

					problemHosts.add(hostName);

					// This return skips the Cyvivio user check for this host only.
					return;
				}

				if (!server.checkUserCredentialsInDomain(cyvivioUser.getName(), cyvivioUser.getPassword()))
				{
					String message = String.format("[Server] - Cyvivio User credentials are wrong for Host [%s]", hostName);
					entityProblemNotification(siteName, message, message, hostName, null, null, null);

					problemHosts.add(hostName);

					isCredentialProblem.getAndSet(true);
				}
			}
			else
			{
				String message = String.format("[Server] - DIS User or Cyvivio User is not set for Host [%s]", hostName);
				entityProblemNotification(siteName, message, message, hostName, null, null, null);

				isCredentialProblem.getAndSet(true);

				problemHosts.add(hostName);
			}
		});

		if (isCredentialProblem.get())
		{
			// For example, if hosts "b" and "a" fail, the message reads "Credential problem on
			// Host(s): [a, b]".
			throw new CredentialException(String.format("Credential problem on Host(s): %s", problemHosts.toString()));
		}
	}
}
