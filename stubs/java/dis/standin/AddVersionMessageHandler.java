package dis.standin;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.utilities.Version;

import java.io.File;
import java.util.Date;

/**
 * Stand-in for the agent's setup of a version (AddVersionMessage): the setup file of the version must be in the
 * repository the message names; the version is then recorded as installed in the host's machine.properties
 * (version.&lt;version&gt;=INSTALLED) and the message goes back with the result.
 */
final class AddVersionMessageHandler implements AgentHandler<AddVersionMessage> {
    @Override
    public void handle(AddVersionMessage request, Agent agent) throws Exception {
        VersionInfoBase v = request.getVersion();
        String printable = Version.getPrintable(v.getVersion(), v.getHotfix(), v.getRevision());
        File setup = new File(VersionInfoBase.getSetupFileName(request.getRepository(), v.getVersion(), v.getHotfix(), v.getRevision(),
                false, request.getPrefixes()));
        boolean found = setup.isFile();
        if (found) {
            agent.host().update(m -> m.setProperty("version." + printable, "INSTALLED"));
        }
        request.setHost(agent.host().name());
        request.setAgentDate(new Date());
        request.setInstalled(found);
        request.setInstallationMessage(found ? "installed from " + setup : "setup file " + setup + " not found");
        agent.reply(request);
    }
}
