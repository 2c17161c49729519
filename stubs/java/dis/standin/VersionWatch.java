package dis.standin;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.RestoreVersionConfigurationFromBackupMessage;
import com.cyvivio.protocol.VersionConsistencyAutoReportMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the agent does on its own for the versions it has checked once: each second it looks at the version's
 * folder; a config.ini that was there and is gone is put back from backup/ (RestoreVersionConfigurationFromBackupMessage,
 * restored or not), and a report that differs from the last one sent goes out as
 * VersionConsistencyAutoReportMessage.
 */
final class VersionWatch {
    private static final Map<Path, CheckVersionConsistencyReportMessage> WATCHED = new ConcurrentHashMap<>();
    private static final Map<Path, String> SENT = new ConcurrentHashMap<>();
    private static Thread thread;

    private VersionWatch() {
    }

    static synchronized void watch(Agent agent, CheckVersionConsistencyReportMessage checked) {
        Path folder = CyvivioFolder.of(agent, checked.getVersion(), checked.getHotfix(), checked.getRevision());
        WATCHED.put(folder, checked);
        SENT.put(folder, checked.getReport().toString());
        if (thread == null) {
            thread = new Thread(() -> run(agent), "version-watch");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void run(Agent agent) {
        while (true) {
            try {
                Thread.sleep(1000);
                for (Map.Entry<Path, CheckVersionConsistencyReportMessage> e : WATCHED.entrySet()) {
                    check(agent, e.getKey(), e.getValue());
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Agent.log("version watch failed: " + e);
            }
        }
    }

    private static void check(Agent agent, Path folder, CheckVersionConsistencyReportMessage checked) throws Exception {
        VersionInfoBase version = new VersionInfoBase(checked.getVersion(), checked.getHotfix(), checked.getRevision());
        version.setStatus(checked.getStatus());
        Path config = folder.resolve("config.ini");
        Path backup = folder.resolve("backup").resolve("config.ini");
        if (Files.notExists(config) && String.valueOf(SENT.get(folder)).startsWith("[configIni: OK")) {
            boolean restored = Files.exists(backup);
            if (restored) {
                Files.copy(backup, config);
            }
            RestoreVersionConfigurationFromBackupMessage restore = new RestoreVersionConfigurationFromBackupMessage(
                    checked.getCyvivioSite(), version, checked.getMaxTimeExecutionSec());
            restore.setHost(agent.host().name());
            restore.setRestored(restored);
            restore.setAgentDate(new Date());
            agent.reply(restore);
        }
        String now = CyvivioFolder.report(folder).toString();
        if (!now.equals(SENT.put(folder, now))) {
            VersionConsistencyAutoReportMessage report = new VersionConsistencyAutoReportMessage(version);
            report.setCyvivioSite(checked.getCyvivioSite());
            report.setHost(agent.host().name());
            report.setReport(CyvivioFolder.report(folder));
            report.setAgentDate(new Date());
            agent.reply(report);
        }
    }
}
