package com.cyvivio.messageprocessor;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.exceptions.DisXaJmsRuntimeException;
import com.cyvivio.protocol.Message;

import java.sql.SQLException;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message handler component.
 */
public abstract class MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(MessageHandler.class);
    // UserTransaction for processing XA transactions
    protected final UserTransactionManager utx = XATransactionManager.getInstance().getUtx();

    /**
     * Always ends by throwing DisXaJmsRuntimeException, so code after a call never runs. If the
     * rollback itself fails, the rollback error's message is thrown instead of the original one.
     */
    protected void rollbackXaTransaction(Exception e) {
        logger.error(e.getMessage(), e);
        try {
            utx.rollback();
            throw new DisXaJmsRuntimeException(e.getMessage());
        } catch (SystemException rollbackEx) {
            logger.error(rollbackEx.getMessage(), rollbackEx);
            throw new DisXaJmsRuntimeException(rollbackEx.getMessage());
        }
    }

    /**
     * Method for retrieving of a message type.
     *
     * @return the message class handled by this handler.
     */
    public abstract Class<? extends Message> getMessageType();

    /**
     * Method for calling target handler and processing of message inside handler.
     *
     * @param message - message object.
     * @throws SQLException if something wrong happens with LOG on Server.
     */
    public abstract void callTargetHandler(Message message) throws SQLException;

}
