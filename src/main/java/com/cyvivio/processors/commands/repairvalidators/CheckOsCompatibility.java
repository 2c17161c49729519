/*
 * Checks a host's Windows version and passes only when the build meets a fixed minimum for a
 * supported major/minor pair. isValidated opens a CHECKING entry in RepairVersionLog and then runs
 * checkOsCompatibility. On success it closes the entry as OK and hands on through callNextOrExit.
 * On failure it calls stopValidation, which closes the entry as ERROR. On the local machine the
 * version comes from a wmic query. For any other host it comes from HostDetailsChecker, using the
 * host's DIS user credentials.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.WindowsUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckOsCompatibility extends HostLevelValidator {
    protected static final Logger logger = LoggerFactory.getLogger(CheckOsCompatibility.class);

    public CheckOsCompatibility(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                               String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Checking OS compatibility...",
                siteName, hostName, null,
                version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING OS COMPATIBILITY",
                siteName, hostName, version, hotfix, revision);


        if (checkOsCompatibility(host)) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING OS COMPATIBILITY",
                    siteName, hostName, version, hotfix, revision, "");
            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - OS is compatible",
                    siteName, hostName, null, version, hotfix, revision, 0);
            return callNextOrExit(server, siteName, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
        } else {
            stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                    "[Server Validator] - OS is not compatible!", "CHECKING OS COMPATIBILITY",
                    "Install a compatible operating system on Host");
        }

        // Only the failure branch reaches this line, after stopValidation has written the error
        // records.
        return false;
    }


    /**
     * Returns false rather than throwing in these cases: a null host, a failed command, an error
     * reply, or a version string that does not split into three numeric parts.
     */
    private static boolean checkOsCompatibility(Host host) {
        if (host == null) {
            return false;
        }

        String osVersion = "";
        StringBuilder output = new StringBuilder();

        // A local name runs wmic directly; any other name goes through HostDetailsChecker with the
        // DIS user's name and password.
        if (IpHelper.isLocalAddress(host.getName())) {
            List<String> command = Collections.singletonList("wmic os get Caption,Version /value");
            try {
                // The command's output is appended to the builder. A non-zero exit code fails the
                // check before any parsing.
                int exitCode = WindowsUtils.runProcessAndGetOutput(command, 0L, output);
                if (exitCode != 0) {
                    return false;
                } else {
                    // Parse "key=value" lines and pick the "Version" entry
                    Object[] resArray = Stream.of(output.toString().split("\n"))
                            .map(x -> x.trim().replace("\r", "")).filter(x -> !x.isEmpty())
                            .toArray();
                    // A line such as "Version=10.0.19045" splits into ["Version", "10.0.19045"].
                    // If several lines carry the key, the last one wins. If none does, osVersion
                    // stays empty and the number parse below fails.
                    for (Object line : resArray) {
                        String[] lines = line.toString().split("=");
                        if ((lines.length >= 2) && (lines[0].toLowerCase().trim().equals("version"))) {
                            osVersion = lines[1];
                        }
                    }
                }
            } catch (Exception x) {
                return false;
            }
        } else {
            try {
                osVersion = HostDetailsChecker.getOsVersion(host.getName(), host.getDisUser().getName(), host.getDisUser().getPassword());
                // A reply that contains the word error, in any case, is treated as a failure and
                // not as a version.
                if (osVersion.toLowerCase().contains("error")) {
                    logger.error("getOsVersion: error for host:" + host.getName());
                    return false;
                }
            } catch (Exception ex) {
                logger.error("getOsVersion", ex);
                return false;
            }
        }

        // Example: "6.1.7601" gives major 6, minor 1 and build 7601, and any fourth part is
        // ignored. "6.1" throws ArrayIndexOutOfBoundsException and "6.x.1" throws
        // NumberFormatException; both land in the catch.
        String[] tokens = osVersion.split("\\.");
        long majorVersion;
        long minorVersion;
        long buildNumber;
        try {
            majorVersion = Long.parseLong(tokens[0]);
            minorVersion = Long.parseLong(tokens[1]);
            buildNumber = Long.parseLong(tokens[2]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            logger.error("checkOsCompatibility: unexpected OS version for host:" + host.getName());
            return false;
        }

        // Each supported pair has a minimum build. For example, 6.1.7601 passes because 7601 >=
        // 7600. 6.1.7000 falls through to false, as does any major version other than 6 or 10.
        if (majorVersion == 6) {
            if (minorVersion == 0 && buildNumber >= 6002) { // Vista SP2
                return true;
            } else if (minorVersion == 1 && buildNumber >= 7600) { // Windows 7
                return true;
            } else if (minorVersion == 2 && buildNumber >= 9200) { // Windows 8
                return true;
            } else if (minorVersion == 3 && buildNumber >= 9600) { // Windows 8.1
                return true;
            }
        } else if (majorVersion == 10) {
            if (minorVersion == 0 && buildNumber >= 10240) { // Windows 10
                return true;
            } else if (minorVersion == 0 && buildNumber >= 14393) { // Windows Server 2016
                return true;
            }
        }
        return false;
    }
}
