package dis.standin;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.utilities.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the Cyvivio software that the agent manages on a Windows host: each installed version is the
 * folder hosts/&lt;HOST&gt;/cyvivio/&lt;version&gt;_&lt;hotfix&gt;_&lt;revision&gt;/ with its config.ini,
 * CyvivioService.xml and license.properties (the keys of the products server, dispatch, oneCut, webService,
 * client), bin/ (its binaries, each holding its file version), mf (the MF installed) and, for its configuration
 * backup, backup/. The setup of a version lays out CyvivioService.xml and bin/ ({@link #install}); config.ini comes
 * from the configuration copied from another version or from its generation. Shared by the agent stand-in's handlers.
 */
final class CyvivioFolder {
    private CyvivioFolder() {
    }

    /** The folder of that version on the host (it exists only when the version is installed). */
    static Path of(Agent agent, String version, String hotfix, String revision) {
        return agent.host().dir.resolve("cyvivio").resolve(version + "_" + (hotfix == null ? "" : hotfix) + "_" + revision);
    }

    /** Lays out the folder of a version as its setup leaves it: CyvivioService.xml and the binaries, of that version. */
    static void install(Path folder, String version, String hotfix, String revision) {
        String printable = com.cyvivio.utilities.Version.getPrintable(version, hotfix, revision);
        write(folder.resolve("CyvivioService.xml"), "<service name=\"CyvivioService\" version=\"" + printable + "\"/>\n");
        for (String binary : new String[]{"Cyvivio.Core.dll", "Cyvivio.Codec.dll"}) {
            write(folder.resolve("bin").resolve(binary), printable);
        }
    }

    /** Removes the folder of a version with all it holds (a folder that is not there is already gone). */
    static void delete(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                for (Path path : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * Copies the configuration of one version to another: the files of its folder (not the agent's own backup/)
     * that the copy rules select. The rules are ";"-separated; one that starts with "!" excludes what it names. A
     * rule that starts with "\" names a file or folder from the version's folder (e.g. \data\certs); any other
     * names a file or folder anywhere in it, with the wildcards * and ? (e.g. *.ini). Names compare regardless of case,
     * as on Windows. A file is copied when a rule selects it and no "!" rule does.
     */
    static void copyConfiguration(Path from, Path to, String rules) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path relative = from.relativize(file);
                if (!relative.startsWith("backup") && selected(relative, rules == null ? new String[0] : rules.split(";"))) {
                    Files.createDirectories(to.resolve(relative.toString()).getParent());
                    Files.copy(file, to.resolve(relative.toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean selected(Path relative, String[] rules) {
        String path = relative.toString().replace('/', '\\').toLowerCase(Locale.ROOT);
        boolean selected = false;
        for (String rule : rules) {
            String named = rule.trim().replaceFirst("^!", "").toLowerCase(Locale.ROOT);
            boolean matches;
            if (named.isEmpty()) {
                continue;
            } else if (named.startsWith("\\")) {
                matches = path.equals(named.substring(1)) || path.startsWith(named.substring(1) + "\\");
            } else {
                Pattern glob = Pattern.compile(("\\Q" + named + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
                matches = Stream.of(path.split("\\\\")).anyMatch(part -> glob.matcher(part).matches());
            }
            if (matches && rule.trim().startsWith("!")) {
                return false;
            }
            selected |= matches;
        }
        return selected;
    }

    /** The version's licence keys, product to key (an absent product has no key). */
    static Properties licenses(Path folder) {
        return WindowsHost.read(folder.resolve("license.properties"));
    }

    /**
     * What the version's files hold: config files present, and per product its key or the problem. The stand-in
     * cannot judge a key, so a key it finds is reported as not verified, never as valid.
     */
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
        return new Pair<>(key, key == null ? "No license key" : "License key not verified");
    }
}
