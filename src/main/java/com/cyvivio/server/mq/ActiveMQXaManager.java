/*
 * Runs an embedded ActiveMQ broker with SSL, KahaDB persistence and JAAS login, and builds
 * Atomikos XA senders and message-driven containers on it so the server can exchange text messages
 * with agents, clients and its own command queue. The constructor sets the order: load the
 * properties file, start the broker, build one shared XA factory from the running broker's socket
 * URI, create the senders and listener containers, start the containers, then schedule removal of
 * the temporary users.properties file once the broker reports it has started. Bridges to each
 * agent's broker are added and removed at runtime, and each bridge is paired with two senders kept
 * in static maps keyed by lowercase host name. The JAAS login config file named by a system
 * property is read here to probe LDAP and describe the provider, and is rewritten by
 * setLdapUserProvider. close stops the listener containers before the broker.
 */
package com.cyvivio.server.mq;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jms.AtomikosConnectionFactoryBean;
import com.atomikos.jms.extra.ConcurrentJmsSenderTemplate;
import com.atomikos.jms.extra.MessageDrivenContainer;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.exceptions.DisSendMessageException;
import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.processors.messages.ServerValidateOnRetryOperationProcessor;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.mq.advisory.ServerNetworkBridgeAdvisor;
import com.cyvivio.utilities.Constants;
import com.cyvivio.utilities.EncryptedProperties;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.transaction.SystemException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.security.JaasAuthenticationPlugin;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns one embedded broker; the containers and broadcast senders held in the fields
 * below are all assigned in the constructor, after the broker has started.
 */
public class ActiveMQXaManager implements MQManager {

    private static final Logger logger = LoggerFactory.getLogger(ActiveMQXaManager.class);
    private static final String AUTH_LOGIN_CONFIG_KEY = "java.security.auth.login.config";
    private static final String DIS_SERVER_KEY = "DIS_SERVER";
    private static final String USER_DIR_KEY = "user.dir";
    private static final String DIS_AGENT_KEY = "DIS Agent ";
    /**
     * Port of the plain TCP connector opened on all interfaces; it also goes into mqBrokerUrl,
     * which is used only in log lines.
     */
    private static final int SERVER_MQ_BROKER_PORT = 8405;
    /**
     * Port of each agent's own broker, which the static bridges built in
     * createServerToAgentBrokerNetworkConnection dial.
     */
    private static final int AGENT_MQ_BROKER_PORT = 8406;
    private static final String BROKER_URL_TEMPLATE = "failover:(tcp://%s:%s)";
    /**
     * The %s is the agent host name with dots replaced by dashes and lowercased, so host "a.b"
     * gives Consumer.a-b.VirtualTopic.hosts; the repair queue puts "-repair" after the name,
     * giving Consumer.a-b-repair.VirtualTopic.hosts.
     */
    private static final String AGENT_QUEUE_NAME_TEMPLATE = "Consumer.%s.VirtualTopic.hosts";
    private static final String BROADCAST_TO_CLIENT_TOPIC_NAME = "VirtualTopic/clients";
    /**
     * Topic that broadcastMessageToHosts publishes to; each agent's Consumer queue built from the
     * template above is the per-host view of this topic.
     */
    private static final String BROADCAST_TO_HOSTS_TOPIC_NAME = "VirtualTopic.hosts";
    /**
     * Queue whose container passes agent messages to ServerIncomeMQListener.
     */
    private static final String FROM_AGENT_MESSAGES_QUEUE_NAME = "to.server";
    private static final String FROM_AGENT_REPAIR_MESSAGES_QUEUE_NAME = "to.server.repair";
    private static final String COMMANDS_QUEUE_NAME = "server.commands";
    private static final String SILENT_VERSION_UPDATE_QUEUE_NAME = "server.silent.version.host.update";
    /**
     * 15 * 60 * 1000 = 900000 ms, set as the time-to-live on every sender built by
     * createSenderTemplate.
     */
    private static final long MQ_MESSAGE_TIME_TO_LIVE = 15 * 60L * 1000;
    /**
     * JMS priorities run from 0 to 9; 4 is the JMS default normal priority.
     */
    private static final int MQ_MESSAGE_NORMAL_PRIORITY = 4;
    /**
     * Seconds an XA transaction opened by a message-driven container may run before the
     * transaction manager times it out.
     */
    private static final int TRANSACTION_TIMEOUT_SEC = 120;
    // a stop waits for each listener's current receive (by default half the transaction timeout)
    private static final int RECEIVE_TIMEOUT_SEC = 1;
    /**
     * Milliseconds (20 s) a caller waits to borrow a pooled connection from an Atomikos factory
     * before the borrow fails.
     */
    private static final int BORROW_CONNECTION_TIMEOUT_MSEC = 20000;
    /**
     * Passed to setMaxThreadPoolSize of the shared XA factory.
     */
    private static final int CONNECTION_POOL_SIZE = 2048;
    /**
     * One value both opens the PKCS12 keystore and unlocks its keys; the dis.keystore.password
     * system property overrides it.
     */
    private final static String KEYSTORE_PAROL = System.getProperty("dis.keystore.password", "dis-keystore");
    /**
     * Relative path, so it is resolved against the process working directory.
     */
    private final static String TESTKEYSTORE_P12 = "testkeystore.p12";
    /**
     * Process-wide Atomikos transaction manager: begin and commit here bracket the transactional
     * sends, and the notification aggregator also gets it.
     */
    private final UserTransactionManager utx;

