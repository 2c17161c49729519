/*
 * Handles a server command that detaches a list of aliases from one host within a named site. The
 * site, the host and the alias IDs are checked in turn against the database. A missing site, a
 * site not in READY_FOR_MAPPING, or a missing host each stop processing after a problem
 * notification. Aliases that cannot be found are reported one by one and dropped, and only the
 * remaining IDs are passed to the removal. Clients are notified of host changes after the removal
 * attempt, whether it succeeded or failed, but not after an early return.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.RemoveAliasesFromHost;

import java.util.ArrayList;
import java.util.List;

public class RemoveAliasesFromHostProcessor extends ServerCommandProcessor {

    public RemoveAliasesFromHostProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) {
        RemoveAliasesFromHost rah = (RemoveAliasesFromHost) command;
        String siteName = rah.getCyvivioSite();
        List<Long> aliasIds = rah.getAliasIds();
        long hostId = rah.getHostId();

        //Verify that Site is in DB
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String message = String.format("Cannot find Site [%s] in database", siteName);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }

        //Verify that site is prepared for mapping
        SiteStatus status = site.getStatus();
        // Any status other than READY_FOR_MAPPING blocks the change, and the notification names
        // the current status so the user can see why.
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String message = String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]", siteName, status);
            entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
            return;
        }

        //Verify host existence
        Host host = Host.loadById(site.getId(), hostId);
        if (host == null) {
            String message = String.format("Cannot find Host with ID [%s] in database", hostId);
            entityProblemNotification(siteName, message, message, String.format("Host ID: %s", hostId), null, null, null);
            return;
        }
        String hostName = host.getName();

        //Verify aliases existence
        List<Long> verifiedAliasIds = new ArrayList<>();
        // Unknown aliases do not abort the command. For IDs [1, 2, 3] where 2 is missing, one
        // notification is sent and the removal runs with [1, 3]. An empty input list yields an
        // empty verified list and still reaches the removal.
        aliasIds.forEach(aliasId -> {
            Alias alias = Alias.loadById(site.getId(), aliasId);
            if (alias == null) {
                String msg = String.format("Cannot find Alias with ID [%s] in database", aliasId);
                entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
            } else {
                verifiedAliasIds.add(aliasId);
            }
        });

        //Remove Aliases from Host in DB
        try {
            Alias.removeAliasesFromHost(site.getId(), hostId, verifiedAliasIds);
            String message = String.format("[Server] - Aliases removed from Host [%s]", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 100);
            sendBalloon(LogLevel.INFO, message);
        } catch (Exception ex) {
            logger.error("Add Aliases to host failed", ex);
            String message = String.format("[Server] - Removing Aliases from Host [%s] failed: %s", hostName, ex.getMessage());
            sendBalloon(LogLevel.ERROR, message);
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, server.getName(), null, null, null, null, 100);
        }

        //Inform client(s) about changes
        notifyClientsAboutChanges(new Host());
    }
}
