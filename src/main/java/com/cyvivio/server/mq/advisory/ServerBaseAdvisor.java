/*
 * Base for ActiveMQ advisory listeners. Each subclass handler runs inside one JTA transaction from
 * the shared XATransactionManager: the transaction begins, the handler runs, and it commits, or it
 * rolls back if any exception occurs.
 */
package com.cyvivio.server.mq.advisory;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.server.DisServer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerBaseAdvisor implements MessageListener {

	private static final Logger logger 
			= LoggerFactory.getLogger(ServerBaseAdvisor.class);
        
	/**
	 * Taken from the XATransactionManager singleton when the object is created, so all advisors
	 * use the same transaction manager.
	 */
	final protected UserTransactionManager utx 
			= XATransactionManager.getInstance().getUtx();
        
        protected final DisServer server;
        
	ServerBaseAdvisor(DisServer server) {
            this.server = server;
        }

	@Override
	public void onMessage(Message message) {
		try {
			utx.begin();
			// JTA transaction timeouts are given in seconds, so this is 120 seconds.
			utx.setTransactionTimeout(120);
			targetHandler(message);
			utx.commit();
		} catch (Exception e) {
			// An exception from begin, the handler or commit ends up here. The exception itself is
			// not logged; only a failed rollback is.
			try {
				utx.rollback();
			} catch(SystemException se) {
				logger.error(se.getMessage(), se);
			}
		}
	}

	protected abstract void targetHandler(Message message) throws JMSException;
}