    private MessageDrivenContainer jmsRepairConnectionsPool;
    private MessageDrivenContainer jmsXaConnectionsPool;

    private MessageDrivenContainer jmsCommandXaConnectionsPool;
    private MessageDrivenContainer jmsAdvisoryXaConnectionsPool;
    private ConcurrentJmsSenderTemplate broadcasterToHosts;
    private ConcurrentJmsSenderTemplate broadcasterToClients;
    private ConcurrentJmsSenderTemplate commandQueue;
    private ConcurrentJmsSenderTemplate silentVersionOnHostUpdateQueue;
    private final EncryptedProperties encryptedProperties;
    private final File dbPath;
    /**
     * A single thread that runs only the post-start cleanup task; the task shuts the executor down
     * itself, which cancels the periodic schedule.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);

    /**
     * Shared by the four listener containers and the four broadcast and command senders; per-agent
     * senders each build their own factory.
     */
    private final ActiveMQXAConnectionFactory activeMQXAConnectionFactory;

    /**
     * Static, so every instance in the JVM shares it; keys are lowercase agent host names, added
     * when a bridge is created and removed when it is deleted.
     */
    private static final ConcurrentHashMap<String, ConcurrentJmsSenderTemplate> senderToHost = new ConcurrentHashMap<>();
    /**
     * Same keys and lifecycle as senderToHost, but each sender targets the agent's repair queue.
     */
    private static final ConcurrentHashMap<String, ConcurrentJmsSenderTemplate> repairSenderToHost = new ConcurrentHashMap<>();

    private final ClientNotificationsAggregator clientNotificationsAggregator;
    private final String mqBrokerUrl;
    private final DisServer server;

    private final ServerCommandsMQListener serverCommandsMQListener;
    /**
     * Assigned by startEmbeddedMqBroker, which the constructor calls before anything else reads
     * this field.
     */
    private SslBrokerService brokerService;

    /**
     * Throws JMSException when the broker cannot start, so no factory, sender or container is
     * built in that case; sender init can also throw, while a container that fails to start is
     * only logged.
     */
    public ActiveMQXaManager(final DisServer server, final String configFileName) throws JMSException, DuplicateName, IOException {
        this.server = server;
        // KahaDB storage directory; it has to be known before startEmbeddedMqBroker hands it to
        // the persistence adapter.
        this.dbPath = new File(DisServerMXBeanConfiguration.getInstance().getMqDbStorage());
        encryptedProperties = new EncryptedProperties();
        // Registered before load; afterwards the password is read either with getProperty or, in
        // its stored form, with getEncryptedProperty.
        encryptedProperties.addEncryptedPropertyName("mq.password");
        encryptedProperties.load(new File(configFileName));
        utx = XATransactionManager.getInstance().getUtx();
        // The broker must run first, because createActiveMQXAConnectionFactory reads the broker's
        // default socket URI.
        if (!startEmbeddedMqBroker())
            throw new JMSException("Can not start ActiveMQ Broker!");

        mqBrokerUrl = String.format(BROKER_URL_TEMPLATE, server.getName(), SERVER_MQ_BROKER_PORT);
        activeMQXAConnectionFactory = createActiveMQXAConnectionFactory();

        broadcasterToHosts = createSenderTemplate(activeMQXAConnectionFactory, BROADCAST_TO_HOSTS_TOPIC_NAME, true);
        broadcasterToClients = createSenderTemplate(activeMQXAConnectionFactory, BROADCAST_TO_CLIENT_TOPIC_NAME, true);
        commandQueue = createSenderTemplate(activeMQXAConnectionFactory, COMMANDS_QUEUE_NAME, false);
        silentVersionOnHostUpdateQueue = createSenderTemplate(activeMQXAConnectionFactory, SILENT_VERSION_UPDATE_QUEUE_NAME, false);

        // Each queue container consumes exclusively (see createJmsXaConnectionsPool); the repair
        // queue's messages go to ServerValidateOnRetryOperationProcessor.
        jmsRepairConnectionsPool = createJmsXaConnectionsPool(activeMQXAConnectionFactory, FROM_AGENT_REPAIR_MESSAGES_QUEUE_NAME);
        jmsRepairConnectionsPool.setMessageListener(new ServerValidateOnRetryOperationProcessor());

        jmsXaConnectionsPool = createJmsXaConnectionsPool(activeMQXAConnectionFactory, FROM_AGENT_MESSAGES_QUEUE_NAME);
        jmsXaConnectionsPool.setMessageListener(new ServerIncomeMQListener(server));

        // The command queue's consumer lives in this same server, so commands put with
        // putCommandToQueue come back through serverCommandsMQListener.
        jmsCommandXaConnectionsPool = createJmsXaConnectionsPool(activeMQXAConnectionFactory, COMMANDS_QUEUE_NAME);
        serverCommandsMQListener = new ServerCommandsMQListener(server);
        jmsCommandXaConnectionsPool.setMessageListener(serverCommandsMQListener);

        // Subscribes to the broker's network bridge advisory topic, so bridge start and stop
        // events reach ServerNetworkBridgeAdvisor.
        jmsAdvisoryXaConnectionsPool = addAdvisoryConsumer(activeMQXAConnectionFactory, AdvisorySupport.getNetworkBridgeAdvisoryTopic(), new ServerNetworkBridgeAdvisor(server));
        // Every container has its listener set above before any of them is started here.
        startMqPoolXaConnections();
        // Built last, when the senders it may use through this manager already exist.
        clientNotificationsAggregator = new ClientNotificationsAggregator(utx, this);

        // delete temporary user-properties file after server start
        executorService.scheduleAtFixedRate(() -> {
            // The first check runs 4 s after construction and then every second until the broker
            // reports started; then the credentials file is removed once and the executor stops.
            if (brokerService.isStarted()) {
                deleteTemporaryUserPropertiesFile();
                executorService.shutdown();
            }
        }, 4, 1, TimeUnit.SECONDS);
    }

