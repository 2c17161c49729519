package dis.standin;

import com.cyvivio.protocol.InstallMFMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The agent runs the manual fix's setup from the repository (setupLocation) on the version (its folder's file
 * mf holds the MF number installed), or removes the MF again; a missing setup or version fails the run.
 */
public final class InstallMFMessageHandler implements AgentHandler<InstallMFMessage> {
    @Override
    public void handle(InstallMFMessage request, Agent agent) throws Exception {
        boolean done = apply(CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision()), request);
        request.setHost(agent.host().name());
        request.setFinished(done);
        request.setAgentDate(new Date());
        agent.reply(request);
    }

    /** Runs the MF's setup on the version's folder, or removes the MF (also for an installation that names an MF). */
    static boolean apply(Path folder, InstallMFMessage request) throws Exception {
        Path mf = folder.resolve("mf");
        boolean done = Files.isDirectory(folder);
        if (done && request.getUninstall()) {
            Files.deleteIfExists(mf);
        } else if (done) {
            String setup = request.getSetupLocation() == null ? "" : request.getSetupLocation();
            done = !setup.isEmpty() && Files.isRegularFile(CyvivioFolder.onDisk(setup));
            if (done) {
                CyvivioFolder.write(mf, String.valueOf(request.getMfNo()));
            }
        }
        Agent.log("MF#" + request.getMfNo() + (request.getUninstall() ? " uninstall " : " setup ") + (done ? "done" : "failed"));
        return done;
    }
}
