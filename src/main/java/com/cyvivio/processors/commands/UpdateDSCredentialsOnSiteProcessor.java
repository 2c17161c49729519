/*
 * Pushes CyvivioService credentials for one version to the Agents on every host of a named Site.
 * The Site must exist, have status READY or IN_WORK and have at least one host; otherwise a
 * problem notification is sent and nothing is changed. One UpdateDSCredentialsMessage is built and
 * wrapped. Then, for each host in turn, an operation record is opened, the matching version is
 * marked, that host's credentials are written into the message and it is sent. A failed send marks
 * that host as failed and ends processing. Only when every send succeeds is the message saved on
 * the Site and the Site moved to START_VERSION_OPERATION.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.UpdateDSCredentialsMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.UpdateDSCredentialsOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.jms.JMSException;

/**
 * 
 * {@code UpdateDSCredentialsOnSiteProcessor} is to process {@code UpdateDSCredentialsOnSite} command from Server side.
 * {@code UpdateDSCredentialsOnSite} command is to send the
 * {@link com.cyvivio.protocol.UpdateDSCredentialsMessage} message to the Agents on all Hosts of the Site.
 * 
 */
public class UpdateDSCredentialsOnSiteProcessor extends ServerCommandProcessor {

	/**
	 * Constructs {@code UpdateDSCredentialsOnSiteProcessor} instance and initializes it.
	 *
	 * @param server the {@code DisServer} instance
	 */
	public UpdateDSCredentialsOnSiteProcessor(DisServer server) {
		super(server);
	}

	/**
	 * Processes the given {@code Message} instance.
	 *
	 * @param command the {@code Message} instance
	 * @throws SQLException if there are any problems in updating database
	 */
	@Override
	protected void processTargetCommand(Message command) throws SQLException {
		UpdateDSCredentialsOnSite udsc = (UpdateDSCredentialsOnSite) command;
		String siteName = udsc.getCyvivioSite();
		String version = udsc.getVersion();
		String hotfix = udsc.getHotfix();
		String revision = udsc.getRevision();
		Site site = Site.loadByName(siteName);
		if (site == null) {
			String message = String.format("[Server] - Site [%s] is not in database", siteName);
			// A missing Site is reported with the Site name as the target, and no host is touched.
			entityProblemNotification(siteName, message, message, siteName, version, hotfix, revision);
			return;
		}

		SiteStatus status = site.getStatus();
		// Any other status, such as a Site that is still being mapped, aborts the command with the
		// target "ALL".
		if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
			String message = String.format("[Server] - Error updating CyvivioService Credentials on Site [%s] because Site Status is [%s]",
				siteName, status);
			entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
			return;
		}
		site.loadHosts(true);
		List<Host> hosts = site.getHosts();
		// An empty Site is cancelled before any message or operation record exists, so there is
		// nothing to roll back.
		if (hosts.isEmpty()) {
			String message = String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName);
			entityProblemNotification(siteName, message, message, siteName, version, hotfix, revision);
			return;
		}

		// The name servers come from the loaded host list and go, together with the configured
		// maximum execution time, into the one message shared by all hosts.
		String[] nameServers = getNameServers(hosts);
		UpdateDSCredentialsMessage updateDSCredentialsMessage = new UpdateDSCredentialsMessage(siteName, null,
			null, version, hotfix, revision, nameServers,
			DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());
		AgentCommandMessageWrapper wrappedMessage;
		try {
			// If wrapping fails, no host has been touched yet, so the notification goes to "ALL"
			// and the method returns.
			wrappedMessage = new AgentCommandMessageWrapper(updateDSCredentialsMessage);
		} catch (IOException e) {
			String message = String.format("[Server] - Update CyvivioService Credentials for Version [%s] failed : %s", Version.getPrintable(version, hotfix, revision), e.getMessage());
			// The balloon shows only the exception class name, while the logged message carries
			// the exception text.
			String balloonMessage = String.format("[Server] - Update CyvivioService Credentials for Version [%s] failed : %s", Version.getPrintable(version, hotfix, revision), e.getClass().getSimpleName());
			entityProblemNotification(siteName, message, balloonMessage, "ALL", version, hotfix, revision);
			return;
		}

		for (Host host : hosts) {
			String hostName = host.getName();
			// The operation record is opened before the send so that the failure branch below can
			// close it as FAILED.
			server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), version, hotfix, revision, VersionStatus.CONFIGURING);
			VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
			// A host with no matching version still gets the record and the message, but no
			// version status change.
			if (targetVersion != null) {
				targetVersion.setNewOperation(true);
				targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS);
				host.save();
			}

			try {
				// Each host's own CyvivioService user name and password are written into the shared
				// content just before it is rewrapped and sent.
				String dsUser = host.getCyvivioServiceUser().getName();
				String dsUserPassword = host.getCyvivioServiceUser().getPassword();
				UpdateDSCredentialsMessage updateDSMsg = (UpdateDSCredentialsMessage)wrappedMessage.getContent();
				updateDSMsg.setDSUser(dsUser);
				updateDSMsg.setDSUserPassword(dsUserPassword);
				// A new wrapper is built for each host so that each one carries the credentials
				// just set, rather than those in the wrapper built before the loop.
				server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(updateDSMsg), hostName);
				String message = String.format("[Server] - Update Version [%s] CyvivioService Credentials on Host [%s]...", Version.getPrintable(version, hotfix, revision), host.getName());
				UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 0);
			} catch (JMSException | IOException e) {
				if (targetVersion != null) {
					targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS_FAILED);
					host.save();
				}
				String message = String.format("[Server] - Updating Version [%s] CyvivioService Credentials on Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
				String balloonMessage = String.format("[Server] - Updating Version [%s] CyvivioService Credentials on Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName, e.getClass().getSimpleName());
				UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision, 100);
				server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
				sendBalloon(LogLevel.ERROR, balloonMessage);
				// Returning here leaves any later hosts without a record or message, and the Site
				// status and saved Agent message are not updated.
				return;
			}
		}

		// Clients are notified once about host changes, after all sends, not once per host.
		notifyClientsAboutChanges(new Host());

		// The Agent message is stored on the Site only after every host was reached.
		site.saveVersionRepairAgentMessage(wrappedMessage.getContentAsString());

		site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
		// The status change is held in memory until this save, and clients are notified only after
		// it is written.
		site.save();
		notifyClientsAboutChanges(site);
	}
}
