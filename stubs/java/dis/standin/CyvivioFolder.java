package dis.standin;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.utilities.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the Cyvivio software that the agent manages on a Windows host: each installed version is the
 * folder hosts/&lt;HOST&gt;/cyvivio/&lt;version&gt;_&lt;hotfix&gt;_&lt;revision&gt;/ with its config.ini,
 * CyvivioService.xml and license.properties (the keys of the products server, dispatch, oneCut, webService,
 * client) and, for its configuration backup, backup/. Shared by the agent stand-in's handlers.
 */
final class CyvivioFolder {
    private CyvivioFolder() {
    }

    /** The folder of that version on the host (it exists only when the version is installed). */
    static Path of(Agent agent, String version, String hotfix, String revision) {
        return agent.host().dir.resolve("cyvivio").resolve(version + "_" + (hotfix == null ? "" : hotfix) + "_" + revision);
    }

    /** The version's licence keys, product to key (an absent product has no key). */
    static Properties licenses(Path folder) {
        return WindowsHost.read(folder.resolve("license.properties"));
    }

    /** What the version's files hold: config files present, and per product its key or the problem. */
    static VersionConsistencyReport report(Path folder) {
        VersionConsistencyReport report = new VersionConsistencyReport();
        report.setConfigIni(Files.isRegularFile(folder.resolve("config.ini")));
        report.setCyvivioServiceXml(Files.isRegularFile(folder.resolve("CyvivioService.xml")));
        Properties keys = licenses(folder);
        report.setServerLicenseAndProblem(slot(keys, "server"));
        report.setDispatchLicenseAndProblem(slot(keys, "dispatch"));
        report.setOneCutLicenseAndProblem(slot(keys, "oneCut"));
        report.setWebServiceLicenseAndProblem(slot(keys, "webService"));
        report.setClientLicenseAndProblem(slot(keys, "client"));
        return report;
    }

    /** The host's hardware key, as the licence tool computes it from the machine. */
    static String hardwareKey(Agent agent) {
        return Integer.toHexString(agent.host().name().hashCode()).toUpperCase();
    }

    /** The file a Windows path names: Windows compares names regardless of case, so this does too. */
    static Path onDisk(String windowsPath) throws IOException {
        Path path = Paths.get(windowsPath);
        Path found = path.getRoot();
        for (Path part : path) {
            Path exact = found.resolve(part.toString());
            if (!Files.exists(exact) && Files.isDirectory(found)) {
                try (Stream<Path> children = Files.list(found)) {
                    exact = children.filter(c -> c.getFileName().toString().equalsIgnoreCase(part.toString())).findFirst().orElse(exact);
                }
            }
            found = exact;
        }
        return found;
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Pair<String, String> slot(Properties keys, String product) {
        String key = keys.getProperty(product);
        return new Pair<>(key, key == null ? "No license key" : "");
    }
}
