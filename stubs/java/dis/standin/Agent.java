package dis.standin;

import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CyvivioServiceStatusMessage;
import com.cyvivio.protocol.HostDetailsMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.EncryptedProperties;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.logging.log4j.ThreadContext;

/**
 * Stand-in for the DIS agent, the Windows service CyvivioInstallerService on one host, started by the
 * wmiwrapper stand-in on InstallAgent as its own process: {@code java dis.standin.Agent <HOST> <pid>} (it ends
 * when process pid ends: the one that runs the server, as dis-server.sh; so it outlives a server restart).
 * While machine.properties says service.CyvivioInstallerService=RUNNING it runs an ActiveMQ 5 broker named
 * DIS-Agent-&lt;revision&gt;-&lt;HOST&gt;[--&lt;active version&gt;] on HOST:8406 that admits the broker user and password InstallAgent
 * passed (the server's bridge and its network-bridge advisory rely on both), with the revision of this
 * build (or machine.properties agentRevision); on STOPPED it stops the broker. It consumes the host's queues
 * Consumer.&lt;host&gt;.VirtualTopic.hosts and its -repair twin, and answers on to.server (to.server.repair)
 * of the server broker (primary, else secondary server, :8405) with the project's protocol classes through
 * AgentCommandMessageWrapper. Unasked, it reports the host (HostDetailsMessage) and the Cyvivio service state
 * (CyvivioServiceStatusMessage) when its broker starts and whenever they change in machine.properties.
 *
 * <p>HOW TO ADD A HANDLER (one small class per message type the server sends to hosts): write
 * {@code stubs/java/dis/standin/<MessageClass>Handler.java}, e.g. {@code XxxMessageHandler} for
 * {@code XxxMessage}, a public class with a public no-argument constructor implementing
 * {@code AgentHandler<XxxMessage>}: its {@code handle(request, agent)} computes the answer from the request (its
 * site, version, hosts) and the host's state ({@code agent.host().machine()}, e.g. a test's
 * {@code fail.XxxMessage=<error>}; change it with {@code agent.host().update(...)}) and sends it with
 * {@code agent.reply(answer)}. The agent finds it by that name, so no other file changes (a line
 * {@code HANDLERS.put(XxxMessage.class, new XxxHandler())} in the static block below works too). A message with
 * no handler is logged in hosts/&lt;HOST&gt;/agent/agent.log and dropped.
 */
public final class Agent {
    public static final int PORT = 8406;
    static final Map<Class<? extends Message>, AgentHandler<? extends Message>> HANDLERS = new ConcurrentHashMap<>();

    static {
        // HANDLERS.put(XxxMessage.class, new XxxHandler());
    }

    private final WindowsHost host;
    private final String user;
    private final String password;
    private final String serverUrl;
    private final String queue;
    private BrokerService broker;
    private Connection local;
    private Connection server;
    private Session serverSession;
    private MessageProducer toServer;
    private MessageProducer toServerRepair;
    private List<String> reported = List.of();

    private Agent(WindowsHost host, Properties config) {
        this.host = host;
        this.user = config.getProperty("mq.user");
        this.password = config.getProperty("mq.password");
        this.serverUrl = String.format("failover:(tcp://%s:8405,tcp://%s:8405)?randomize=false&initialReconnectDelay=200"
                + "&maxReconnectDelay=2000", config.getProperty("primary.server"), config.getProperty("secondary.server"));
        this.queue = String.format("Consumer.%s.VirtualTopic.hosts", host.name().replace('.', '-').toLowerCase(Locale.ROOT));
    }

    public static void main(String[] args) throws Exception {
        WindowsHost host = WindowsHost.of(args[0]);
        ThreadContext.put("ServerLogFile.host", "/dev/null"); // the server's log4j2.xml: the console is agent.log
        EncryptedProperties config = new EncryptedProperties();
        config.addEncryptedPropertyName("mq.password");
        config.load(host.agentDir().resolve("config.conf").toFile());
        Properties values = new Properties();
        for (String key : new String[]{"mq.user", "mq.password", "primary.server", "secondary.server"}) {
            values.setProperty(key, config.getProperty(key));
        }
        ProcessHandle lifetime = ProcessHandle.of(Long.parseLong(args[1])).orElse(null);
        new Agent(host, values).run(lifetime);
    }

    /** The host this agent runs on, with its state. */
    public WindowsHost host() {
        return host;
    }

    /** Sends an answer to the server (queue to.server). */
    public synchronized void reply(Message answer) throws Exception {
        send(toServer, answer);
    }

    /** Sends an answer to the server's repair queue (to.server.repair). */
    public synchronized void replyRepair(Message answer) throws Exception {
        send(toServerRepair, answer);
    }

    private void send(MessageProducer producer, Message answer) throws Exception {
        producer.send(serverSession.createTextMessage(new AgentCommandMessageWrapper(answer).getContentAsString()));
        log("sent " + answer.getClass().getSimpleName());
    }

