package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.AgentUserLogMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.OnHostVersionOperationHeartbeatMessage;
import com.cyvivio.protocol.OperationProgressMessage;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the agent's version store on one host, shared by the version handlers (ScanInstalledVersionsOnHost,
 * AddVersion, AbortInstallationVersion, ActivateVersion, SwitchVersion, Start/StopVersion, DeleteVersion, and the
 * delay-group and copy messages). The versions installed on the host are the keys version.&lt;version&gt;/&lt;hotfix&gt;/&lt;revision&gt;
 * of machine.properties, valued INSTALLED, ACTIVE or RUNNING; a running version also sets service.CyvivioService=RUNNING.
 * The installations that run now, the delay groups the server released and the copy permits it gave are
 * kept in memory (an agent is one process per host). An operation sends its heartbeat while it waits ({@link #beat}).
 */
final class VersionsOnHost {
    static final Map<String, Thread> INSTALLS = new ConcurrentHashMap<>();
    static final Set<Long> RELEASED_GROUPS = ConcurrentHashMap.newKeySet();
    static final Semaphore COPY_PERMITS = new Semaphore(0);
    static final long HEARTBEAT_MILLIS = 5_000;

    private VersionsOnHost() {
    }

    static String key(String version, String hotfix, String revision) {
        return "version." + version + "/" + (hotfix == null ? "" : hotfix) + "/" + revision;
    }

    /** The error a test asked this host to fail the message with (fail.&lt;MessageType&gt;), or null. */
    static String failure(Agent agent, Message request) {
        return agent.host().machine().getProperty("fail." + request.getClass().getSimpleName());
    }

    /** Sets (or with null removes) the state of a version on the host. */
    static void set(Agent agent, String key, String state) {
        agent.host().update(m -> {
            if (state == null) {
                m.remove(key);
            } else {
                m.setProperty(key, state);
            }
            boolean running = m.stringPropertyNames().stream().anyMatch(k -> k.startsWith("version.") && "RUNNING".equals(m.getProperty(k)));
            m.setProperty("service.CyvivioService", running ? "RUNNING" : "STOPPED");
        });
    }

    /** Streams the stage of an operation as the agent does: its progress, a heartbeat and a user-log line. */
    static void progress(Agent agent, Message request, String version, String hotfix, String revision, String stage, int percent,
                         LogLevel level, String text) throws Exception {
        String site = request.getCyvivioSite();
        String host = agent.host().name();
        OperationProgressMessage p = new OperationProgressMessage(site, host, version, hotfix, revision, stage, percent);
        OnHostVersionOperationHeartbeatMessage h = heartbeat(agent, request, version, hotfix, revision);
        AgentUserLogMessage l = new AgentUserLogMessage(level, new Date(), "[Agent] - " + text, site, host, version, hotfix, revision, percent);
        for (Message m : new Message[]{p, h, l}) {
            m.setOperationId(request.getOperationId());
            m.setUserId(request.getUserId());
            agent.reply(m);
        }
    }

    /**
     * While an operation waits or runs, the agent sends its heartbeat every HEARTBEAT_MILLIS, well within the
     * server's stuck-operation watchdog (90 s by default): called in the operation's wait loop with the time of the
     * last heartbeat, it sends one when that is HEARTBEAT_MILLIS old and gives the time of the last one sent.
     */
    static long beat(Agent agent, Message request, String version, String hotfix, String revision, long last) throws Exception {
        if (System.currentTimeMillis() - last < HEARTBEAT_MILLIS) {
            return last;
        }
        OnHostVersionOperationHeartbeatMessage h = heartbeat(agent, request, version, hotfix, revision);
        h.setOperationId(request.getOperationId());
        h.setUserId(request.getUserId());
        agent.reply(h);
        return System.currentTimeMillis();
    }

    private static OnHostVersionOperationHeartbeatMessage heartbeat(Agent agent, Message request, String version, String hotfix, String revision) {
        OnHostVersionOperationHeartbeatMessage h = new OnHostVersionOperationHeartbeatMessage(request.getCyvivioSite(), agent.host().name(),
                version, hotfix, revision);
        h.setAgentDate(new Date());
        return h;
    }
}
