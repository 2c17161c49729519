/*
 * Single-method callback type, so a lambda can receive a JMS Session and work with it.
 */
package com.atomikos.jms.extra;

import javax.jms.JMSException;
import javax.jms.Session;

@FunctionalInterface
public interface JmsSenderTemplateCallback {

  void doInJmsSession(Session session) throws JMSException;

}
