/*
 * Deletes the named hosts from a site in two phases. Synchronously, it checks that the site exists
 * and is in a status that allows deletion. It then checks that the hosts left afterwards still
 * carry the required tags, and it can move the Deployment tag onto a surviving host. The actual
 * deletions then run on a background task, one transaction per host. Each host is marked for agent
 * removal when it has an agent, then deleted either instantly or normally depending on the site
 * status. Every step reports through user-log records, balloons and client notifications.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteHost;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.transaction.SystemException;

public class DeleteHostProcessor extends ServerCommandProcessor {
    public DeleteHostProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        DeleteHost dh = (DeleteHost) command;
        String siteName = dh.getCyvivioSite();
        List<String> hosts = dh.getHosts();
        // An empty host list is a no-op: no site lookup, no notification.
        if (hosts.isEmpty()) {
            return;
        }
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String message = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, message, null, "ALL", null, null, null);
            return;
        }

        SiteStatus siteStatus = site.getStatus();
        // Deletion is allowed only in these five statuses; any other status, such as a deploy in
        // progress, cancels the whole request before anything changes.
        if (siteStatus != SiteStatus.READY && siteStatus != SiteStatus.INCONSISTENT &&
                siteStatus != SiteStatus.READY_FOR_MAPPING &&
                siteStatus != SiteStatus.FROM_SCRATCH_VALIDATED &&
                siteStatus != SiteStatus.DEPLOY_FAILED) {
            String message = String.format("[Server] - Deletion of Host [%s] from Site [%s] was canceled " +
                    "because Site Status is [%s]", "ALL", siteName, siteStatus);
            entityProblemNotification(siteName, message, null, "ALL", null, null, null);
            return;
        }

        site.loadHosts();
        site.loadHostsWithoutApprove();
        // Approved hosts and hosts still awaiting approval together form the site's full host
        // list, so both count toward the tag checks.
        List<Host> restHosts = new ArrayList<>(site.getHosts());
        restHosts.addAll(site.getHostsWithoutApprove());

        Set<String> deletedNamesSet = new HashSet<>(hosts);
        // For example, deleting [a, b] from a site with a, b and c leaves restHosts = [c]. Names
        // that match no host are simply ignored.
        restHosts.removeIf(host -> deletedNamesSet.contains(host.getName()));

        // When every host is being deleted, restHosts is empty and both tag checks are skipped, so
        // a site can be emptied completely.
        if (!restHosts.isEmpty()) {
            // A missing NameServer tag on the remaining hosts cancels all deletions; clients are
            // notified about the site so they can refresh.
            if (predefinedTagAbsent(restHosts, "NameServer")) {
                entityProblemNotification(siteName, "[Server] - Tag [NameServer] is needed at one host at least",
                        "[Server] - Tag [NameServer] is needed at one host at least", "ALL",
                        null, null, null);
                notifyClientsAboutChanges(site);
                return;
            }
            // A missing Deployment tag does not block deletion; it is moved onto the first
            // remaining host, which is saved before any host is deleted.
            if (predefinedTagAbsent(restHosts, "Deployment")) {
                Host deploymentHost = restHosts.get(0);
                deploymentHost.addTag(Tag.loadByName("Deployment"));
                deploymentHost.save();
                sendBalloon(LogLevel.WARNING, String.format("[Server] - Site [%s]. Tag [Deployment] is needed at one host at least. " +
                                "Tag is signed to Host [%s]", site.getName(), deploymentHost));
                notifyClientsAboutChanges(deploymentHost);
            }
        }
        deleteAllSelectedHosts(site, hosts);
    }

    private void deleteAllSelectedHosts(Site site, List<String> hosts) {
        String siteName = site.getName();
        // The deletions run asynchronously, so this method returns before any host is removed. The
        // site object captured here supplies the status used later by deleteHost.
        CompletableFuture.runAsync(new LoggedRunnable(() -> {
            hosts.forEach(hostName -> {
                try {
                    // Each host gets its own transaction, so a failure rolls back only that host
                    // and the loop continues with the next one.
                    utx.begin();
                    utx.setTransactionTimeout(120);
                    Host host = Host.loadByName(siteName, hostName);
                    if (host == null) {
                        String message = String.format("[Server] - Cannot find Host [%s] in database",
                                hostName);
                        entityProblemNotification(siteName, message, null, hostName, null, null, null);
                        utx.commit();
                        // Returning from the lambda moves on to the next host name. The commit
                        // keeps the problem notification written just before it.
                        return;
                    }
                    String message = String.format("[Server] - Start deletion of Host [%s]...", hostName);
                    UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName,
                            null, null, null, null, 0);
                    // deleteHost catches its own exceptions, so a failed deletion still reaches
                    // the commit below and keeps its AGENT_DELETE_FAILED status and error record.
                    deleteHost(site, host);
                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            });
        }));
    }

    private void deleteHost(Site site, Host host) {
        String siteName = site.getName();
        String hostName = host.getName();
        // A host still in CREATED status has no agent installed, so it skips the agent-removal
        // status change and the failure-status rollback.
        boolean disAgentPresent = host.getStatus() != HostStatus.CREATED;
        try {
            if (disAgentPresent) {
                host.setStatus(HostStatus.ChangeCommand.DELETE_AGENT);
                host.updateStatus();
            }
            SiteStatus status = site.getStatus();
            // In these early site statuses the host row is removed at once; in READY or
            // INCONSISTENT sites the normal delete is used instead.
            if (status == SiteStatus.READY_FOR_MAPPING ||
                    status == SiteStatus.FROM_SCRATCH_VALIDATED ||
                    status == SiteStatus.DEPLOY_FAILED) {
                host.deleteInstantly();
            } else {
                host.delete();
            }
            notifyClientsAboutChanges(host);
            String message = String.format("[Server] - Host [%s] deleted from database", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName,
                    null, null, null, null, 0);
        } catch (Exception e) {
            // Marks the agent removal as failed so the host is not left showing DELETE_AGENT; an
            // error writing this status is only logged.
            if (disAgentPresent) {
                host.setStatus(HostStatus.ChangeCommand.AGENT_DELETE_FAILED);
                try {
                    host.updateStatus();
                } catch (SQLException sqle) {
                    logger.error(sqle.getMessage(), sqle);
                }
            }
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Deletion of Host [%s] failed : %s",
                    host.getName(), e.getMessage());
            String balloonMessage = String.format("[Server] - Deletion of Host [%s] failed : %s",
                    host.getName(), e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName,
                    null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }
}