    @Override
    public ActiveMQXAConnectionFactory getActiveMQXAConnectionFactory() {
        return activeMQXAConnectionFactory;
    }

    /**
     * Credentials come from the loaded properties file, and the URL is the running broker's
     * default socket URI, not mqBrokerUrl.
     */
    private ActiveMQXAConnectionFactory createActiveMQXAConnectionFactory() {
        ActiveMQXAConnectionFactory xaFactory = new ActiveMQXAConnectionFactory();
        xaFactory.setUserName(encryptedProperties.getProperty("mq.user"));
        xaFactory.setPassword(encryptedProperties.getProperty("mq.password"));
        xaFactory.setBrokerURL(brokerService.getDefaultSocketURIString());
        // Governs redelivery of messages that a container's transaction rolls back.
        xaFactory.setRedeliveryPolicy(getRedeliveryPolicy());
        xaFactory.setMaxThreadPoolSize(CONNECTION_POOL_SIZE);
        return xaFactory;
    }

    /**
     * Like createJmsXaConnectionsPool, but the destination is the topic passed in and the Atomikos
     * resource name is the fixed "DIS Advisory".
     */
    private MessageDrivenContainer addAdvisoryConsumer(ActiveMQXAConnectionFactory xaFactory, ActiveMQTopic destination, MessageListener listener) {
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);
        factory.setUniqueResourceName("DIS Advisory");
        MessageDrivenContainer jmsXaPool = createMessageDrivenContainer(factory, destination);
        jmsXaPool.setMessageListener(listener);
        jmsXaPool.setNotifyListenerOnClose(true);
        return jmsXaPool;
    }

    /**
     * Configures and starts the broker; any exception, for example a missing keystore file, is
     * logged and gives false, which makes the constructor throw.
     */
    private boolean startEmbeddedMqBroker() {
        brokerService = new SslBrokerService();

        try {
            // The broker checks for inactive destinations every 20 s; with the entry below, those
            // inactive for 30 s are garbage-collected.
            brokerService.setSchedulePeriodForDestinationPurge(20000);
            PolicyMap policy = brokerService.getDestinationPolicy();
            PolicyEntry entry = new PolicyEntry();
            entry.setGcInactiveDestinations(true);
            entry.setInactiveTimeoutBeforeGC(30000);
            // A new broker may return no destination policy map, so one is made before the default
            // entry is set.
            if (policy == null) {
                policy = new PolicyMap();
            }
            policy.setDefaultEntry(entry);
            brokerService.setDestinationPolicy(policy);
            brokerService.setBrokerName("DIS-Server-" + server.getName());
            // Messages persist to KahaDB under dbPath, so queued messages outlast a broker
            // restart.
            final PersistenceAdapter adaptor = new KahaDBPersistenceAdapter();
            adaptor.setDirectory(dbPath);
            brokerService.setPersistenceAdapter(adaptor);
            brokerService.setUseJmx(true);
            // the server's stop (close) stops the broker after its listeners have ended their transactions
            brokerService.setUseShutdownHook(false);
            brokerService.setPersistent(true);
            brokerService.setUseVirtualDestSubs(true);          // virtual topics configuration
            final ManagementContext mc = brokerService.getManagementContext();
            // MBean names may carry remote addresses, and the JMX connector listens on the
            // server's JMX port constant.
            mc.setAllowRemoteAddressInMBeanNames(true);
            mc.setConnectorPort(Constants.DIS_SERVER_JMX_PORT);
            // JMSXUserID on messages carries the principal that the JAAS plugin authenticated.
            brokerService.setUseAuthenticatedPrincipalForJMSXUserID(true);
            // Broker start does not wait for network connectors, so agents that cannot be reached
            // do not hold it up.
            brokerService.setNetworkConnectorStartAsync(true);
            brokerService.setAdvisorySupport(true);

            // JAAS reads its login config from this system property; when it is unset, it is
            // pointed at dis-server-login.config in the working directory for the whole process.
            String path = System.getProperty(AUTH_LOGIN_CONFIG_KEY);
            if (path == null) {
                path = new File(System.getProperty(USER_DIR_KEY), "dis-server-login.config").getAbsolutePath();
                System.setProperty(AUTH_LOGIN_CONFIG_KEY, path);
            }

            // One keystore serves as both key store and trust store: the broker presents its key
            // and trusts the certificates in the same file.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(new File(TESTKEYSTORE_P12))) {
                keyStore.load(is, KEYSTORE_PAROL.toCharArray());
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, KEYSTORE_PAROL.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(keyStore);

            SslContext sslContext = new SslContext(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

            brokerService.setSslContext(sslContext);
            LDAPConnectionOptions options = new LDAPConnectionOptions();
            options.setFollowReferrals(false);
            JaasAuthenticationPlugin jaasPlugin = new JaasAuthenticationPlugin();
            // The entry name must match the "LDAPLogin {" block that setLdapUserProvider writes.
            jaasPlugin.setConfiguration("LDAPLogin");
            // The properties login module reads users.properties, so the admin credentials are
            // written before start; the constructor's scheduled task deletes the file after start.
            createTemporaryUserPropertiesFile();
            brokerService.setPlugins(new BrokerPlugin[]{jaasPlugin});

            // This only decides which mode is logged and recorded; the JAAS plugin set above is
            // the same either way.
            if (isLdapServerAccessible()) {
                UserLog.createRecord(LogLevel.WARNING, "[Server] - LDAP Server found! DIS Server will work in [DOMAIN] configuration", DIS_SERVER_KEY, server.getSite(), server.getName(), server.getIp(), DIS_SERVER_KEY, null, null, null);
                logger.warn("[Server] - LDAP Server found! DIS Server will work in [DOMAIN] configuration");
            } else {
                String ldapConfig = readLdapServerConfigString();
                // A userProvider that is configured but cannot be reached is logged as an error,
                // yet start goes on in workgroup mode.
                if (ldapConfig.toLowerCase().contains("userprovider")) {
                    logger.error("Server exit: wrong ldap configuration");
                }
                UserLog.createRecord(LogLevel.WARNING, "[Server] - Can not find active LDAP Server! DIS Server will work in [WORKGROUP] configuration", DIS_SERVER_KEY, server.getSite(), server.getName(), server.getIp(), DIS_SERVER_KEY, null, null, null);
                logger.warn("[Server] - Can not find active LDAP Server! DIS Server will work in [WORKGROUP] configuration");
            }
            // TCP connector: at most 2000 connections, frames up to 104857600 bytes (100 MiB),
            // message priority support and keep-alive on.
            brokerService.addConnector(String.format("tcp://0.0.0.0:%s?transport.maximumConnections=2000&transport.wireFormat.maxFrameSize=104857600&jms.messagePrioritySupported=true&transport.closeAsync=false&transport.keepAlive=true", SERVER_MQ_BROKER_PORT));
            // Secure WebSocket connector on 9098, at most 100 connections; getBrokerWsPort reads
            // its port back for clients.
            brokerService.addConnector("wss://0.0.0.0:9098?transport.maximumConnections=100&transport.wireFormat.maxFrameSize=104857600&jms.messagePrioritySupported=true&transport.closeAsync=false&transport.keepAlive=true");
            // The connectors, plugin, SSL context and policies all have to be set before this
            // call.
            brokerService.start();

            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Parses host:port from the login config and tries a plain LDAP connect; a parse or connect
     * error gives false. Example: " :0" splits into host " " and port 0, connect throws, so false;
     * " : " makes parseInt(" ") throw, so false.
     */
    private boolean isLdapServerAccessible() {
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setFollowReferrals(false);
        try (LDAPConnection connection = new LDAPConnection(options)) {
            String ldapConfig = readLdapServerConfigString();
            String ldapAddress = ldapConfig.split(":")[0];
            int ldapPort = Integer.parseInt(ldapConfig.split(":")[1]);
            connection.connect(ldapAddress, ldapPort);
            return connection.isConnected();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    private String readLdapServerConfigString() {
        try (InputStream input = new FileInputStream(System.getProperty(AUTH_LOGIN_CONFIG_KEY))) {
            Properties prop = new Properties();
            prop.load(input);
            if (prop.isEmpty())
                return " :0";
            // The JAAS file is read as plain key=value properties, so any surrounding quotes stay
            // in the value; the search for the scheme skips them.
            String ldap = prop.getProperty("userProvider");
            if (ldap != null && !ldap.isEmpty()) {
                String scheme = "ldap://";
                int index = ldap.indexOf(scheme);
                if (index == -1) {
                    scheme = "ldaps://";
                    index = ldap.indexOf(scheme);
                }
                if (index != -1) {
                    return ldap.substring(index + scheme.length(), ldap.indexOf("/CN"));
                }
            }
            return " : ";
        } catch (FileNotFoundException e) {
            logger.error("Can not find dis-server-login.config file: {}", e.getMessage(), e);
        } catch (IOException e) {
            logger.error("Can not load data from  dis-server-login.config file: {}", e.getMessage(), e);
        }
        return " : ";
    }


    /**
     * Replaces any existing bridge with a static one to the agent's broker on 8406 that carries
     * only the agent's two queues, then stores a sender for each queue. The name is uppercased for
     * the connector name and lowercased for map keys and queue names.
     */
    @Override
    public void createServerToAgentBrokerNetworkConnection(final String agentHost)
            throws Exception {
        final String agentHostName = agentHost.toUpperCase();
        deleteServerToAgentBrokerNetworkConnection(agentHost); // a re-install replaces the bridge, not adds one
        final NetworkConnector nc = brokerService.addNetworkConnector(
                String.format("static:(tcp://%s:%s)", agentHostName, AGENT_MQ_BROKER_PORT));
        nc.setName(DIS_AGENT_KEY + agentHostName);

        final List<ActiveMQDestination> mqDestinations = new ArrayList<>();

        final ActiveMQQueue toAgentRequestsQueue = new ActiveMQQueue();
        // Example: "Srv.Lab" becomes "SRV.LAB", then "srv-lab", giving
        // Consumer.srv-lab.VirtualTopic.hosts.
        final String agentQueueFormattedName = String.format(
                AGENT_QUEUE_NAME_TEMPLATE, agentHostName.replaceAll("\\.", "-").toLowerCase());
        toAgentRequestsQueue.setPhysicalName(agentQueueFormattedName);
        mqDestinations.add(toAgentRequestsQueue);

        final ActiveMQQueue toAgentRepairQueue = new ActiveMQQueue();
        final String repairAgentQueueFormattedName = String.format(
                AGENT_QUEUE_NAME_TEMPLATE, agentHostName.replaceAll("\\.", "-").toLowerCase() + "-repair");
        toAgentRepairQueue.setPhysicalName(repairAgentQueueFormattedName);
        mqDestinations.add(toAgentRepairQueue);
        nc.setStaticallyIncludedDestinations(mqDestinations);
        // A static bridge forwards the included destinations without waiting for demand from
        // consumers on the remote broker.
        nc.setStaticBridge(true);
        nc.setUserName(encryptedProperties.getProperty("mq.user"));
        nc.setPassword(encryptedProperties.getProperty("mq.password"));
        // The connector is bound to this broker before start so it has a local side to bridge
        // from.
        nc.setBrokerService(brokerService);
        nc.start();
        // Both senders write into the local broker under the agent's queue names, and the bridge
        // forwards those messages to the agent.
        senderToHost.put(agentHostName.toLowerCase(), createSingleThreadedSenderTemplate(brokerService.getDefaultSocketURIString(), agentQueueFormattedName));
        repairSenderToHost.put(agentHostName.toLowerCase(), createSingleThreadedSenderTemplate(brokerService.getDefaultSocketURIString(), repairAgentQueueFormattedName));
    }

    @Override
    public void deleteServerToAgentBrokerNetworkConnection(String agentHost) throws Exception {
        String agentHostName = NetworkInfo.getCanonicalName(agentHost).toUpperCase();
        NetworkConnector nc = brokerService.getNetworkConnectorByName(DIS_AGENT_KEY + agentHostName);
        if (nc != null) {
            senderToHost.get(agentHost.toLowerCase()).close();
            senderToHost.remove(agentHost.toLowerCase());
            repairSenderToHost.get(agentHost.toLowerCase()).close();
            repairSenderToHost.remove(agentHost.toLowerCase());
            brokerService.removeNetworkConnector(nc);
            nc.stop();
        }
    }

    /**
     * Starts the four containers one at a time; a JMSException from one is logged and the rest
     * still start, so the constructor finishes regardless.
     */
    private void startMqPoolXaConnections() {
        try {
            jmsAdvisoryXaConnectionsPool.start();
            logger.info("Listening for incoming Connections from Hosts on Broker [{}], Queue [{}]...", mqBrokerUrl, AdvisorySupport.getNetworkBridgeAdvisoryTopic());
        } catch (JMSException e) {
            logger.error("Can not start Advisory MDC for incoming Host Connections on Broker [{}], Queue[{}]: {}", mqBrokerUrl, AdvisorySupport.getNetworkBridgeAdvisoryTopic(), e.getMessage(), e);
        }
        try {
            jmsRepairConnectionsPool.start();
            logger.info("Listening for incoming Repair Messages from Agents on Broker [{}], Queue [{}]...", mqBrokerUrl, FROM_AGENT_REPAIR_MESSAGES_QUEUE_NAME);
        } catch (JMSException e) {
            logger.error("Can not start MDC for Repair messages on Broker [{}], Queue[{}]: {}", mqBrokerUrl, FROM_AGENT_REPAIR_MESSAGES_QUEUE_NAME, e.getMessage(), e);
        }
        try {
            jmsXaConnectionsPool.start();
            logger.info("Listening for Incoming Messages from Agents on Broker [{}], Queue [{}]...", mqBrokerUrl, FROM_AGENT_MESSAGES_QUEUE_NAME);
        } catch (JMSException e) {
            logger.error("Can not start MDC for Incoming messages on Broker [{}], Queue[{}]: {}", mqBrokerUrl, FROM_AGENT_MESSAGES_QUEUE_NAME, e.getMessage(), e);
        }
        try {
            jmsCommandXaConnectionsPool.start();
            logger.info("Listening for Server Command Messages on Broker [{}], Queue [{}]...", mqBrokerUrl, COMMANDS_QUEUE_NAME);
        } catch (JMSException e) {
            logger.error("Can not start MDC for Command messages on Broker [{}], Queue[{}]: {}", mqBrokerUrl, COMMANDS_QUEUE_NAME, e.getMessage(), e);
        }
    }

    /**
     * The Atomikos resource name is the queue name, and consumer.exclusive=true makes the broker
     * deliver the queue to one consumer at a time, which keeps messages in order.
     */
    private MessageDrivenContainer createJmsXaConnectionsPool(final ActiveMQXAConnectionFactory xaFactory, String queueName) {
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);
        factory.setUniqueResourceName(queueName);
        ActiveMQQueue queue = new ActiveMQQueue(queueName + "?consumer.exclusive=true");
        return createMessageDrivenContainer(factory, queue);
    }

    /**
     * Shared container settings: 120 s transaction timeout, 1 s receive timeout, and the listener
     * is notified when the container closes.
     */
    private MessageDrivenContainer createMessageDrivenContainer(AtomikosConnectionFactoryBean factory, Destination destination) {
        MessageDrivenContainer jmsXaPool;
        jmsXaPool = new MessageDrivenContainer();
        jmsXaPool.setTransactionTimeout(TRANSACTION_TIMEOUT_SEC);
        jmsXaPool.setReceiveTimeout(RECEIVE_TIMEOUT_SEC);
        jmsXaPool.setNotifyListenerOnClose(true);
        jmsXaPool.setAtomikosConnectionFactoryBean(factory);
        jmsXaPool.setDestination(destination);
        return jmsXaPool;
    }

    /**
     * Redelivery never gives up (-1), the first retry has no delay, and later ones start at 500 ms
     * and double, for example 500, 1000, 2000 ms.
     */
    private RedeliveryPolicy getRedeliveryPolicy() {
        final RedeliveryPolicy redeliveryPolicy = new RedeliveryPolicy();
        redeliveryPolicy.setInitialRedeliveryDelay(0);
        redeliveryPolicy.setRedeliveryDelay(500);
        redeliveryPolicy.setMaximumRedeliveries(-1);
        redeliveryPolicy.setBackOffMultiplier(2);
        redeliveryPolicy.setUseExponentialBackOff(true);
        return redeliveryPolicy;
    }

    /**
     * Builds a pooled XA sender bound to one topic or queue; System.nanoTime keeps each Atomikos
     * resource name distinct. The pool holds 1 to 1000 connections, and init opens it so a
     * configuration error shows up here.
     */
    private ConcurrentJmsSenderTemplate createSenderTemplate(ActiveMQXAConnectionFactory xaFactory,
                                                             final String destinationName,
                                                             final boolean isTopic) throws JMSException {

        final ActiveMQDestination destination;

        if (isTopic) {
            destination = new ActiveMQTopic();
        } else {
            destination = new ActiveMQQueue();
        }

        destination.setPhysicalName(destinationName);
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setUniqueResourceName("DIS-Q-" + System.nanoTime());
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);
        factory.setMinPoolSize(1);
        factory.setMaxPoolSize(1000);
        ConcurrentJmsSenderTemplate session = new ConcurrentJmsSenderTemplate();
        session.setAtomikosConnectionFactoryBean(factory);
        session.setDestination(destination);
        // unconsumed messages expire after 15 minutes
        session.setTimeToLive(MQ_MESSAGE_TIME_TO_LIVE);
        session.setPriority(MQ_MESSAGE_NORMAL_PRIORITY);
        session.init();
        return session;
    }

    /**
     * Sends in its own JTA transaction, so the message reaches the topic only on commit; any
     * failure is logged, rolled back and rethrown as DisSendMessageException with the cause
     * attached.
     */
    @Override
    public void broadcastMessageToHosts(final AgentCommandMessageWrapper message) throws DisSendMessageException {

        try {
            this.utx.begin();
            broadcasterToHosts.sendTextMessage(message.getContentAsString());
            this.utx.commit();
            logger.debug("[SRV -> MQ]: Message Type [{}] sent to Hosts at [{}]...", message.getContent().getClass().getCanonicalName(), new Date());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                this.utx.rollback();
            } catch (SystemException e1) {
                logger.error(e1.getMessage(), e1);
            }
            throw new DisSendMessageException(String.format("Can not broadcast message to Hosts: %s", e.getMessage()), e);
        }
    }


    @Override
    public void sendNotificationToClients(String message) {
        try {
            this.broadcasterToClients.sendTextMessage(message);
            logger.debug("[SRV -> MQ]: Message '{}' was sent to Clients...", message);
        } catch (JMSException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void broadcastChangeNotificationToClients(Object message) {
        clientNotificationsAggregator.add(message);
    }

    @Override
    public void sendMessageToHost(AgentCommandMessageWrapper message, String host) throws JMSException {
        ConcurrentJmsSenderTemplate sender = senderToHost.get(host.toLowerCase());
        if (sender != null) {
            sender.sendTextMessage(message.getContentAsString());
        }
    }

    /**
     * Builds a new factory from url with the admin credentials instead of the shared one, and sets
     * no time-to-live, priority, pool size or borrow timeout, unlike createSenderTemplate.
     */
    private ConcurrentJmsSenderTemplate createSingleThreadedSenderTemplate(String url, String qName) throws JMSException {
        ActiveMQXAConnectionFactory xaFactory = new ActiveMQXAConnectionFactory();
        xaFactory.setUserName(encryptedProperties.getProperty("mq.user"));
        xaFactory.setPassword(encryptedProperties.getProperty("mq.password"));
        xaFactory.setBrokerURL(url);

        ActiveMQQueue queue = new ActiveMQQueue();
        queue.setPhysicalName(qName);
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setUniqueResourceName("SENDER-Q-" + System.nanoTime());
        ConcurrentJmsSenderTemplate session = new ConcurrentJmsSenderTemplate();
        session.setAtomikosConnectionFactoryBean(factory);
        session.setDestination(queue);
        session.init();
        return session;
    }

    @Override
    public void sendRepairMessageToHost(AgentCommandMessageWrapper message, String host) throws JMSException {
        ConcurrentJmsSenderTemplate sender = repairSenderToHost.get(host.toLowerCase());
        sender.sendTextMessage(message.getContentAsString());
    }

    @Override
    public void putCommandToQueue(AgentCommandMessageWrapper command) throws SystemException {
        try {
            this.utx.begin();
            commandQueue.sendTextMessage(command.getContentAsString());
            this.utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.utx.rollback();
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    @Override
    public void putHostToSilentVersionUpdateQueue(AgentCommandMessageWrapper command) throws JMSException {
        silentVersionOnHostUpdateQueue.sendTextMessage(command.getContentAsString());
    }

    @Override
    public void nonTxPutCommandToQueue(AgentCommandMessageWrapper command) throws JMSException {

        commandQueue.sendTextMessage(command.getContentAsString());

    }

    @Override
    public void initBrokerNetworkConnections() {
        final List<Host> hosts = Host.readAllWorkingHosts();

        hosts.parallelStream().forEach(host -> {
            try {
                createServerToAgentBrokerNetworkConnection(host.getName());

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    @Override
    public int checkCredentialsAndGetClientBrokerPort(String user, String password) {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(String.format("vm://%s?create=false", brokerService.getBrokerName()));
        factory.setUserName(user);
        factory.setPassword(password);
        Connection connection = null;
        try {
            connection = factory.createConnection();
            connection.start();
            connection.stop();
            return getBrokerWsPort();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 0;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public String getAdminUser() {
        return encryptedProperties.getProperty("mq.user");
    }

    @Override
    public String getAdminUserPassword() {
        return encryptedProperties.getProperty("mq.password");
    }

    @Override
    public String getEncryptedAdminUserPassword() {
        return encryptedProperties.getEncryptedProperty("mq.password");
    }

    @Override
    public LdapProvider getLdapUserProvider() {
        File serverConfigFile = new File(System.getProperty(AUTH_LOGIN_CONFIG_KEY));
        LdapProvider ldapProvider = new LdapProvider();
        if (serverConfigFile.exists()) {
            try {
                Wini file = new Wini(serverConfigFile);
                Profile.Section g = file.get("?");
                if (g == null) {
                    return null;
                }
                boolean usessl = new String(Files.readAllBytes(serverConfigFile.toPath())).toLowerCase().contains("usessl=true");
                String userProvider = g.get("userProvider");
                if (userProvider == null) {
                    return null;
                }
                ldapProvider.setUserProvider(userProvider);
                ldapProvider.setUseSSL(usessl);
                return ldapProvider;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return ldapProvider;
            }
        }
        return null;
    }

    @Override
    public void setLdapUserProvider(String ldap, String cn, String dc, Boolean useSSL) {
        try (FileWriter fw = new FileWriter(new File(System.getProperty(AUTH_LOGIN_CONFIG_KEY)), false)) {
            if (ldap != null && dc != null && !ldap.isEmpty() && !dc.isEmpty()) {
                fw.write("LDAPLogin {" + System.lineSeparator());
                fw.write("org.apache.activemq.jaas.PropertiesLoginModule sufficient" + System.lineSeparator());
                fw.write("\tdebug=true" + System.lineSeparator());
                fw.write("\torg.apache.activemq.jaas.properties.user=\"users.properties\"" + System.lineSeparator());
                fw.write("\torg.apache.activemq.jaas.properties.group=\"groups.properties\";" + System.lineSeparator());
                fw.write("com.sun.security.auth.module.LdapLoginModule sufficient" + System.lineSeparator());
                // Each dot-separated label becomes "DC=label," and the trailing comma is cut when
                // the line is written.
                String[] parts = dc.split("\\.");
                StringBuilder dcs = new StringBuilder();
                for (String domain : parts) {
                    dcs.append(String.format("DC=%s", domain)).append(",");
                }
                String domainParts = dcs.toString();
                // The scheme is stripped from ldap so that useSSL alone picks ldap or ldaps.
                ldap = ldap.replace("ldap://", "").replace("ldaps://", "");
                fw.write(String.format("userProvider=\"ldap%s://%s/CN=%s,%s\"", useSSL ? "s" : "", ldap, cn, domainParts.substring(0, domainParts.length() - 1)));
                fw.write(System.lineSeparator());
                fw.write("authIdentity=\"{USERNAME}\"");
                fw.write(System.lineSeparator());
                fw.write("userFilter=\"(&(|(samAccountName={USERNAME})(userPrincipalName={USERNAME})(cn={USERNAME}))(objectClass=user))\"" + System.lineSeparator());
                if (useSSL) {
                    fw.write("useSSL=true" + System.lineSeparator());
                    // Names the SSL socket factory class the LDAP module loads, and turns off
                    // endpoint identification for LDAPS.
                    fw.write("java.naming.ldap.factory.socket=com.cyvivio.server.utils.DisLdapSSLSocketFactory" + System.lineSeparator());
                    fw.write("com.sun.jndi.ldap.object.disableEndpointIdentification=true" + System.lineSeparator());
                } else {
                    fw.write("useSSL=false" + System.lineSeparator());
                }
                fw.write("debug=true;" + System.lineSeparator());
                fw.write("};" + System.lineSeparator());

            } else {
                final String content = "LDAPLogin {\n" +
                        "org.apache.activemq.jaas.PropertiesLoginModule sufficient\n" +
                        "\tdebug=true\n" +
                        "\torg.apache.activemq.jaas.properties.user=\"users.properties\"\n" +
                        "\torg.apache.activemq.jaas.properties.group=\"groups.properties\";\n" +
                        "};\n";
                fw.write(content);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void refreshNetworkConnectionToHost(final List<Host> hosts) {


        CompletableFuture.runAsync(new LoggedRunnable(() -> {
            for (Host host : hosts) {

                NetworkConnector nc = brokerService.getNetworkConnectorByName(DIS_AGENT_KEY + host.getName().toUpperCase());
                if (nc == null) {
                    logger.debug("host connection is null:" + host.getName());
                    continue;
                }
                // stop the connector first before starting it again
                try {
                    nc.stop();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                try {
                    nc.start();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }


        }));
    }

    private int getBrokerWsPort() {
        final Map<String, String> connectors = brokerService.getTransportConnectorURIsAsMap();
        String wsConnector = connectors.get("wss");
        return Integer.parseInt(wsConnector.substring(wsConnector.indexOf("://") + "://".length(), wsConnector.indexOf('?')).split(":")[1]);
    }


    @Override
    public void close() {

        clientNotificationsAggregator.close();
        if (jmsAdvisoryXaConnectionsPool != null) {
            jmsAdvisoryXaConnectionsPool.stop();
        }
        if (jmsRepairConnectionsPool != null) {
            jmsRepairConnectionsPool.stop();
        }
        if (jmsXaConnectionsPool != null) {
            jmsXaConnectionsPool.stop();
        }
        if (jmsCommandXaConnectionsPool != null) {
            jmsCommandXaConnectionsPool.stop();
        }
        if (broadcasterToHosts != null) {
            broadcasterToHosts.close();
        }
        if (broadcasterToClients != null) {
            broadcasterToClients.close();
        }
        try {
            brokerService.stop();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Overwrites users.properties in the working directory with one user=password line holding the
     * admin credentials; a write error is only logged.
     */
    private void createTemporaryUserPropertiesFile() {
        try (FileWriter fw = new FileWriter(
                new File(System.getProperty(USER_DIR_KEY), "users.properties"), false)) {
            fw.write(String.format("%s=%s", encryptedProperties.getProperty("mq.user"), encryptedProperties.getProperty("mq.password")));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void deleteTemporaryUserPropertiesFile() {
        File temporaryUserPropertiesFile = new File(System.getProperty(USER_DIR_KEY), "users.properties");
        if (temporaryUserPropertiesFile.exists()) {
            try {
                Files.delete(temporaryUserPropertiesFile.toPath());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // When the delete fails, deleteOnExit leaves removal to JVM shutdown.
                temporaryUserPropertiesFile.deleteOnExit();
            }
        }
    }

    @Override
    public ServerCommandsMQListener getServerCommandsMQListener() {
        return serverCommandsMQListener;
    }

}
