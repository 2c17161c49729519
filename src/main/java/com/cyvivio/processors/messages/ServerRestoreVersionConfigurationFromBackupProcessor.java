/*
 * Records a host's result for restoring a version's configuration from backup. The version triple
 * comes from the message's nested version object, and the host is looked up by site and host name.
 * If no such host exists, the message is dropped with no log record. A restored result writes an
 * INFO user-log record, while a failed one writes an ERROR record and shows a balloon with the
 * same text. No transaction is begun here, and exceptions are not caught in this method.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.RestoreVersionConfigurationFromBackupMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRestoreVersionConfigurationFromBackupProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerRestoreVersionConfigurationFromBackupProcessor.class);

    public ServerRestoreVersionConfigurationFromBackupProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return RestoreVersionConfigurationFromBackupMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        RestoreVersionConfigurationFromBackupMessage rvc = (RestoreVersionConfigurationFromBackupMessage)message;

        String siteName = rvc.getCyvivioSite();
        String hostName = rvc.getHost();
        String version  = rvc.getVersion().getVersion();
        String hotfix   = rvc.getVersion().getHotfix();
        String revision = rvc.getVersion().getRevision();
        Date   agentDate = rvc.getAgentDate();

        // The host lookup only gates processing, and the loaded Host is not used afterward.
        Host host = Host.loadByName(siteName, hostName);

        if (host == null){
            return;
        }

        // isRestored selects the outcome. Both records use progress 100 and the agent date from
        // the message.
        if (rvc.isRestored()) {
            String msg = String.format("[Server] - Version [%s] configuration on Host [%s] was restored", Version.getPrintable(version, hotfix, revision), hostName);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
        } else {
            String msg = String.format("[Server] - Cannot restore Version [%s] configuration on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);

            sendBalloon(LogLevel.ERROR, msg);
        }

        // This line is reached only for known hosts, and its text names the active version rather
        // than printing the triple.
        logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Active Version was committed: {}",
                rvc.getClass().getName(), hostName, rvc.isRestored() ? "READY" : "FAILED");
    }
}
