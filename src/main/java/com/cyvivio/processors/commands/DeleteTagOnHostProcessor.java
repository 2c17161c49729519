/*
 * Removes one tag from a list of hosts of a named site; both the site and the tag must exist. For
 * the predefined NameServer and Deployment tags, it first checks the site's approved and
 * unapproved hosts that are outside the request. Removing the last NameServer is refused. For
 * Deployment, a single-host request is refused, while a multi-host request keeps the tag on the
 * first listed host and removes it from the rest. Each remaining host is then loaded, updated and
 * logged on its own, and clients are notified once at the end.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteTagOnHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteTagOnHostProcessor extends ServerCommandProcessor {

    public DeleteTagOnHostProcessor(DisServer disServer) {
        super(disServer);
    }

    @Override
    protected void processTargetCommand(Message command) {
        DeleteTagOnHost dth = (DeleteTagOnHost) command;
        String siteName = dth.getCyvivioSite();
        List<Long> hostIds = dth.getHostIds();
        long tagId = dth.getTagId();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            String message = String.format("Cannot find Site [%s] in database", siteName);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }

        Tag tag = Tag.loadById(tagId);
        if (tag == null) {
            String message = String.format("Cannot find Tag with ID [%s] in database", tagId);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }

        if (tag.isPredefined()) {
            final boolean isNameServer = tag.getText().equalsIgnoreCase("NameServer");
            final boolean isDeployment = tag.getText().equalsIgnoreCase("Deployment");
            if (isNameServer || isDeployment) {
                site.loadHosts();
                site.loadHostsWithoutApprove();
                List<Host> hosts = new ArrayList<>(site.getHosts());
                hosts.addAll(site.getHostsWithoutApprove());
                final Set<Long> removedIds = new HashSet<>(hostIds);
                // The name of the first requested host is used only in the Deployment warning; if
                // that id is not among the site's hosts, an empty new Host supplies the name.
                final String deploymentHost = hosts.stream()
                        .filter(host -> host.getId() == hostIds.get(0).longValue())
                        .findAny()
                        .orElse(new Host()).getName();
                // After this, hosts holds only the hosts outside the request, so the tag checks
                // below run against the hosts that would keep their tags.
                hosts.removeIf(host -> removedIds.contains(host.getId()));
                if (isNameServer) {
                    if (predefinedTagAbsent(hosts, "NameServer")) {
                        entityProblemNotification(siteName, "[Server] - Tag [NameServer] is needed at one host at least",
                                "[Server] - Tag [NameServer] is needed at one host at least", "ALL", null, null, null);
                        notifyClientsAboutChanges(site);
                        return;
                    }
                } else {
                    if (predefinedTagAbsent(hosts, "Deployment")) {
                        if (hostIds.size() == 1) {
                            String msg = String.format("[Server] - Site [%s]. Tag [Deployment] is needed at one host at least",
                                    site.getName());
                            entityProblemNotification(siteName, msg, msg, "ALL", null, null, null);
                            notifyClientsAboutChanges(site);
                            return;
                        } else {
                            // Dropping the first id keeps the tag on that host. Example: ids [5,
                            // 7, 9] with no other Deployment host leave host 5 tagged, and the tag
                            // is removed from 7 and 9.
                            hostIds.remove(0);
                            sendBalloon(LogLevel.WARNING, String.format("[Server] - Site [%s]. Tag [Deployment] is needed at one host at least. Tag is signed to Host [%s]",
                                    site.getName(), deploymentHost));
                        }
                    }
                }
            }
        }

        hostIds.forEach(hostId -> {
            Host host = Host.loadById(site.getId(), hostId);
            // A missing host is reported and skipped; return only leaves this lambda, so the other
            // ids are still processed.
            if (host == null) {
                String msg = String.format("Cannot find Host with ID [%s] in database", hostId);
                entityProblemNotification(siteName, msg, msg, String.format("Host ID: %s", hostId), null, null, null);
                return;
            }
            String hostName = host.getName();
            try {
                // save runs only when deleteTag returns true, but the info record is written
                // either way. An exception is logged and reported for this host only, and the loop
                // goes on.
                if (host.deleteTag(tagId)) {
                    host.save();
                }
                String msg = String.format("[Server] - Tag deleted from Host [%s]", hostName);
                UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName,
                        null, null, null, null, 100);
            } catch (Exception ex) {
                logger.error("Delete tag from host failed", ex);
                String msg = String.format("[Server] - Delete tag from Host [%s] failed: %s",
                        hostName, ex.getMessage());
                sendBalloon(LogLevel.ERROR, msg);
                UserLogDetail.createRecord(LogLevel.ERROR, msg, server.getSite(),
                        server.getName(), null, null, null, null, 100);
            }
        });
        notifyClientsAboutChanges(new Host());
    }
}
