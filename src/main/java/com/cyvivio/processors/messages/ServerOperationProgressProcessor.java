/*
 * Applies an operation-progress report from a host. Inside one transaction on the inherited utx,
 * it passes the site, host, version triple, percentage and stage name to the server, notifies
 * clients, and then commits. Any exception, including a failed cast of the message, goes to
 * rollbackXaTransaction.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.OperationProgressMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Setup Progress" on server
 */
public class ServerOperationProgressProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerOperationProgressProcessor.class);

    public ServerOperationProgressProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            // Set custom timeout for processing transaction
            utx.begin();
            utx.setTransactionTimeout(120);

            OperationProgressMessage ipm = (OperationProgressMessage)message;

            String siteName = ipm.getCyvivioSite();
            String hostName = ipm.getHost();
            String version  = ipm.getVersion();
            String hotfix   = ipm.getHotfix();
            String revision = ipm.getRevision();
            int    progress = ipm.getProgress();
            String stage    = ipm.getStageName();

            // Storing progress and stage is left to DisServer. The percentage is passed as
            // received, with no range check here.
            server.setProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stage);

            server.notifyClientsAboutChanges(new Host());

            // The commit comes before the log line, so a failed commit goes to rollback and is
            // never logged as processed.
            utx.commit();

            logger.info("[SRV <- MQ]: [OperationProgress] from Host [{}] for Version [{}]: {}%, stage [{}]", hostName, Version.getPrintable(version, hotfix, revision), progress, stage);

        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return OperationProgressMessage.class;
    }
}
