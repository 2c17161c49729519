/*
 * Stores a log entry sent by an agent as a user-log record and pushes that record to connected
 * clients, inside one transaction with a 120-second timeout; a failure rolls the transaction back.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentUserLogMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAgentUserLogProcessor extends ServerMessageHandler {
    private final static Logger logger = LoggerFactory.getLogger(ServerAgentUserLogProcessor.class);

    public ServerAgentUserLogProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return AgentUserLogMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            AgentUserLogMessage log = (AgentUserLogMessage) message;
            // Every field of the record comes straight from the message, including level and
            // progress, with no conversion.
            UserLogDetail agentLog = UserLogDetail.createRecord(log.getLevel(), log.getMessage(), log.getCyvivioSite(),
                    log.getHost(), log.getAgentDate(), log.getVersion(), log.getHotfix(), log.getRevision(), log.getProgress());

            server.notifyClientsAboutChanges(agentLog);

            utx.commit();

            logger.info("[SRV <- MQ]: Transaction for [AgentUserLogMessage] request was committed!");
        } catch (Exception e) {
            // The exception is handed to the rollback helper without being logged here first.
            rollbackXaTransaction(e);
        }
    }

    /**
     * Maps INFO and WARNING to themselves and every other level to ERROR, so any level besides
     * those two comes back as ERROR.
     */
    private LogLevel fromLogLevel(LogLevel level) {
        switch (level) {
            case INFO:
                return LogLevel.INFO;
            case WARNING:
                return LogLevel.WARNING;
            default:
                return LogLevel.ERROR;
        }
    }
}
