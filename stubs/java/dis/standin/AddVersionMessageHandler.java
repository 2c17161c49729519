package dis.standin;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.CopyEndMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * AddVersionMessage: installs the version from the setup repository, in the background as the agent does. The
 * install waits out its delay group (delayStartInstallationMillis, or less when the server sends EndDelayGroupWait
 * for its group), then waits for the server's CopyContinueMessage, copies the setup named by the request
 * (repository, version, prefixes) into hosts/&lt;HOST&gt;/setups/, reports CopyEndMessage and installs; it streams
 * its stages (OperationProgressMessage, heartbeat, AgentUserLogMessage) and answers with the request, installed or
 * not with the reason (a missing setup, an abort, fail.AddVersionMessage).
 */
public final class AddVersionMessageHandler implements AgentHandler<AddVersionMessage> {
    @Override
    public void handle(AddVersionMessage request, Agent agent) {
        VersionInfoBase v = request.getVersion();
        String key = VersionsOnHost.key(v.getVersion(), v.getHotfix(), v.getRevision());
        VersionsOnHost.COPY_PERMITS.drainPermits();
        VersionsOnHost.RELEASED_GROUPS.clear();
        Thread install = new Thread(() -> install(request, agent, key), "install " + key);
        VersionsOnHost.INSTALLS.put(key, install);
        install.start();
    }

    private static void install(AddVersionMessage request, Agent agent, String key) {
        VersionInfoBase v = request.getVersion();
        String version = v.getVersion();
        String hotfix = v.getHotfix();
        String revision = v.getRevision();
        String error = null;
        File setup = new File(VersionInfoBase.getSetupFileName(request.getRepository(), version, hotfix, revision, false, request.getPrefixes()));
        try {
            VersionsOnHost.progress(agent, request, version, hotfix, revision, "Waiting", 5, LogLevel.INFO,
                    "Setup waits for its delay group " + request.getDelayGroupId());
            long end = System.currentTimeMillis() + request.getDelayStartInstallationMillis();
            while (System.currentTimeMillis() < end && !VersionsOnHost.RELEASED_GROUPS.contains(request.getDelayGroupId())) {
                Thread.sleep(100);
            }
            if (request.getDelayGroupId() != 0) { // a retry or repair (no delay group) copies without the server's turn
                VersionsOnHost.COPY_PERMITS.acquire();
            }
            VersionsOnHost.progress(agent, request, version, hotfix, revision, "Copying", 30, LogLevel.INFO, "Copying setup " + setup.getName());
            try {
                if (setup.isFile()) {
                    Path setups = Files.createDirectories(agent.host().dir.resolve("setups"));
                    Files.copy(setup.toPath(), setups.resolve(setup.getName()), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    error = "Setup file [" + setup + "] not found";
                }
            } finally {
                CopyEndMessage copied = new CopyEndMessage();
                copied.setSite(request.getCyvivioSite());
                copied.setHost(agent.host().name());
                copied.setAgentDate(new Date());
                copied.setOperationId(request.getOperationId());
                agent.reply(copied);
            }
            error = error != null ? error : VersionsOnHost.failure(agent, request);
            if (error == null) {
                VersionsOnHost.progress(agent, request, version, hotfix, revision, "Installing", 60, LogLevel.INFO, "Running setup " + setup.getName());
                VersionsOnHost.set(agent, key, "INSTALLED");
            }
        } catch (InterruptedException e) {
            error = "Installation aborted";
        } catch (Exception e) {
            error = e.toString();
        } finally {
            VersionsOnHost.INSTALLS.remove(key);
        }
        try {
            request.setHost(agent.host().name());
            request.setInstalled(error == null);
            request.setInstallationMessage(error == null ? "installed from " + setup.getName() : error);
            request.setAgentDate(new Date());
            agent.reply(request);
        } catch (Exception e) {
            Agent.log("install reply failed: " + e);
        }
    }
}
