/*
 * Records an agent's software-compatibility verdict on its host. The verdict text is stored and
 * the host status moves to verification OK or failed. The host's operation record is closed and a
 * user-log line is written, then the host is saved and clients are notified, all in one
 * transaction. An unknown host changes nothing, but the transaction still commits and the result
 * is logged.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCheckHostForSoftwareCompatibilityProcessor extends ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(ServerCheckHostForSoftwareCompatibilityProcessor.class);

    public ServerCheckHostForSoftwareCompatibilityProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CheckHostForSoftwareCompatibilityMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();

            CheckHostForSoftwareCompatibilityMessage cc = (CheckHostForSoftwareCompatibilityMessage) message;
            String siteName = cc.getCyvivioSite();
            String hostName = cc.getHostName();
            Date agentDate = cc.getAgentDate();

            Host host = Host.loadByName(siteName, hostName);
            if (host != null) {
                // The compatibility text is stored in both outcomes, so a compatible host also
                // keeps whatever text the agent sent.
                host.setCompatibleMessage(cc.getCompatibilityMessage());
                if (cc.isCompatible()) {
                    host.setStatus(HostStatus.ChangeCommand.HOST_SW_VERIFICATION_OK);
                    String msg = String.format("[Server] - Host [%s] is compatible",
                            hostName
                    );

                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, null, null, null, 100);
                    // Version, hotfix, revision and status are passed as null because this check
                    // concerns the host itself rather than a version; only the log level differs
                    // from the failure branch.
                    server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, null, null, null, null, LogLevel.INFO);
                } else {
                    host.setStatus(HostStatus.ChangeCommand.HOST_SW_VERIFICATION_FAILED);
                    String msg = String.format("[Server] - Host [%s] is non-compatible: %s",
                            hostName,
                            cc.getCompatibilityMessage()
                    );

                    // The failure line includes the agent's compatibility text, and the same line
                    // is raised as an error balloon below.
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, null, null, null, 100);
                    server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, null, null, null, null, LogLevel.ERROR);

                    sendBalloon(LogLevel.ERROR, msg);
                }

                // Runs after setStatus so the command's result is applied before clients are
                // notified; save writes the compatibility text with the status.
                host.save();
                server.notifyClientsAboutChanges(host);
            }

            utx.commit();

            // A null compatibility text is logged as No message; otherwise it is trimmed, so a
            // text with leading spaces and a trailing newline is logged without them.
            String compatibilityMessage = cc.getCompatibilityMessage() == null ? "No message" : cc.getCompatibilityMessage().trim();
             logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {} - {}",
                    cc.getClass().getName(),
                    cc.getHostName(),
                    cc.isCompatible() ? "READY" : "FAILED",
                     compatibilityMessage);
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }
}
