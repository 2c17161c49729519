package dis.standin;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;

import java.util.Date;
import java.util.Properties;

/**
 * ScanInstalledVersionsOnHostMessage: answers with the versions installed on the host (ACTIVE for the active or
 * running one, else INSTALLED); fail.ScanInstalledVersionsOnHostMessage adds a scan error instead.
 */
public final class ScanInstalledVersionsOnHostMessageHandler implements AgentHandler<ScanInstalledVersionsOnHostMessage> {
    @Override
    public void handle(ScanInstalledVersionsOnHostMessage request, Agent agent) throws Exception {
        Properties m = agent.host().machine();
        String error = VersionsOnHost.failure(agent, request);
        if (error != null) {
            request.getVersionInfoErr().add(error);
        } else {
            for (String key : m.stringPropertyNames()) {
                if (key.startsWith("version.")) {
                    String[] vhr = key.substring("version.".length()).split("/", -1);
                    VersionInfoBase v = new VersionInfoBase(vhr[0], vhr[1], vhr[2]);
                    v.setStatus("INSTALLED".equals(m.getProperty(key)) ? VersionStatus.INSTALLED : VersionStatus.ACTIVE);
                    request.getCyvivioVersions().add(v);
                }
            }
        }
        request.setHost(agent.host().name());
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
