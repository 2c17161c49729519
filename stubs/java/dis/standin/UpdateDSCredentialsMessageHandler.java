package dis.standin;

import com.cyvivio.protocol.UpdateDSCredentialsMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The agent sets the logon of the Cyvivio service of the version (serviceUser.&lt;folder&gt; in machine.properties)
 * when the domain accepts the user and password; a version not on the host or a refused logon fails.
 */
public final class UpdateDSCredentialsMessageHandler implements AgentHandler<UpdateDSCredentialsMessage> {
    @Override
    public void handle(UpdateDSCredentialsMessage request, Agent agent) throws Exception {
        Path folder = CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision());
        boolean updated = Files.isDirectory(folder) && request.getDSUser() != null
                && WindowsHost.logon(request.getDSUser(), String.valueOf(request.getDSUserPassword()));
        if (updated) {
            agent.host().update(m -> m.setProperty("serviceUser." + folder.getFileName(), request.getDSUser()));
        }
        request.setHost(agent.host().name());
        request.setUpdated(updated);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
