package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.StopVersionMessage;

import java.util.Date;

/** StopVersionMessage: stops the running version (ACTIVE again, the Cyvivio service stopped), unless fail.StopVersionMessage is set. */
public final class StopVersionMessageHandler implements AgentHandler<StopVersionMessage> {
    @Override
    public void handle(StopVersionMessage request, Agent agent) throws Exception {
        String key = VersionsOnHost.key(request.getVersion(), request.getHotfix(), request.getRevision());
        String error = VersionsOnHost.failure(agent, request);
        if (error == null && agent.host().machine().containsKey(key)) {
            VersionsOnHost.set(agent, key, "ACTIVE");
        }
        VersionsOnHost.progress(agent, request, request.getVersion(), request.getHotfix(), request.getRevision(), "Stop", 100,
                error == null ? LogLevel.INFO : LogLevel.ERROR, error == null ? "Version stopped" : "Stop failed: " + error);
        request.setHost(agent.host().name());
        request.setStopped(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
