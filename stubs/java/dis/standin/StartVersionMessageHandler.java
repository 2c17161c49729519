package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.StartVersionMessage;

import java.util.Date;

/**
 * StartVersionMessage: starts the host's active version (RUNNING, and the Cyvivio service with it); refused if the
 * version is not the active one or fail.StartVersionMessage is set.
 */
public final class StartVersionMessageHandler implements AgentHandler<StartVersionMessage> {
    @Override
    public void handle(StartVersionMessage request, Agent agent) throws Exception {
        String key = VersionsOnHost.key(request.getVersion(), request.getHotfix(), request.getRevision());
        String state = agent.host().machine().getProperty(key, "");
        String error = state.equals("ACTIVE") || state.equals("RUNNING") ? VersionsOnHost.failure(agent, request) : "Version is not active";
        if (error == null) {
            VersionsOnHost.set(agent, key, "RUNNING");
        }
        VersionsOnHost.progress(agent, request, request.getVersion(), request.getHotfix(), request.getRevision(), "Start", 100,
                error == null ? LogLevel.INFO : LogLevel.ERROR, error == null ? "Version started" : "Start failed: " + error);
        request.setHost(agent.host().name());
        request.setStarted(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
