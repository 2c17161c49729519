/*
 * Records a heartbeat that a host sends while a version operation runs. The site, host, agent date
 * and version triple are read from the message, and the matching VersionInfo is looked up. If it
 * is found, an optional user-log record is written, the version's last-modified date for that site
 * and host is refreshed, and clients are notified. Any exception from the lookup or update is
 * caught and logged at error level, so none leaves callTargetHandler. getMessageType reports the
 * message class this handler takes.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.OnHostVersionOperationHeartbeatMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles heartbeats sent by a host while a version operation is running and refreshes the
 * last modified date of that version on the host.
 */
public class ServerOnHostVersionOperationHeartbeatProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerOnHostVersionOperationHeartbeatProcessor.class);

    public ServerOnHostVersionOperationHeartbeatProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        OnHostVersionOperationHeartbeatMessage hbm = (OnHostVersionOperationHeartbeatMessage)message;
        String siteName = hbm.getCyvivioSite();
        String hostName = hbm.getHost();
        Date agentDate = hbm.getAgentDate();
        String version = hbm.getVersion();
        String hotfix = hbm.getHotfix();
        String revision = hbm.getRevision();

        try {
            // The lookup uses the full version, hotfix and revision triple. A null result means
            // the server has no such version, and the whole update block is skipped.
            VersionInfo cyvivioVersion = VersionInfo.loadByName(version, hotfix, revision);

            if (cyvivioVersion != null) {
                String msg = String.format("[Server] - Heartbeat for Operation ID [%s] processed", OperationIDStorage.getId());

                // Whether heartbeats reach the user log is switched by the MXBean configuration.
                // The record carries progress 0 and the operation ID held by OperationIDStorage.
                if (DisServerMXBeanConfiguration.getInstance().isWriteHeartbeatIntoLog()) {
                    UserLogDetail.createRecord(
                            LogLevel.WARNING,
                            msg,
                            siteName,
                            hostName,
                            agentDate,
                            version,
                            hotfix,
                            revision,
                            0
                    );
                }

                // The last-modified date is keyed by site and host name, so each host's copy of
                // the version is refreshed separately.
                cyvivioVersion.updateLastModifiedDate(siteName, hostName);

                // Clients are notified only after the date update, and a new empty Host is passed
                // rather than a loaded host record.
                server.notifyClientsAboutChanges(new Host());
            }

            // This line is logged whether or not the version was found.
            logger.info("[SRV <- MQ]: Transaction for [OnHostVersionOperationHeartbeatMessage] request from Host [{}] on Site [{}] for Version [{}] was committed!",
                    hostName, siteName, Version.getPrintable(version, hotfix, revision));

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return OnHostVersionOperationHeartbeatMessage.class;
    }
}
