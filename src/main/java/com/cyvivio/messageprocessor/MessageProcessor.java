package com.cyvivio.messageprocessor;

import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Base message processor component. Stores all message handlers.
 */
public class MessageProcessor {

    /**
     * Keyed by exact message class, so a subclass of a registered type finds no handler.
     */
    private Map<Class<?>, MessageHandler> handlers = new HashMap<>();

    /**
     * Method for adding of the message handler into innerMap.
     *
     * @param handler - handler to register for its message type.
     * @throws DuplicateName if a handler for the same message type is already registered.
     */
    public void addHandler(MessageHandler handler) throws DuplicateName {
        // At most one handler per message type; an existing registration is never replaced.
        if (handlers.containsKey(handler.getMessageType()))
            throw new DuplicateName(String.format("Handler for Message Type [%s] already exists!", handler.getMessageType()));

        handlers.put(handler.getMessageType(), handler);
    }

    /**
     * Method processes messages for JMS.
     *
     * @param message - input message.
     * @throws JMSException in case if message is Null or MessageHandler for this type of messages doesn't added.
     * @throws SQLException if something wrong happens with LOG on Server.
     */
    public void process(Object message) throws JMSException, SQLException {
        if (message == null) throw new JMSException("Message is null!");

        // Lookup uses the runtime class, and every key comes from getMessageType, so a match
        // guarantees the casts to Message below hold.
        MessageHandler value = handlers.getOrDefault(message.getClass(), null);
        if (value != null) {
            // Set before the handler runs so the handler and anything it calls can read the
            // operation and user IDs.
            OperationIDStorage.setId(((Message) message).getOperationId());
            OperationIDStorage.setUserId(((Message) message).getUserId());
            value.callTargetHandler((Message) message);
        } else throw new JMSException(String.format("Message handler for Message Type [%s] not found!", message.getClass()));
    }

    public int getHandlersQty() {
        return this.handlers.size();
    }
}
