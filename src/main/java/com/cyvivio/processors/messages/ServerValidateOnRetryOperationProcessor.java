/*
 * Collects validator replies from agents in a static map keyed by host name and then revision,
 * which this JMS listener and two static methods share. registerRevision stores a placeholder
 * object for a host and revision. onMessage puts the agent's ValidateOnRepairMessage under the
 * same keys when it arrives and writes a user log record in its own transaction. poll checks every
 * two seconds for that entry to hold a message, then removes and returns it. poll reads the host's
 * inner map directly, so the host needs an entry, such as registerRevision creates, before poll is
 * called.
 */
package com.cyvivio.processors.messages;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.exceptions.DisXaJmsRuntimeException;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.ValidateOnRepairMessage;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerValidateOnRetryOperationProcessor implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(ServerValidateOnRetryOperationProcessor.class);

    /**
     * Values in the inner maps are either a plain placeholder Object or a ValidateOnRepairMessage;
     * the inner maps are concurrent because the listener thread writes while a polling thread
     * reads.
     */
    private static final ConcurrentHashMap<String, Map<String, Object>> fromValidators =
            new ConcurrentHashMap<>();
    @Override
    public void onMessage(Message envelope) {
        // A null envelope is ignored with no logging and no exception.
        if (envelope == null) {
            return;
        }
        try {
            String letter = openEnvelopeAndGetLetter(envelope);
            AgentCommandMessageWrapper wrapper = AgentCommandMessageWrapper.fromString(letter);
            com.cyvivio.protocol.Message message = wrapper.getContent();
            // Any other message type is parsed but then dropped.
            if (message instanceof ValidateOnRepairMessage) {
                ValidateOnRepairMessage vrm = (ValidateOnRepairMessage) message;
                String siteName = vrm.getCyvivioSite();
                String hostName = vrm.getHost();
                String version = vrm.getVersion();
                String hotfix = vrm.getHotfix();
                String revision = vrm.getRevision();
                Date agentDate = vrm.getAgentDate();

                // compute creates the host's inner map atomically if absent; a reply replaces the
                // placeholder or any earlier reply for the same revision, and also creates an
                // entry for a host that was never registered.
                fromValidators.compute(hostName, (k, checkMessageToken) -> {
                    if (checkMessageToken == null) {
                        checkMessageToken = new ConcurrentHashMap<>();
                    }
                    checkMessageToken.put(revision, vrm);
                    return checkMessageToken;
                });
                // The map is updated first, so a failed log write is only logged and rolled back
                // while the reply stays available to poll.
                writeToServerLog(siteName, hostName, agentDate, version, hotfix, revision);
            }
        } catch (JMSException | IOException e) {
            logger.error(e.getMessage(), e);
            // JMS and parsing errors leave onMessage as an unchecked DisXaJmsRuntimeException.
            throw new DisXaJmsRuntimeException("Rollback due to error");
        }
    }

    private void writeToServerLog(String siteName, String hostName, Date agentDate, String version, String hotfix,
                                  String revision)
    {
        // This listener has no inherited utx, so it takes the shared transaction manager from
        // XATransactionManager.
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        try {
            utx.begin();
            UserLogDetail.createRecord(LogLevel.INFO,
                    "[Server] - Message from Agent host Validator received",
                    siteName, hostName, agentDate, version, hotfix, revision, 0);
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    private String openEnvelopeAndGetLetter(Message envelope) throws JMSException {
        // Only ActiveMQ text messages carry a readable letter; anything else is turned into a
        // JMSException and rethrown from onMessage.
        if (envelope instanceof ActiveMQTextMessage) {
            return ((ActiveMQTextMessage) envelope).getText();
        }
        throw new JMSException("Message in Queue was damaged!");
    }

    public static void registerRevision(String hostName, String revision) {
        fromValidators.compute(hostName, (k, msgTokens) -> {
            if (msgTokens == null) {
                msgTokens = new ConcurrentHashMap<>();
            }
            // A fresh Object marks the revision as awaited; poll skips it because it is not a
            // ValidateOnRepairMessage.
            msgTokens.put(revision, new Object());
            return msgTokens;
        });
    }

    public static ValidateOnRepairMessage poll(String hostName, String revision) {
        // 50 attempts with a 2000 ms sleep between them gives a wait of about 100 seconds before
        // null is returned.
        int attempts = 50;
        while (attempts > 0 && !Thread.currentThread().isInterrupted()) {
            Map<String, Object> msgTokens = fromValidators.get(hostName);
            Object message = msgTokens.get(revision);
            if (message instanceof ValidateOnRepairMessage) {
                // The two-argument remove deletes the entry only if it still holds this message;
                // computeIfPresent then removes the host key once its inner map is empty, because
                // returning null from the remapping drops the key.
                msgTokens.remove(revision, message);
                fromValidators.computeIfPresent(hostName, (k, v) -> v.isEmpty() ? null : v);
                return (ValidateOnRepairMessage) message;
            }
            attempts--;
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can see it, and null is returned just
                // as on timeout.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
