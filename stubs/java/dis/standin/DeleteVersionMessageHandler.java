package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.DeleteVersionMessage;

import java.util.Date;

/**
 * DeleteVersionMessage: removes the version from the host, its folder with it (a version not there is already gone),
 * unless fail.DeleteVersionMessage is set.
 */
public final class DeleteVersionMessageHandler implements AgentHandler<DeleteVersionMessage> {
    @Override
    public void handle(DeleteVersionMessage request, Agent agent) throws Exception {
        String error = VersionsOnHost.failure(agent, request);
        if (error == null) {
            VersionsOnHost.set(agent, VersionsOnHost.key(request.getVersion(), request.getHotfix(), request.getRevision()), null);
            CyvivioFolder.delete(CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision()));
        }
        VersionsOnHost.progress(agent, request, request.getVersion(), request.getHotfix(), request.getRevision(), "Delete", 100,
                error == null ? LogLevel.INFO : LogLevel.ERROR, error == null ? "Version deleted" : "Delete failed: " + error);
        request.setHost(agent.host().name());
        request.setDeleted(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
