/*
 * Installs or uninstalls a manual fix for one version on a site's hosts, optionally restricted to
 * a given set of host ids. processTargetCommand runs its checks in order: the site exists, then
 * for installs only the setup repository is unlocked and the setup file exists. Then come the
 * version on the site, a non-empty host selection, version statuses and site status. Each failed
 * check is reported through entityProblemNotification and returns. It then builds one
 * InstallMFMessage and opens and closes operation records at once for unselected hosts. Each
 * selected host gets an open record, its version set to MF_INSTALLING or MF_UNINSTALLING, and a
 * message through the MQ manager. Last, the site moves to START_VERSION_OPERATION and the message
 * is attached to the stored version repair agent message.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.InstallMFOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;

public class InstallMfOnSiteProcessor extends ServerCommandProcessor {

    public InstallMfOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException, IOException {
        InstallMFOnSite iMfos = (InstallMFOnSite) command;
        String siteName = iMfos.getCyvivioSite();
        String version = iMfos.getVersion();
        String hotfix = iMfos.getHotfix();
        String revision = iMfos.getRevision();
        int mfNo = iMfos.getMfNo();
        boolean ignorejava = iMfos.isIgnoreJava();
        long mfSetupId = iMfos.getMfSetupId();
        boolean uninstall = iMfos.getUninstall();
        // An empty set means every host of the site is targeted; otherwise only hosts whose id is
        // in this set are selected.
        Set<Long> hostIdsFilter = new HashSet<>(iMfos.getHostIds());
        // Stays empty for uninstalls, because only the install path resolves a setup file to send.
        String setupLocation = "";
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", version,
                hotfix, revision);
            return;
        }
        // Both the repository lock check and the setup file lookup apply only to installs; an
        // uninstall skips straight to the version check.
        if (!uninstall) {
            if (server.getRepositoryManager().isSetupRepositoryLocked()) {
                String message = String.format("[Server] - Currently, the setup repository [%s] is locked. Operation stopped. " +
                        "Maybe torrent indexing works now. Try to repeat your operation later",
                        server.getRepositoryManager().getPath());
                entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
                return;
            }
            MfInstallationFile mfInstallationFile = MfInstallationFile.load(mfSetupId);
            if (mfInstallationFile == null) {
                entityProblemNotification(siteName,
                    String.format("[Server] - MF#%s setup for Version %s is absent in repository", mfNo,
                        Version.getPrintable(version, hotfix, revision)),
                    null, "ALL", version, hotfix, revision);
                return;
            } else {
            setupLocation = mfInstallationFile.getFullPath();
        }
        }
        // The version must exist at site level even when a host filter is given; otherwise the
        // whole command is refused.
        VersionInfo versionOnSite = site.getCyvivioVersion(version, hotfix, revision);
        if (versionOnSite == null) {
            String message = String.format("[Server] - Cannot find Version [%s] on Site [%s]",
                Version.getPrintable(version, hotfix, revision), siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        VersionStatus sourceStatus = versionOnSite.getStatus();
        site.loadHosts(true, new Class[0]);
        List<Host> allHosts = site.getHosts();
        // With filter {3, 7} and site hosts with ids 1, 3 and 5, only host 3 is selected; ids with
        // no matching host are dropped without notice.
        List<Host> hosts = hostIdsFilter.isEmpty() ?
            allHosts :
            allHosts.stream().filter(x -> hostIdsFilter.contains(x.getId())).collect(Collectors.toList());
        // When a filter matched no host, the site status is moved to DEPLOY_FAILED and saved
        // before the report; an empty site with no filter is only reported.
        if (hosts.isEmpty()) {
            if (!hostIdsFilter.isEmpty()) {
                site.setStatus(SiteStatus.ChangeCommand.DEPLOY_FAILED);
                site.save();
            }
            entityProblemNotification(siteName,
                String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null, "ALL", version,
                hotfix, revision);
            notifyClientsAboutChanges(site);
            return;
        }
        // Without a filter, the site-level version must be INSTALLED or ACTIVE. With a filter, at
        // least one selected host must hold the version as FAILED, INSTALLED or ACTIVE, and hosts
        // lacking the version do not count. The message always shows the site-level status.
        if ((hostIdsFilter.isEmpty() && (sourceStatus != VersionStatus.INSTALLED && sourceStatus != VersionStatus.ACTIVE)) ||
            (!hostIdsFilter.isEmpty() && hosts.stream().noneMatch(h -> {
                VersionInfo versionOnHost = h.getCyvivioVersion(version, hotfix, revision);
                if (versionOnHost == null) {
                    return false;
                }
                VersionStatus status = versionOnHost.getStatus();
                return status == VersionStatus.FAILED || status == VersionStatus.INSTALLED || status == VersionStatus.ACTIVE;
            }))) {
            String message = String.format("[Server] - %s Manualfix for Version [%s] on Site [%s] was canceled because Version Status is [%s]",
                    uninstall ? "Deleting" : "Installing",
                    Version.getPrintable(version, hotfix, revision), siteName, sourceStatus);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        SiteStatus status = site.getStatus();
        // READY and IN_WORK are always accepted, and INCONSISTENT only with a host filter. On
        // refusal the site is moved to VERSION_OPERATION_IS_COMPLETED only when no other
        // operations are in progress.
        if (!(status == SiteStatus.READY || status == SiteStatus.IN_WORK ||
            (!hostIdsFilter.isEmpty() && status == SiteStatus.INCONSISTENT))) {
            String message = String.format("[Server] - Version(s) installation on Site [%s] was canceled because Site Status is [%s]",
                    siteName, status);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                notifyClientsAboutChanges(site);
            }
            return;
        }
        // This message is the template for every host and is also the one attached to the repair
        // agent message at the end.
        InstallMFMessage imf = new InstallMFMessage(siteName, version, hotfix, revision, mfNo, ignorejava, mfSetupId, uninstall);
        imf.setSetupLocation(setupLocation);
        imf.setSourceStatus(sourceStatus);

        VersionStatus targetStatus = uninstall ? VersionStatus.MF_UNINSTALLING : VersionStatus.MF_INSTALLING;
        // Hosts outside the filter get a record opened and closed at once with their current
        // version status. A host lacking the version gets FAILED, logged at ERROR; any other
        // status is logged at INFO.
        if (!hostIdsFilter.isEmpty()) {
            HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
            hostForCloseOperation.removeAll(hosts);
            for (Host host : hostForCloseOperation) {
                VersionInfo versionInfo = host.getCyvivioVersion(version, hotfix, revision);
                VersionStatus versionStatus = versionInfo == null ?
                    VersionStatus.FAILED :
                    versionInfo.getStatus();
                server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
                    version, hotfix, revision, targetStatus);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(),
                    version, hotfix, revision, versionStatus,
                    versionStatus == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
            }
        }

        for (Host host : hosts) {
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
                version, hotfix, revision, targetStatus);
            InstallMFMessage iMfos2Host;
            try {
                // Each host's message comes from a wrap and getContent round trip of the template;
                // if that fails, the host's record closes as FAILED and no message is sent to it.
                iMfos2Host = (InstallMFMessage) new AgentCommandMessageWrapper(imf).getContent();
            } catch (JMSException e) {
                logger.error(e.getMessage());
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision,
                    VersionStatus.FAILED, LogLevel.ERROR);
                continue;
            }
            try {
                VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
                // A selected host that lacks the version is closed as FAILED and skipped, since
                // there is no version entry to update.
                if (targetVersion == null) {
					server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version,
							hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
					continue;
				}
				VersionInfo ver = targetVersion;
				// Any manual fix on the host whose version info equals the target version is
				// taken, and its number is put in the message as the fix to remove.
				ManualFix findMf = host.getManualFixes().isEmpty()
						? null
						: host.getManualFixes().stream().filter(item -> item.getVersionInfo().equals(ver)).findAny()
								.orElse(null);
				if (findMf != null) {
					iMfos2Host.setMfNo2Remove(findMf.getMfNo());
				}
				// Hosts are skipped with their record closed at sourceStatus: on uninstall when
				// the host has no fix for this version, on install when the existing fix already
				// has the requested number. Install MF 5 over MF 5 is skipped; over MF 4 the
				// message carries 4 to remove.
				if ((uninstall && findMf == null) || (!uninstall && iMfos2Host.getMfNo2Remove() == iMfos.getMfNo())) {
					server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version,
						hotfix, revision, sourceStatus, LogLevel.INFO);
					continue;
				}
				// The host's version is marked as a new operation in the target status and saved
				// before the message is sent.
				targetVersion.setNewOperation(true);
				targetVersion.setStatus(targetStatus);
				host.save();
			} catch (Exception ex) {
				logger.error("critical:", ex);
			}
			try {
                // On a send failure the host version is marked FAILED and its operation record is closed.
                server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(iMfos2Host), host.getName());
            } catch (JMSException e) {
                logger.error("installManualFixOnSite", e);
                VersionInfo failedVersion = host.getCyvivioVersion(version, hotfix, revision);
                if (failedVersion != null) {
                    failedVersion.setStatus(VersionStatus.FAILED);
                    host.save();
                }
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision,
                    VersionStatus.FAILED, LogLevel.ERROR);
            }
        }
        // Clients are notified once after all hosts are handled, not once per host.
        notifyClientsAboutChanges(new Host());
        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        // The latest operation id for this version selects which stored repair agent message
        // receives the manual fix message.
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
        try {
            AgentCommandMessageWrapper wm = site.getVersionRepairAgentMessage(operationId);
            Message cm = wm.getContent();
            // Only ActivateVersionMessage and AddVersionMessage get the manual fix message
            // attached; any other content is written back unchanged.
            if (cm instanceof ActivateVersionMessage) {
                ((ActivateVersionMessage)cm).setMfMessage(imf);
            } else if (cm instanceof AddVersionMessage){
                ((AddVersionMessage)cm).setMfMessage(imf);
            }
            site.saveVersionRepairAgentMessage(new AgentCommandMessageWrapper(cm).getContentAsString());
        } catch (JMSException | IOException e) {
            logger.error(e.getMessage(), e);
            String errMsg = String
                    .format("[Server] - Cannot read Agent Message from database: %s", e.getMessage());
            UserLogDetail.createRecord(LogLevel.WARNING, errMsg, server.getSite(), server.getName(), null, version, hotfix, revision, 0);
            sendBalloon(LogLevel.WARNING, errMsg);
        }
        // The site is saved with START_VERSION_OPERATION whatever happened to the repair message,
        // then clients are notified of the site change.
        site.save();
        notifyClientsAboutChanges(site);
    }


}
