package dis.standin;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.CopyConfigurationMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The agent copies the configuration of one version to another on the host, the files that the request's copy
 * rules (the site's) select (see {@link CyvivioFolder#copyConfiguration}); it fails when either version is not on
 * the host.
 */
public final class CopyConfigurationMessageHandler implements AgentHandler<CopyConfigurationMessage> {
    @Override
    public void handle(CopyConfigurationMessage request, Agent agent) throws Exception {
        Path from = folder(agent, request.getFromVersion());
        Path to = folder(agent, request.getToVersion());
        boolean copied = Files.isDirectory(from) && Files.isDirectory(to);
        if (copied) {
            CyvivioFolder.copyConfiguration(from, to, request.getCopyConfigRules());
        }
        request.setHostName(agent.host().name());
        request.setCopiedConfiguration(copied);
        request.setAgentDate(new Date());
        agent.reply(request);
    }

    private static Path folder(Agent agent, VersionInfoBase v) {
        return CyvivioFolder.of(agent, v.getVersion(), v.getHotfix(), v.getRevision());
    }
}
