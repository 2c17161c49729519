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
import java.util.concurrent.TimeUnit;

/**
 * AddVersionMessage: installs the version from the setup repository, in the background as the agent does. The
 * install waits out its delay group (delayStartInstallationMillis, or less when the server sends EndDelayGroupWait
 * for its group), then waits for the server's CopyContinueMessage, sending its heartbeat all the while; it copies the
 * setup named by the request (repository, version, prefixes) into hosts/&lt;HOST&gt;/setups/, reports CopyEndMessage
 * and installs (after a test's hold.AddVersionMessage is taken off, as a long setup does): it lays out the version's folder (see {@link CyvivioFolder#install}), runs the MF that the request
 * names and copies the configuration of the version that it names by its copy rules. It streams its stages
 * (OperationProgressMessage, heartbeat, AgentUserLogMessage) and answers with the request, installed or not with the
 * reason (a missing setup or MF setup, a version to take the configuration from that is not on the host, an abort,
 * fail.AddVersionMessage); a failed setup leaves no folder.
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
            long beat = System.currentTimeMillis();
            while (System.currentTimeMillis() < end && !VersionsOnHost.RELEASED_GROUPS.contains(request.getDelayGroupId())) {
                Thread.sleep(100);
                beat = VersionsOnHost.beat(agent, request, version, hotfix, revision, beat);
            }
            // a retry or repair (no delay group) copies without the server's turn
            while (request.getDelayGroupId() != 0 && !VersionsOnHost.COPY_PERMITS.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                beat = VersionsOnHost.beat(agent, request, version, hotfix, revision, beat);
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
            while (agent.host().machine().containsKey("hold.AddVersionMessage")) {
                Thread.sleep(100);
                beat = VersionsOnHost.beat(agent, request, version, hotfix, revision, beat);
            }
            error = error != null ? error : VersionsOnHost.failure(agent, request);
            if (error == null) {
                VersionsOnHost.progress(agent, request, version, hotfix, revision, "Installing", 60, LogLevel.INFO, "Running setup " + setup.getName());
                Path folder = CyvivioFolder.of(agent, version, hotfix, revision);
                CyvivioFolder.install(folder, version, hotfix, revision);
                error = configure(request, agent, folder);
                if (error == null) {
                    VersionsOnHost.set(agent, key, "INSTALLED");
                } else {
                    CyvivioFolder.delete(folder);
                }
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

    /** Runs the MF the request names and copies the configuration of the version it names; the error, or null. */
    private static String configure(AddVersionMessage request, Agent agent, Path folder) throws Exception {
        if (request.getMfMessage() != null && !InstallMFMessageHandler.apply(folder, request.getMfMessage())) {
            return "MF#" + request.getMfMessage().getMfNo() + " setup [" + request.getMfMessage().getSetupLocation() + "] failed";
        }
        VersionInfoBase from = request.getCopyConfigurationFromVersion();
        if (from != null && from.getVersion() != null && from.getRevision() != null) {
            Path source = CyvivioFolder.of(agent, from.getVersion(), from.getHotfix(), from.getRevision());
            if (!Files.isDirectory(source)) {
                return "Version [" + source.getFileName() + "] to copy the configuration from is not on the host";
            }
            CyvivioFolder.copyConfiguration(source, folder, request.getCopyRules());
        }
        return null;
    }
}
