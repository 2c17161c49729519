/*
 * Runs in one user transaction, with a 120-second timeout set after begin. The host is loaded by
 * site and host IDs. Only when that host has an active version does the code log the executed
 * command, broadcast a status line to clients, store the status on the host and notify clients. A
 * missing host or a missing active version leaves nothing to do except commit.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartStopCyvivioServiceMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a Cyvivio Service start or stop result for a host's active version and relays the new
 * service status to clients.
 */
public class ServerStartStopCyvivioServiceProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerStartStopCyvivioServiceProcessor.class);

    public ServerStartStopCyvivioServiceProcessor(DisServer server) {
        super(server);
    }

    /**
     * Processes a received start/stop Cyvivio service message
     *
     * @param message StartStopCyvivioServiceMessage
     */
    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            StartStopCyvivioServiceMessage ssds = (StartStopCyvivioServiceMessage) message;

            String siteName = ssds.getSite();
            long siteId = ssds.getSiteId();
            long hostId = ssds.getHostId();
            // Passed unchanged both into the client broadcast and into the host's stored service
            // status.
            String dsStatus = ssds.getServiceStatus();

            Date agentDate = ssds.getAgentDate();

            // Looked up by IDs rather than by name; the site name from the message only labels the
            // log record.
            Host host = Host.loadById(siteId, hostId);
            if (host != null) {
                host.loadCyvivioVersions();
                // Depends on the versions loaded just before; without an active version the whole
                // report is ignored.
                VersionInfo av = host.getActiveCyvivioVersion();
                if (av != null) {
                    String hostName = host.getName();
                    String version = av.getVersion();
                    String hotfix = av.getHotfix();
                    String revision = av.getRevision();

                    // The command appears only in the log text and does not affect the stored
                    // status.
                    String dsCommand = ssds.getCommand();
                    String msg = "[Server] - Command [%s] for Cyvivio Service (Active Version [%s]) executed";
                    msg = String.format(msg, dsCommand, Version.getPrintable(version, hotfix, revision));
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);

                    /*
                        Message format: CYVIVIO_SERVICE_CHECK_STATUS:<siteId>:<hostId>:<status>
                            e.g. CYVIVIO_SERVICE_CHECK_STATUS:1:2:Started
                    */
                    server.sendDataMessageToClients(String.format(
                            "CYVIVIO_SERVICE_CHECK_STATUS:%d:%d:%s",
                            siteId, hostId, dsStatus));

                    logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: CyvivioService status {}",
                            ssds.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision), dsStatus);

                    // The host record is updated after the broadcast; clients are then notified
                    // about the changed host.
                    host.updateCyvivioServiceStatus(dsStatus);
                    server.notifyClientsAboutChanges(host);
                }
            }

            utx.commit();

        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StartStopCyvivioServiceMessage.class;
    }
}
