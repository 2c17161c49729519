/*
 * Handles a server command that removes one version (version, hotfix, revision) from a site's
 * hosts, optionally limited to a set of host ids. processTargetCommand checks the site, the
 * version and the site state, and builds one agent message. Inside a user transaction it then
 * calls deleteVersionFromHosts, which updates each host's version record, opens an
 * operation-on-host record and sends the message. When a filter leaves other hosts still holding a
 * live copy, the delete counts as partial, and those other hosts get operation records opened and
 * closed at once with their current status. Every refusal path reports through
 * entityProblemNotification and returns.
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
import com.cyvivio.protocol.DeleteVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.DeleteVersionFromSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.SystemException;

public class DeleteVersionFromSiteProcessor extends ServerCommandProcessor {

    public DeleteVersionFromSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        DeleteVersionFromSite dvfs  = (DeleteVersionFromSite) command;
        String siteName =  dvfs.getCyvivioSite();
        String version = dvfs.getVersion();
        String hotfix = dvfs.getHotfix();
        String revision = dvfs.getRevision();
        // Copying into a HashSet collapses duplicate ids; an empty set means no filter, so every
        // host of the site is targeted.
        Set<Long> filterIds = new HashSet<>(dvfs.getIdsForDelete());
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName,
                    String.format("[Server] - Site [%s] is not in database", siteName),
                    null, "ALL", version, hotfix, revision);
            return;
        }
        VersionInfo dv = site.getCyvivioVersion(version, hotfix, revision);
        if (dv == null) {
            entityProblemNotification(siteName,
                    String.format("[Server] - Version [%s] is not on Site [%s]",
                            Version.getPrintable(version, hotfix, revision), siteName),
                    null, "ALL", version, hotfix, revision);
            return;
        }
        // Deletion is refused only when all three hold: the version is FAILED or ACTIVE, its
        // initial operation on the site is ACTIVATE, and the site has more than one version.
        // Example: an ACTIVE, activated version on a two-version site goes to the else branch,
        // while the same version on a one-version site, or an INSTALLED version, proceeds.
        if ((dv.getStatus() != VersionStatus.FAILED) && (dv.getStatus() != VersionStatus.ACTIVE)
                || !site.getInitialOperationName(dv).equals("ACTIVATE") || site.getVersions().size() <= 1) {
            SiteStatus siteStatus = site.getStatus();
            if (siteStatus == SiteStatus.REPAIRING) {
                String message = String.format("[Server] - Process deletion on Site [%s] was canceled because Site Status is [%s]",
                        siteName, siteStatus);
                entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
                return;
            }
            // Hosts are loaded only after the site-level checks pass; allHosts stays whole because
            // the partial check and the close-operation loop need the hosts outside the filter.
            site.loadHosts(true);
            List<Host> allHosts = site.getHosts();
            List<Host> hosts = filterIds.isEmpty() ? allHosts
                    : allHosts.stream().filter(h -> filterIds.contains(h.getId())).collect(Collectors.toList());
            // Covers both a site without hosts and a filter whose ids match none of the site's
            // hosts.
            if (hosts.isEmpty()) {
                String message = String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty",
                        siteName);
                entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
                return;
            }
            // The agent message carries whether the version being deleted is the site's active
            // one, plus the configured maximum execution time.
            boolean isActive = dv.equals(site.getActiveVersion());
            DeleteVersionMessage deleteVersionMessage = new DeleteVersionMessage(siteName, version, hotfix, revision,
                    DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(), isActive);
            AgentCommandMessageWrapper wrappedMessage;
            try {
                wrappedMessage = new AgentCommandMessageWrapper(deleteVersionMessage);
            } catch (IOException e) {
                String message = String.format("[Server] - Deleting Version [%s] failed: %s",
                        Version.getPrintable(version, hotfix, revision), e.getMessage());
                String balloonMessage = String.format("[Server] - Deleting Version [%s] failed: %s",
                        Version.getPrintable(version, hotfix, revision), e.getClass().getSimpleName());
                entityProblemNotification(siteName, message, balloonMessage, "ALL", version, hotfix, revision);
                return;
            }
            // Partial when a host outside the filter still holds a non-failed copy of the version
            boolean partialDelete = !filterIds.isEmpty() && allHosts.stream().anyMatch(h -> {
                // Hosts inside the filter are the ones being deleted, so they never make the
                // delete partial. Example: with filter {5} and host 7 holding the version as
                // INSTALLED, partialDelete is true; if host 7 holds it only as FAILED or not at
                // all, it is false.
                if (filterIds.contains(h.getId())) return false;
                VersionInfo versionInfo = h.getCyvivioVersion(version, hotfix, revision);
                return versionInfo != null && versionInfo.getStatus() != VersionStatus.FAILED;
            });
            // Checked before any host record changes, so a second operation on the same version is
            // refused while one is still running.
            if (site.versionOperationsInProgress(version, hotfix, revision)) {
                String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous " +
                        "operation on this Version is not finished", "Deleting", Version.getPrintable(version, hotfix, revision));
                entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
                return;
            }
            // Host updates, partial bookkeeping and the site status change all share one user
            // transaction in this task; on any exception the whole transaction is rolled back and
            // the failure is only logged.
            CompletableFutureEx cfe = new CompletableFutureEx(hosts.size());
            cfe.runAsync(new LoggedRunnable(() -> {
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);
                    boolean isDeleteOperationStarted = deleteVersionFromHosts(site, hosts, wrappedMessage, version, hotfix, revision, partialDelete);
                    // When no host accepted the message, nothing below runs, and the site keeps
                    // whatever status deleteVersionFromHosts saved.
                    if (isDeleteOperationStarted) {
                        if (partialDelete) {
                            // Hosts outside the filter that hold the version get an operation
                            // record opened and closed immediately with their unchanged status,
                            // logged as ERROR when that status is FAILED and INFO otherwise.
                            HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
                            hostForCloseOperation.removeAll(hosts);
                            for (Host host: hostForCloseOperation) {
                                VersionInfo versionInfo = host.getCyvivioVersion(version, hotfix, revision);
                                if (versionInfo != null) {
                                    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(), version, hotfix, revision, versionInfo.getStatus());
                                    server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision, versionInfo.getStatus(), versionInfo.getStatus() == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
                                }
                            }
                        } else {
                            // Only a full delete stores the agent message on the site as its
                            // repair message.
                            site.saveVersionRepairAgentMessage(wrappedMessage.getContentAsString());
                        }
                        // Because this runs after deleteVersionFromHosts, START_VERSION_OPERATION
                        // replaces any VERSION_OPERATION_IS_COMPLETED saved there in the same
                        // transaction.
                        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
                        site.save();
                        notifyClientsAboutChanges(site);
                    }

                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }));
        } else {
            String message = String.format("[Server] - Active Version [%s] deletion was canceled. The Active Version " +
                    "must be deleted last", Version.getPrintable(version, hotfix, revision));
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
        }
    }

    /**
     * Applies the delete to each target host and returns true when the agent message was sent to
     * at least one host. Hosts lacking the version are skipped with no operation record. Every
     * other host gets a record opened as DELETING or PARTIAL_DELETING; the record is closed here
     * on refusal or send failure, and is not closed here after a successful send. A SQLException
     * from a save propagates, making the caller roll back.
     */
    private boolean deleteVersionFromHosts(Site site, List<Host> hosts,
                                           AgentCommandMessageWrapper wm, String version, String hotfix,
                                           String revision, boolean partialDelete) throws SQLException {
        boolean isDeleteOperationStarted = false;
        String siteName = site.getName();
        for (Host host: hosts) {
            String hostName = host.getName();
            VersionInfo deletingVersion = host.getCyvivioVersion(version, hotfix, revision);
            if (deletingVersion == null) continue;
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), version, hotfix, revision, partialDelete ? VersionStatus.PARTIAL_DELETING : VersionStatus.DELETING);
            VersionStatus status = deletingVersion.getStatus();
            // These statuses can always be deleted. ACTIVE, CYVIVIO_DB_UPGRADE_FAILED and RUNNING
            // can be deleted only when this is the host's only version.
            if ((status == VersionStatus.INSTALLED) || (status == VersionStatus.CREATED)
                    || (status == VersionStatus.FAILED)|| (status == VersionStatus.DELETED)
                    || (status == VersionStatus.RETRYING || (status == VersionStatus.ABORTED) || (status == VersionStatus.DELETING)
                    || (status == VersionStatus.PARTIAL_DELETING))
                    || ((status == VersionStatus.ACTIVE
                    || status == VersionStatus.CYVIVIO_DB_UPGRADE_FAILED || status == VersionStatus.RUNNING)
                    && (host.getCyvivioVersions().size()) == 1)) {
                // The deleting status is saved before the message is sent, so a later send failure
                // leaves that saved status in place.
                deletingVersion.setNewOperation(true);
                deletingVersion.setStatusByCommand(partialDelete ? VersionStatus.ChangeCommand.PARTIAL_DELETE
                        : VersionStatus.ChangeCommand.DELETE);
                deletingVersion.save(site.getId(), host.getId());
            } else if (status == VersionStatus.ACTIVE && host.getCyvivioVersions().size() > 1) {
                deletingVersion.initStatus(VersionStatus.ACTIVE);
                deletingVersion.save(site.getId(), host.getId());
                String message = String.format("[Server] - Active Version [%s] deletion from Host [%s] was canceled. The " +
                        "Active Version must be deleted last", Version.getPrintable(version, hotfix, revision), host.getName());
                UserLogDetail.createRecord(LogLevel.WARNING, message, siteName, hostName, null, version, hotfix, revision, 100);
                sendBalloon(LogLevel.WARNING, message);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, deletingVersion.getStatus(), LogLevel.WARNING);
                continue;
            } else {
                // Reached by any other status, or by CYVIVIO_DB_UPGRADE_FAILED or RUNNING while
                // the host has other versions; the version becomes DELETE_FAILED and the record is
                // closed with ERROR.
                deletingVersion.setStatusByCommand(VersionStatus.ChangeCommand.DELETE_FAILED);
                deletingVersion.save(site.getId(), host.getId());
                String message = String.format("[Server] - Active Version [%s] deletion from Host [%s] was canceled " +
                        "because Version Status is [%s]", Version.getPrintable(version, hotfix, revision), hostName, status);
                entityProblemNotification(siteName, message, null, hostName, version, hotfix, revision);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, deletingVersion.getStatus(), LogLevel.ERROR);
                continue;
            }
            try {
                // Only a successful send sets the return flag; a failing send is logged, shown as
                // a balloon and has its record closed with ERROR, and the loop goes on to the next
                // host.
                server.getMqManager().sendMessageToHost(wm, hostName);
                String message = String.format("[Server] - Version [%s] will be deleted from Host [%s]...",
                        Version.getPrintable(version, hotfix, revision), host.getName());
                UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 100);
                isDeleteOperationStarted = true;
            } catch (Exception ex) {
                String message = String.format("[Server] - Cannot delete Version [%s] from Host [%s]",
                        Version.getPrintable(version, hotfix, revision), hostName);
                UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision, 100);
                sendBalloon(LogLevel.ERROR, message);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, deletingVersion.getStatus(), LogLevel.ERROR);
            }
        }
        // The site is marked completed here only when it reports no operations in progress once
        // the loop ends.
        if (!site.areThereOperationsInProgress()) {
            site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
            site.save();
            notifyClientsAboutChanges(site);
        }
        // A host-level notification is sent with a new, empty Host, whatever the outcome.
        notifyClientsAboutChanges(new Host());
        return isDeleteOperationStarted;
    }
}
