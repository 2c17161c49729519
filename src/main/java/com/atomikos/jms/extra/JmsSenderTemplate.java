/*
 * Declares a sender contract with five operations. One runs an arbitrary callback against a JMS
 * session, and four send text, map, serializable-object or byte-array payloads; each may throw
 * JMSException.
 */
package com.atomikos.jms.extra;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;

public interface JmsSenderTemplate {

  void executeCallback(JmsSenderTemplateCallback callback) throws JMSException;

  void sendTextMessage(String text) throws JMSException;

  void sendMapMessage(Map<String, ?> objectMap) throws JMSException;
  
  void sendObjectMessage(Serializable object) throws JMSException;

  void sendBytesMessage(byte[] content) throws JMSException;

}
