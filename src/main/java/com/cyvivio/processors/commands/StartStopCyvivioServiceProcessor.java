/*
 * For each requested host ID, loads the host by site and host ID; a missing or non-ACTIVE host
 * gets an error log and an ERROR status line to clients. An ACTIVE host has its checking flags set
 * and receives a StartStopCyvivioServiceMessage through the MQ manager, and a failed send is
 * reported by balloon and user log. Clients are notified once after all IDs have been handled.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartStopCyvivioServiceMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.StartStopCyvivioService;

import java.util.List;

/**
 * Forwards a start or stop CyvivioService command to each listed host that is ACTIVE.
 */
public class StartStopCyvivioServiceProcessor extends ServerCommandProcessor {
    public StartStopCyvivioServiceProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) {
        StartStopCyvivioService ssds = (StartStopCyvivioService) command;
        String siteName = ssds.getSite();
        long siteId = ssds.getSiteId();
        List<Long> hostIds = ssds.getHostIds();
        String cmd = ssds.getCommand();

        // Each ID is handled on its own; return inside the lambda only skips to the next ID.
        hostIds.forEach(hostId -> {
            Host host = Host.loadById(siteId, hostId);
            if (host == null) {
                logger.error("{} CyvivioService failed: Host [siteId:{}, hostId:{}] not found!", cmd, siteId, hostId);
                // A status line for site 3, host 17 reads "CYVIVIO_SERVICE_CHECK_STATUS:3:17:ERROR".
                server.sendDataMessageToClients(
                        String.format("CYVIVIO_SERVICE_CHECK_STATUS:%d:%d:%s", siteId, hostId, "ERROR"));
                return;
            }
            String hostName = host.getName();
            if (host.getStatus() == HostStatus.ACTIVE) {
                try {
                    StartStopCyvivioServiceMessage ssdsMessage = new StartStopCyvivioServiceMessage(siteName, siteId, hostId, cmd);
                    // The checking flags are set before the send, so a send that throws leaves
                    // them as set here.
                    host.setCheckingStatuses(false, false, false, true, false);
                    server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(ssdsMessage), hostName);
                } catch (Exception e) {
                    String msg = String.format("[Server] - Can not send  StartStop CyvivioService message to Host [%s] failed: %s", hostName, e.getMessage());
                    sendBalloon(LogLevel.ERROR, msg);
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, null, null, null, null, 100);
                }
            } else {
                // A non-ACTIVE host sends clients the same ERROR status line as a missing host,
                // and only the server log tells them apart.
                logger.error("{} CyvivioService failed: Host [siteId:{}, hostId:{}] not active!", cmd, siteId, hostId);
                server.sendDataMessageToClients(
                        String.format("CYVIVIO_SERVICE_CHECK_STATUS:%d:%d:%s", siteId, hostId, "ERROR"));
            }
        });
        // This runs once after the loop, even when the ID list is empty.
        notifyClientsAboutChanges(new Host());
    }
}
