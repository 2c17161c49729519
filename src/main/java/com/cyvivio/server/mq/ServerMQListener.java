/*
 * Base for server queue listeners. onMessage takes a JMS text message, parses its body as an
 * AgentCommandMessageWrapper and passes the wrapped protocol message to the subclass's
 * processMessage. Every failure on that path is logged and swallowed, so no exception ever leaves
 * onMessage.
 */
package com.cyvivio.server.mq;

import com.cyvivio.processors.commands.ServerCommandProcessor;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.server.DisServer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerMQListener implements MessageListener{


	private static final Logger logger = LoggerFactory.getLogger(ServerMQListener.class);

        protected final DisServer server;
        
	ServerMQListener(DisServer server) {
            this.server = server;
        }

	@Override
	public void onMessage(Message envelope) {
		// A null delivery is ignored without logging.
		if (envelope == null) return;
		try {
			String letter = openEnvelopeAndGetLetter(envelope);
			// The text must parse as a wrapper. Subclasses receive only its content, not the
			// wrapper itself.
			com.cyvivio.protocol.Message message = AgentCommandMessageWrapper.fromString(letter).getContent();
			processMessage(message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Get message text as string.
	 *
	 * @param envelope Message.
	 */
	private String openEnvelopeAndGetLetter(Message envelope) throws JMSException {
		// Only ActiveMQ text messages are accepted. Any other type gets a JMSException, which
		// onMessage then logs.
		if (envelope instanceof ActiveMQTextMessage) {
			return ((ActiveMQTextMessage) envelope).getText();
		} else throw new JMSException("Message in Queue was damaged!");
	}

	/**
	 * Dispatch message to processing.
	 * @param message Message content.
	 */
	protected abstract void processMessage(com.cyvivio.protocol.Message message) throws JMSException, SystemException;

	public abstract ServerCommandProcessor getCommandProcessor(Class<? extends com.cyvivio.protocol.Message> message);

}