    private void run(ProcessHandle lifetime) throws Exception {
        while (lifetime != null && lifetime.isAlive()) {
            Properties m = host.machine();
            boolean running = "RUNNING".equals(m.getProperty("service." + WindowsHost.AGENT_SERVICE));
            String name = String.format("DIS-Agent-%s-%s", m.getProperty("agentRevision", buildRevision()), host.name());
            if (broker != null && (!running || !broker.getBrokerName().replaceFirst("--.*", "").equals(name))) {
                stopBroker();
            }
            if (running && broker == null) {
                startBroker(name + activeVersion(m));
            }
            if (broker != null) {
                report(m);
            }
            Thread.sleep(300);
        }
        stopBroker();
        log("ends with the machine");
        System.exit(0);
    }

    private void startBroker(String name) throws Exception {
        if (server == null) {
            ActiveMQConnectionFactory f = new ActiveMQConnectionFactory(user, password, serverUrl);
            server = f.createConnection();
            server.start();
            serverSession = server.createSession(false, Session.AUTO_ACKNOWLEDGE);
            toServer = serverSession.createProducer(serverSession.createQueue("to.server"));
            toServerRepair = serverSession.createProducer(serverSession.createQueue("to.server.repair"));
        }
        BrokerService b = new BrokerService();
        b.setBrokerName(name);
        b.setPersistent(false);
        b.setUseJmx(false);
        b.setUseShutdownHook(false);
        b.setDataDirectoryFile(host.agentDir().resolve("data").toFile());
        b.getSystemUsage().getTempUsage().setLimit(64L << 20);
        b.setPlugins(new BrokerPlugin[]{new SimpleAuthenticationPlugin(List.of(new AuthenticationUser(user, password, "admins")))});
        b.addConnector("tcp://" + host.name() + ":" + PORT);
        b.start();
        b.waitUntilStarted();
        broker = b;
        local = new ActiveMQConnectionFactory(user, password, "vm://" + name + "?create=false").createConnection();
        Session session = local.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createQueue(queue)).setMessageListener(this::dispatch);
        session.createConsumer(session.createQueue(queue.replace(".VirtualTopic", "-repair.VirtualTopic")))
                .setMessageListener(this::dispatch);
        local.start();
        reported = List.of();
        log("service started as " + name);
    }

    private void stopBroker() throws Exception {
        if (broker != null) {
            local.close();
            broker.stop();
            broker.waitUntilStopped();
            broker = null;
            log("service stopped");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dispatch(javax.jms.Message jms) {
        try {
            Message request = AgentCommandMessageWrapper.fromString(((TextMessage) jms).getText()).getContent();
            AgentHandler handler = HANDLERS.computeIfAbsent(request.getClass(), Agent::handlerByName);
            log("received " + request.getClass().getSimpleName() + (handler == null ? " (no handler, dropped)" : ""));
            if (handler != null) {
                handler.handle(request, this);
            }
        } catch (Exception e) {
            log("message failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    private static AgentHandler<? extends Message> handlerByName(Class<? extends Message> type) {
        try {
            return (AgentHandler<?>) Class.forName(Agent.class.getPackageName() + "." + type.getSimpleName() + "Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Sends the host's details and Cyvivio service state when they differ from what was last sent. */
    private void report(Properties m) throws Exception {
        String service = m.getProperty("service.CyvivioService", "STOPPED");
        List<String> now = List.of(m.getProperty("os", ""), m.getProperty("diskSize", "0"), m.getProperty("freeSpace", "0"), service);
        if (now.equals(reported)) {
            return;
        }
        HostDetailsMessage details = new HostDetailsMessage();
        details.setHost(host.name());
        details.setOs(now.get(0));
        details.setOsStatus(now.get(0).isEmpty() ? "ERROR" : "OK");
        details.setDiskSize(Long.parseLong(now.get(1)));
        details.setFreeSpace(Long.parseLong(now.get(2)));
        details.setDiskStatus("OK");
        details.setAgentDate(new Date());
        reply(details);
        if (reported.isEmpty() || !Objects.equals(reported.get(3), service)) {
            CyvivioServiceStatusMessage status = new CyvivioServiceStatusMessage();
            status.setHost(host.name());
            status.setRunning("RUNNING".equals(service));
            status.setAgentDate(new Date());
            reply(status);
        }
        reported = now;
    }

    /** "--" and the version active on the host as the server prints it (the agent names its broker so), or "". */
    private static String activeVersion(Properties m) {
        for (String key : m.stringPropertyNames()) {
            if (key.startsWith("version.") && ("ACTIVE".equals(m.getProperty(key)) || "RUNNING".equals(m.getProperty(key)))) {
                String[] v = key.substring("version.".length()).split("/", -1);
                return "--" + com.cyvivio.utilities.Version.getPrintableWithMF(v[0], v[1], v[2], null);
            }
        }
        return "";
    }

    /** The revision of this build (the agent setup comes with the server it belongs to). */
    static String buildRevision() {
        try (JarFile jar = new JarFile(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            return jar.getManifest().getMainAttributes().getValue("SVN-Revision");
        } catch (Exception e) {
            return "999999";
        }
    }

    static void log(String text) {
        System.out.println(LocalDateTime.now() + " " + text);
    }

}
