package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.ActivateVersionMessage;

import java.util.Date;

/**
 * ActivateVersionMessage: makes the installed version the host's active one (any other active version becomes
 * INSTALLED); refused if the version is not installed or fail.ActivateVersionMessage is set.
 */
public final class ActivateVersionMessageHandler implements AgentHandler<ActivateVersionMessage> {
    @Override
    public void handle(ActivateVersionMessage request, Agent agent) throws Exception {
        String key = VersionsOnHost.key(request.getVersion(), request.getHotfix(), request.getRevision());
        String error = agent.host().machine().containsKey(key) ? VersionsOnHost.failure(agent, request) : "Version is not installed";
        if (error == null) {
            for (String other : agent.host().machine().stringPropertyNames()) {
                if (other.startsWith("version.") && !other.equals(key)) {
                    VersionsOnHost.set(agent, other, "INSTALLED");
                }
            }
            VersionsOnHost.set(agent, key, "ACTIVE");
        }
        VersionsOnHost.progress(agent, request, request.getVersion(), request.getHotfix(), request.getRevision(), "Activation", 100,
                error == null ? LogLevel.INFO : LogLevel.ERROR, error == null ? "Version activated" : "Activation failed: " + error);
        request.setHost(agent.host().name());
        request.setActivated(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
