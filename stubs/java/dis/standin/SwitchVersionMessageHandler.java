package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.SwitchVersionMessage;

import java.util.Date;

/**
 * SwitchVersionMessage: deactivates the host's active version (from*) to INSTALLED and activates the target version;
 * refused if the target is not installed or fail.SwitchVersionMessage is set.
 */
public final class SwitchVersionMessageHandler implements AgentHandler<SwitchVersionMessage> {
    @Override
    public void handle(SwitchVersionMessage request, Agent agent) throws Exception {
        VersionInfoBase to = request.getToVersion();
        String key = VersionsOnHost.key(to.getVersion(), to.getHotfix(), to.getRevision());
        String from = VersionsOnHost.key(request.getFromVersion(), request.getFromHotfix(), request.getFromRevision());
        String error = agent.host().machine().containsKey(key) ? VersionsOnHost.failure(agent, request) : "Version is not installed";
        if (error == null) {
            if (agent.host().machine().containsKey(from)) {
                VersionsOnHost.set(agent, from, "INSTALLED");
            }
            VersionsOnHost.set(agent, key, "ACTIVE");
        }
        VersionsOnHost.progress(agent, request, to.getVersion(), to.getHotfix(), to.getRevision(), "Switch", 100,
                error == null ? LogLevel.INFO : LogLevel.ERROR, error == null ? "Switched from " + from : "Switch failed: " + error);
        request.setHost(agent.host().name());
        request.setSwitched(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
