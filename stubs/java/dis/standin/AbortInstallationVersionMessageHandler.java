package dis.standin;

import com.cyvivio.protocol.AbortInstallationVersionMessage;

import java.util.Date;

/**
 * AbortInstallationVersionMessage: stops the installation of that version if one runs on the host (it answers its
 * AddVersionMessage as not installed, "Installation aborted") and answers aborted, unless
 * fail.AbortInstallationVersionMessage is set.
 */
public final class AbortInstallationVersionMessageHandler implements AgentHandler<AbortInstallationVersionMessage> {
    @Override
    public void handle(AbortInstallationVersionMessage request, Agent agent) throws Exception {
        String error = VersionsOnHost.failure(agent, request);
        Thread install = VersionsOnHost.INSTALLS.get(VersionsOnHost.key(request.getVersion(), request.getHotfix(), request.getRevision()));
        if (error == null && install != null) {
            install.interrupt();
            install.join();
        }
        request.setHost(agent.host().name());
        request.setAborted(error == null);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
