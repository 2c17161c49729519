/*
 * Collects version data for files under an install folder and reports the files whose version
 * string differs from an expected revision. Native executables are read by running sigcheck64.exe
 * on the folder and parsing its text output into PEInfo entries. Java agents are read from .chk
 * text files in a single folder, each giving a "version_revision" string. getReportForVersion
 * builds both path-to-version maps and groups the paths by version string. A .chk file that cannot
 * be read becomes the ERROR value, which the report drops.
 */
package com.cyvivio.tools.JNA;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileVersionInfo {
    private static final Logger logger = LoggerFactory.getLogger(FileVersionInfo.class);
    public static final String ERROR = "Error";
    /**
     * %s is filled with the revision to name the install folder.
     */
    public static final String CYVIVIO_BIN_DIR = "C:\\Program Files\\Cyvivio\\CyvivioPlus.%s";
    private static final String GET_VERSION_LIST = ".\\sigcheck64.exe -accepteula -s -e \"%s\"";

    /**
     * Holds one file from the sigcheck output: its lowercased path, the description text before
     * the first '/', and the file version with commas removed. Either version field stays null
     * when its line is absent.
     */
    public static class PEInfo {
        public String currentDll = null;
        public String currentVersion = null;
        public String currentRevision = null;
        public PEInfo(String currentDll) {
            this.currentDll = currentDll;
        }

        public String getCurrentDll() {
            return currentDll;
        }

        public void setCurrentDll(String currentDll) {
            this.currentDll = currentDll;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public String getCurrentRevision() {
            return currentRevision;
        }

        public void setCurrentRevision(String currentRevision) {
            this.currentRevision = currentRevision;
        }
    }

    /**
     * Runs sigcheck64.exe with -s (recurse into subfolders) and -e (executable images only) and
     * parses its output. Any exception, from the process or from parsing, is logged, and the
     * entries parsed so far (possibly none) are returned.
     */
    public static List<PEInfo> getVersionsFromFolder(String folder)  {
        List<PEInfo> results = new ArrayList<>();
        List<String> cmd = new ArrayList<>();

        cmd.add("\"C:\\Progra~1\\Dalet\\DisAgent\\sigcheck64.exe\"");
        cmd.add("-accepteula");
        cmd.add("-s");
        cmd.add("-e");
        cmd.add(String.format("\"%s\"", folder));

        StringBuilder out = new StringBuilder();
        try {
            WindowsUtils.runProcessAndGetOutput(cmd, -1L, out);

        String commandOutput = out.toString();
        String[] lines = commandOutput.split("\\n");
        PEInfo currentDll = null;
        for (String line : lines) {
            // Because of this lowercasing, stored paths and versions are lowercase and the labels
            // below are matched in lowercase.
            line = line.trim().toLowerCase();
            // Any trimmed line ending in a colon starts a new entry named by the text before the
            // colon; later description and version lines attach to that entry.
            if (line.endsWith(":")) {
                currentDll = new PEInfo(line.substring(0, line.length() - 1));
                results.add(currentDll);
            } else if (line.contains("description:")) {
                line = line.replace("description:", "").trim();
                // index > 0 skips descriptions with no '/' or that start with '/'; for example,
                // "5.1/tools" gives "5.1".
                int index = line.indexOf("/");
                if (index > 0) {
                    line = line.substring(0, index);
                    if (currentDll != null) {
                        currentDll.setCurrentVersion(line);
                    }
                }

            } else if (line.contains("file version:")) {
                line = line.replace("file version:", "").trim();
                // For example, "7,0,1" becomes "701".
                line = line.replace(",", "");
                if (currentDll != null) {
                    currentDll.setCurrentRevision(line);
                }
            }

        }
        } catch (Exception ex){
            logger.error("getVersionsFromFolder", ex);
        }
        return results;
    }

    /**
     * Scans the file from its last line down to index 1 (index 0 is never read). It returns
     * "version_revision" from the first line holding both a "revision:" part and a "url:" part,
     * and ERROR when no line has both or the file cannot be read.
     */
    public static String getJavaAgentVersion(File chkFile){
        try {
            List<String> lines = Files.readAllLines(chkFile.toPath());
            for(int i = lines.size() - 1; i > 0; i--){
                String line = lines.get(i).toLowerCase().trim();
                if(line.contains("revision:")){
                    // Trace: "revision: 123, url: repo/tags/5.1/src/x" splits into "revision: 123"
                    // and " url: repo/tags/5.1/src/x". rev becomes "123", ver is cut before "/src"
                    // to "repo/tags/5.1" and then after the last '/' to "5.1", and the result is
                    // "5.1_123".
                    String[] parts = line.split(",");
                    String rev = "";
                    String ver = "";
                    for(String part : parts){
                        if(part.contains("revision:")) {
                            rev = part.replace("revision: ","");
                        } else if(part.contains("url:")) {
                            ver = part.replace("url: ","");
                            // If a url part has no "/src", indexOf returns -1 and substring throws
                            // StringIndexOutOfBoundsException. That exception is not caught here
                            // and reaches the caller.
                            ver = ver.substring(0, ver.indexOf("/src"));
                            ver = ver.substring(ver.lastIndexOf("/") + 1);
                        }

                        // The check runs after each part, so the method returns as soon as both
                        // values are set; rev and ver start empty again for each revision line.
                        if(!ver.isEmpty() && !rev.isEmpty()){
                            return String.format("%s_%s", ver, rev);
                        }
                    }
                }
            }
            return ERROR;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * Maps each sigcheck path to "version_revision". A missing field prints as "null" through
     * String.format, for example "null_701", and a repeated path keeps its last value.
     */
    public static Map<String, String> getVersionsFromFolder(File folder) throws IOException {
        try {
            Map<String, String> result = new ConcurrentHashMap<>();
            List<PEInfo> res = getVersionsFromFolder(folder.getAbsolutePath());
            for (PEInfo peinfo : res) {
                result.put(peinfo.getCurrentDll(), String.format("%s_%s", peinfo.getCurrentVersion(),
                    peinfo.getCurrentRevision()));
            }


            return result;
        } catch (Throwable ex) {
            logger.error("getVersionsFromFolder", ex);
            throw ex;
        }
    }

    /**
     * Files.walk with depth 1 visits only the folder and its direct children. Regular files whose
     * lowercased path ends in ".chk" are read in parallel, so the map must be concurrent. Keys are
     * lowercased absolute paths, and a failure on one file leaves its value as ERROR.
     */
    public static Map<String, String> getJavaAgentVersionsFromFolder(File folder) throws IOException{
        Map<String, String> result = new ConcurrentHashMap<>();
        Files.walk(folder.toPath(), 1).parallel().
                filter(Files::isRegularFile).
                map(x -> x.toFile().getAbsolutePath().toLowerCase()).
                filter(x -> x.endsWith(".chk")).
                map(File::new).forEach(x -> {
           String ver = FileVersionInfo.ERROR;
               try {
                    ver = FileVersionInfo.getJavaAgentVersion(x);
                } catch (Exception e) {
               }
                        result.put(x.getAbsolutePath(), ver);
                });
        return result;
    }

    /**
     * Returns a map from version string to the set of paths that have it. It covers every Java
     * agent under bin\java and every native file under the install folder whose value does not
     * equal the revision, ignoring case.
     */
    public static Map<String, Set<String>> getReportForVersion(VersionInfoBase versionInfoBase) throws IOException {
        logger.debug("getReportForVersion");
        String cyvivioDir = String.format(FileVersionInfo.CYVIVIO_BIN_DIR, versionInfoBase.getRevision());
        Map<String, String> javaAgents = FileVersionInfo.getJavaAgentVersionsFromFolder(new File(cyvivioDir, "bin\\java"));
        logger.debug("getReportForVersion java done");
        Map<String, String> executableArtifacts = FileVersionInfo.getVersionsFromFolder(new File(cyvivioDir));
        logger.debug("getReportForVersion native done");
        Map<String, Set<String>> result = new HashMap<>();
        for(Map.Entry<String, String> pair : javaAgents.entrySet()) {
            if(!pair.getValue().equalsIgnoreCase(versionInfoBase.getRevision())) {
                // computeIfAbsent creates the set for the first path with a given version; later
                // paths with the same version join that set.
                Set<String> artifactsSet = result.computeIfAbsent(pair.getValue(), x -> new HashSet<>());
                artifactsSet.add(pair.getKey());
            }
        }

        for(Map.Entry<String, String> pair : executableArtifacts.entrySet()) {
            if(!pair.getValue().equalsIgnoreCase(versionInfoBase.getRevision())) {
                Set<String> artifactsSet = result.computeIfAbsent(pair.getValue(), x -> new HashSet<>());
                artifactsSet.add(pair.getKey());
            }
        }
        // Only the exact ERROR key is removed; other values such as "null_null" stay in the
        // report.
        result.remove(FileVersionInfo.ERROR);




        return result;
    }


    /**
     * Runs the .chk scan on a fixed folder and discards the result.
     */
    public static void main(String[] args) throws IOException {
        getJavaAgentVersionsFromFolder(new File("S:\\src\\bin\\amd64\\bin"));
    }




}
