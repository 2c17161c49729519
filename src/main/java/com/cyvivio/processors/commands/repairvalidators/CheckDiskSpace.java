/*
 * Checks that a host has more free disk space than the versions it is currently installing need,
 * as one host validator in a chain. Free space is read from the local C: drive when the host name
 * is a local address, otherwise remotely through HostDetailsChecker. The need is summed over the
 * host's INSTALLING and RETRYING versions, each counted as 20 or 40 GiB depending on its hotfix
 * and revision. On success the host goes to callNextOrExit; on failure stopValidation gets a
 * message naming the minimum for the version being validated.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.DisServer;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.HostDetailsChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CheckDiskSpace extends HostLevelValidator {

    /**
     * Gigabyte counts used only in the failure message; the byte limits below are what the check
     * compares.
     */
    private static final String MINIMUM_OLD_DISK_FREE_SPACE = "20";
    private static final String MINIMUM_NEW_DISK_FREE_SPACE = "40";
    /**
     * Hotfixes at or below this number, and revisions below the next one, count as old setups
     * needing 20 GiB; all others need 40 GiB.
     */
    private static final long LAST_HOTFIX_FOR_20_GB_SETUP = 322283L;
    private static final long FIRST_REVISION_FOR_40_GB_SETUP = 332271L;
    /**
     * Binary gigabytes: 20 * 1024^3 = 21,474,836,480 bytes, and 40 GiB = 42,949,672,960 bytes.
     */
    private static final long VERSION_FREE_DISK_SPACE_20_GB = 20L * 1024L * 1024L * 1024L;
    private static final long VERSION_FREE_DISK_SPACE_40_GB = 40L * 1024L * 1024L * 1024L;

    public CheckDiskSpace(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision, String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Checking disk space...",
                siteName,hostName,null,version,hotfix,revision,0);

        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING DISK SPACE", siteName, hostName, version, hotfix, revision);

        if (checkDiskSpace(host)) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING DISK SPACE", siteName, hostName, version, hotfix, revision, "");

            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Enough Disk space",
                    siteName,hostName,null,version,hotfix,revision,0);

            return callNextOrExit(server,siteName,host,version,hotfix,revision,pairVersion,pairHotfix,pairRevision);
        }

        stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                "[Server Validator] - Not enough disk space","CHECKING DISK SPACE",
                isOldSetupDiskSpaceSizeRequired(hotfix,revision) ?
                    String.format("Minimum disk space required is %sGb", MINIMUM_OLD_DISK_FREE_SPACE) :
                    String.format("Minimum disk space required is %sGb", MINIMUM_NEW_DISK_FREE_SPACE));
        return false;
    }

    private boolean checkDiskSpace(Host host) {
        long freeDiskSpace;
        if (IpHelper.isLocalAddress(host.getName())) {
            freeDiskSpace = new File("c:\\").getFreeSpace();
        } else {
            try {
                // Any failure to read the remote free space fails the check instead of
                // propagating.
                freeDiskSpace = getFreeDiskSpaceFromHost(host);
            } catch (Exception e) {
                return false;
            }
        }
        long needFreeDiskSpaceForAllInstallingVersions = calculateNeededFreeDiskSpaceOnHostForCurrentActiveInstallations(host);

        // The comparison is strict, and with nothing installing the need is 0, so any positive
        // free space passes. Example: one old and one new version installing need 60 GiB, so
        // exactly 60 GiB free fails.
        return freeDiskSpace > needFreeDiskSpaceForAllInstallingVersions;
    }

    private long getFreeDiskSpaceFromHost(Host host) throws IOException {
        try {
            HostDetailsChecker.CalcResult res = HostDetailsChecker.executeFreeSpaceCalculate(host.getName(),
                    host.getDisUser().getName(), host.getDisUser().getPassword());
            return res.getFreeSpace();
        } catch (Exception ex) {
            throw new IOException(String.format("Can not get free disk space from Host [%s].", host.getName()));
        }
    }

    private long calculateNeededFreeDiskSpaceOnHostForCurrentActiveInstallations(Host host) {
        long result = 0;
        host.loadCyvivioVersions();
        List<VersionInfo> versionsOnHost = host.getCyvivioVersions();
        for (VersionInfo vi : versionsOnHost) {
            // Only INSTALLING and RETRYING versions add to the need; versions in any other status
            // add nothing.
            if ((vi.getStatus() == VersionStatus.INSTALLING) || (vi.getStatus() == VersionStatus.RETRYING)) {
                if (isOldSetupDiskSpaceSizeRequired(vi.getHotfix(),vi.getRevision())){
                    result += VERSION_FREE_DISK_SPACE_20_GB;
                } else {
                    result += VERSION_FREE_DISK_SPACE_40_GB;
                }
            }
        }
        return result;
    }

    private boolean isOldSetupDiskSpaceSizeRequired(String hotfix, String revision) {
        // A non-empty hotfix decides alone: 322283 is old and 322284 is new. With no hotfix,
        // revision 332270 is old and 332271 is new. Long.parseLong throws NumberFormatException
        // for a non-numeric value, including a null revision when the hotfix is empty.
        return ((hotfix == null || hotfix.isEmpty()) && Long.parseLong(revision) < FIRST_REVISION_FOR_40_GB_SETUP)
                || (hotfix != null && !hotfix.isEmpty() && Long.parseLong(hotfix) <= LAST_HOTFIX_FOR_20_GB_SETUP);
    }
}
