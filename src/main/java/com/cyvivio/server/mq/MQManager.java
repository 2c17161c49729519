package com.cyvivio.server.mq;

import com.cyvivio.datamodel.Host;
import com.cyvivio.exceptions.DisSendMessageException;
import com.cyvivio.protocol.AgentCommandMessageWrapper;

import java.io.IOException;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.apache.activemq.ActiveMQXAConnectionFactory;

/**
 * Server-side messaging operations, covering agents on hosts and connected clients. It extends
 * AutoCloseable, so an instance can be closed with try-with-resources.
 */
public interface MQManager extends AutoCloseable {

    /**
     * Broker network connections to agents are identified by host name.
     */
    void createServerToAgentBrokerNetworkConnection(String hostName) throws Exception;

    void deleteServerToAgentBrokerNetworkConnection(String hostName) throws Exception;

    void broadcastMessageToHosts(AgentCommandMessageWrapper agentCommandMessageWrapper)
            throws DisSendMessageException;

    /**
     * Takes text that is already serialized. ClientNotificationsAggregator passes a JSON array
     * built from its batched notifications.
     */
    void sendNotificationToClients(String notifications) throws DisSendMessageException;

    /**
     * Takes the notification object itself rather than serialized text.
     */
    void broadcastChangeNotificationToClients(Object notification);

    void sendMessageToHost(AgentCommandMessageWrapper agentCommandMessageWrapper, String hostName)
            throws JMSException;

    void sendRepairMessageToHost(AgentCommandMessageWrapper agentCommandMessageWrapper, String hostName)
            throws JMSException, IOException;

    /**
     * Declares only SystemException, while nonTxPutCommandToQueue also declares JMSException.
     */
    void putCommandToQueue(AgentCommandMessageWrapper agentCommandMessageWrapper) throws SystemException;

    void putHostToSilentVersionUpdateQueue(AgentCommandMessageWrapper agentCommandMessageWrapper) throws JMSException;

    void nonTxPutCommandToQueue(AgentCommandMessageWrapper agentCommandMessageWrapper)
            throws SystemException, JMSException;

    /**
     * init configuration for agent connections
     */
    void initBrokerNetworkConnections();

    /**
     * checks credentials and returns the port for connection to the client broker
     *
     * @param user     the user name
     * @param password the password
     * @return the port for connection to the client broker
     */
    int checkCredentialsAndGetClientBrokerPort(String user, String password);

    /**
     * gets admin user name
     *
     * @return admin user name
     */
    String getAdminUser();

    /**
     * gets admin user password
     *
     * @return admin user password
     */
    String getAdminUserPassword();

    /**
     * gets admin user password in encrypted form
     *
     * @return admin user password in encrypted form
     */
    String getEncryptedAdminUserPassword();

    /**
     * gets user Ldap provider settings
     *
     * @return user Ldap provider settings
     */
    LdapProvider getLdapUserProvider();

    /**
     * sets user Ldap provider settings
     *
     * @param ldap                     the url to user Ldap provider
     * @param cn                       the CN of the dn for search user in Ldap
     * @param dc                       the domain that gives the DC parts of that dn
     * @param useSSL                   whether to connect over SSL
     */
    void setLdapUserProvider(String ldap, String cn, String dc, Boolean useSSL);

    /**
     * Acts on the given list of hosts.
     */
    void refreshNetworkConnectionToHost(List<Host> hosts);

    ActiveMQXAConnectionFactory getActiveMQXAConnectionFactory();

    /**
     * The listener returned here is what command processors are looked up on.
     */
    ServerMQListener getServerCommandsMQListener();

}
