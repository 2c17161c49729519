/*
 * Copies one version's configuration onto another version across a site's hosts. The command is
 * checked against the site's status and against unfinished operations on either version. The
 * target hosts are then chosen: either all of the site's hosts or only those whose ids are in the
 * filter. One CopyConfigurationMessage is built and wrapped once, and that same wrapper is sent to
 * every eligible host over the MQ manager. Each host gets an operation record that is opened and
 * then closed here whenever the host is skipped or fails. The site's operation is marked complete
 * only when no other operation is still in progress.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.CopyVersionConfigurationOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;

public class CopyVersionConfigurationOnSiteProcessor extends ServerCommandProcessor {
    public CopyVersionConfigurationOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        CopyVersionConfigurationOnSite cvc = (CopyVersionConfigurationOnSite) command;
        String siteName = cvc.getCyvivioSite();
        String version = cvc.getVersion();
        String hotfix = cvc.getHotfix();
        String revision = cvc.getRevision();
        String srcVersion = cvc.getSrcVersion();
        String srcHotfix = cvc.getSrcHotfix();
        String srcRevision = cvc.getSrcRevision();
        // The ids are copied into a set for fast lookup. An empty set means no filter, so every
        // host of the site is targeted.
        Set<Long> hostIdsFilter = new HashSet<>(cvc.getHostIds());
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", version, hotfix, revision);
            return;
        }
        SiteStatus siteStatus = site.getStatus();
        // Only READY and IN_WORK are accepted for a whole-site copy. INCONSISTENT is also accepted
        // when a host filter is given. For example, an INCONSISTENT site with an empty filter is
        // canceled, but the same site with a filter of {5} goes ahead.
        if (siteStatus != SiteStatus.READY && siteStatus != SiteStatus.IN_WORK
                && (hostIdsFilter.isEmpty() || siteStatus != SiteStatus.INCONSISTENT)) {
            String message = String.format("[Server] - Version configuration on Site [%s] was canceled because Site Status is [%s]", siteName, siteStatus);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            // The site status is reset only when nothing else is running, so that a cancel here
            // does not end another operation's state.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                notifyClientsAboutChanges(site);
            }
            return;
        }
        if (site.versionOperationsInProgress(version, hotfix, revision)) {
            String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished", "Copy configuration", Version.getPrintable(version, hotfix, revision));
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        // The source version must also be idle. The notification is still filed under the target
        // version, like every other problem in this method.
        if (site.versionOperationsInProgress(srcVersion, srcHotfix, srcRevision)) {
            String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished", "Copy configuration", Version.getPrintable(srcVersion, srcHotfix, srcRevision));
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        site.loadHosts(true);
        List<Host> allHosts = site.getHosts();
        // Filter ids that belong to no host of this site are dropped without notice. If no id
        // matches, the list is empty and the operation is canceled below.
        List<Host> hosts = hostIdsFilter.isEmpty() ? allHosts
                : allHosts.stream().filter(x -> hostIdsFilter.contains(x.getId())).collect(Collectors.toList());

        if (hosts.isEmpty()) {
            entityProblemNotification(siteName, String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null, "ALL", version, hotfix, revision);
            return;
        }
        VersionInfoBase toVersion = new VersionInfoBase(version,hotfix,revision);
        // The site-level status of the target version is carried inside toVersion and is also
        // passed to the message as a separate argument.
        VersionStatus sourceStatus = site.getCyvivioVersion(version, hotfix, revision).getStatus();
        toVersion.setStatus(sourceStatus);

        VersionInfoBase fromVersion = new VersionInfoBase(srcVersion,srcHotfix,srcRevision);
        fromVersion.setStatus(site.getCyvivioVersion(srcVersion, srcHotfix, srcRevision).getStatus());
        String copyConfigRules = site.loadCopyConfig();
        CopyConfigurationMessage copyConfigurationMessage = new CopyConfigurationMessage(siteName, toVersion, sourceStatus, fromVersion, copyConfigRules,
                DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());
        AgentCommandMessageWrapper wrappedMessage;
        try {
            // Building the wrapper can throw IOException. In that case nothing is sent and the
            // site status is left unchanged. The log gets the exception text, while the balloon
            // shows only the exception class name.
            wrappedMessage = new AgentCommandMessageWrapper(copyConfigurationMessage);
        } catch (IOException e) {
            String message = String.format("[Server] - Copy configuration from Version [%s] to Version [%s] failed: %s",
                    Version.getPrintable(srcVersion, srcHotfix, srcRevision), Version.getPrintable(version, hotfix, revision), e.getMessage());
            String balloonMessage = String.format("[Server] - Copy configuration from Version [%s] to Version [%s] failed: %s",
                    Version.getPrintable(srcVersion, srcHotfix, srcRevision), Version.getPrintable(version, hotfix, revision), e.getClass().getSimpleName());
            entityProblemNotification(siteName, message, balloonMessage, "ALL", version, hotfix, revision);
            return;
        }

        //close operations on hosts excluded by the filter
        if (!hostIdsFilter.isEmpty()) {
            // The excluded hosts are all hosts minus the filtered ones. removeAll matches them
            // through Host equality.
            HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
            hostForCloseOperation.removeAll(hosts);

            for (Host host : hostForCloseOperation) {
                VersionInfo versionInfo = host.getCyvivioVersion(version, hotfix, revision);
                // An excluded host's record is opened and closed at once with the host's current
                // version status. A host without the version is closed as FAILED at ERROR level,
                // and any other host at INFO level.
                VersionStatus versionStatus = versionInfo == null ? VersionStatus.FAILED : versionInfo.getStatus();
                server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(), version, hotfix, revision, VersionStatus.CONFIGURING);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision,
                    versionStatus, versionStatus == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
            }
        }

        // The Site status changes before any host is handled, so a canceled or failed host can
        // complete the operation.
        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        site.save();
        for (Host host : hosts) {
            String hostName = host.getName();
            // The record is opened before the status check, so a canceled host still has a record
            // for the cancel branch to close.
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), version, hotfix, revision, VersionStatus.CONFIGURING);
            // The host's versions are reloaded so the check below sees the stored status, not a
            // stale copy.
            host.loadCyvivioVersions();
            VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
            VersionStatus status = targetVersion == null ? VersionStatus.FAILED : targetVersion.getStatus();
            // Only INSTALLED, CONFIGURING and ACTIVE allow the copy. A host that lacks the target
            // version counts as FAILED and is canceled.
            if (status != VersionStatus.INSTALLED && status != VersionStatus.CONFIGURING && status != VersionStatus.ACTIVE) {
                String message = String.format("[Server] - Version [%s] configuration on Host [%s] was canceled because Version Status is [%s]",
                        Version.getPrintable(version, hotfix, revision), hostName, status);
                entityProblemNotification(siteName, message, null, hostName, version, hotfix, revision);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                if (!site.areThereOperationsInProgress()) {
                    site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                    site.save();
                    notifyClientsAboutChanges(site);
                }
                continue;
            }
            // The host is saved with the COPY_CONFIG status before the message goes out, so the
            // stored status is already in place when the agent acts.
            targetVersion.setNewOperation(true);
            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.COPY_CONFIG);
            try {
                host.save();
                server.getMqManager().sendMessageToHost(wrappedMessage, hostName);
                String message = String.format("[Server] - Copy configuration to Version [%s] from Version [%s] is in progress on Host [%s]...",
                        Version.getPrintable(version, hotfix, revision),
                        Version.getPrintable(srcVersion, srcHotfix, srcRevision), hostName);
                UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 0);
            } catch (JMSException e) {
                String message = String.format("[Server] - Version [%s] configuration failed ", Version.getPrintable(version, hotfix, revision));
                entityProblemNotification(siteName, message, null, hostName, version, hotfix, revision);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                if (!site.areThereOperationsInProgress()) {
                    site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                    site.save();
                    notifyClientsAboutChanges(site);
                }
            }
        }
        // Runs once after the loop, whatever each host's outcome.
        notifyClientsAboutChanges(new Host());
        // The serialized message is stored on the site even when every host was canceled or
        // failed. Clients are then notified of the site's final state.
        site.saveVersionRepairAgentMessage(wrappedMessage.getContentAsString());
        notifyClientsAboutChanges(site);
    }
}
