package dis.standin;

import com.cyvivio.protocol.RefreshSiteLicensesMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

/**
 * The agent reads the licence keys of the version from the host (license.properties of its folder) and the
 * host's hardware key. It cannot judge a key, so it never reports one as valid; a version that is not on the
 * host gives a failed refresh.
 */
public final class RefreshSiteLicensesMessageHandler implements AgentHandler<RefreshSiteLicensesMessage> {
    @Override
    public void handle(RefreshSiteLicensesMessage request, Agent agent) throws Exception {
        Path folder = CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision());
        Properties keys = CyvivioFolder.licenses(folder);
        request.setHost(agent.host().name());
        request.setHwKey(CyvivioFolder.hardwareKey(agent));
        request.setServerLicenseKey(keys.getProperty("server", ""));
        request.setOneCutLicenseKey(keys.getProperty("oneCut", ""));
        request.setWebServiceLicenseKey(keys.getProperty("webService", ""));
        request.setDispatchLicenseKey(keys.getProperty("dispatch", ""));
        request.setClientLicenseKey(keys.getProperty("client", ""));
        request.setLicenseValid(false);
        request.setResultOperation(Files.isDirectory(folder));
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
