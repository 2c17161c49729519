/*
 * A callback that resolves the configured destination name through DestinationHelper when run
 * against a session, and stores the result. The caller reads the stored destination afterwards
 * with getDestination, which yields null if the callback has not run yet.
 */
package com.atomikos.jms.extra;

import com.atomikos.jms.internal.AtomikosJMSException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

class RetrieveDestinationCallback implements JmsSenderTemplateCallback {

  private String destinationName;
  private Destination destination;

  RetrieveDestinationCallback(String destinationName) {
    this.destinationName = destinationName;
  }

  @Override
  public void doInJmsSession(Session session) throws JMSException {
    // A missing name is reported through AtomikosJMSException.throwAtomikosJMSException before any
    // lookup is attempted.
    if (destinationName == null) {
      AtomikosJMSException.throwAtomikosJMSException("Property 'destinationName' was not set");
    }

    this.destination = DestinationHelper.findDestination(this.destinationName, session);
  }

  Destination getDestination() {
    return this.destination;
  }

}
