package dis.standin;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.CopyConfigurationMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * The agent copies the configuration files (config.ini, CyvivioService.xml) of one version to another on the
 * host; it fails when either version is not on the host.
 */
public final class CopyConfigurationMessageHandler implements AgentHandler<CopyConfigurationMessage> {
    @Override
    public void handle(CopyConfigurationMessage request, Agent agent) throws Exception {
        Path from = folder(agent, request.getFromVersion());
        Path to = folder(agent, request.getToVersion());
        boolean copied = Files.isDirectory(from) && Files.isDirectory(to);
        for (String file : new String[]{"config.ini", "CyvivioService.xml"}) {
            if (copied && Files.exists(from.resolve(file))) {
                Files.copy(from.resolve(file), to.resolve(file), StandardCopyOption.REPLACE_EXISTING);
            }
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
