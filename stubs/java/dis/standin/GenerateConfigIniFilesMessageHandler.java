package dis.standin;

import com.cyvivio.protocol.GenerateConfigIniFilesMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The agent writes the version's config.ini from the site's name servers, and keeps a copy of it in backup/; a
 * version that is not on the host gives no answer.
 */
public final class GenerateConfigIniFilesMessageHandler implements AgentHandler<GenerateConfigIniFilesMessage> {
    @Override
    public void handle(GenerateConfigIniFilesMessage request, Agent agent) throws Exception {
        Path folder = CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision());
        if (!Files.isDirectory(folder)) {
            Agent.log("config.ini not generated: no version " + folder.getFileName());
            return;
        }
        String ini = String.format("[Cyvivio]%nSite=%s%nHost=%s%nNameServers=%s%n", request.getCyvivioSite(), agent.host().name(),
                String.join(",", request.getNameservers()));
        CyvivioFolder.write(folder.resolve("config.ini"), ini);
        CyvivioFolder.write(folder.resolve("backup").resolve("config.ini"), ini);
        request.setHost(agent.host().name());
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
