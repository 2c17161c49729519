/*
 * Decides whether the disks holding the Cyvivio program files and program data have room for
 * another version, given the installs and deletions already under way. Callers subscribe a version
 * when its install or deletion begins and unsubscribe it when done. The first subscription of each
 * kind records the usable space at that moment, and later checks compare against that snapshot.
 * Each version counts as 20 GiB or 40 GiB depending on its hotfix and revision. One instance is
 * shared through getInstance, while the two subscription lists are static.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.VersionInfoBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskSpaceChecker{
    private static final Logger logger = LoggerFactory.getLogger(DiskSpaceChecker.class);

    private static final long LAST_HOTFIX_FOR_20_GB_SETUP = 322283L;
    private static final long FIRST_REVISION_FOR_40_GB_SETUP = 332271L;
    /**
     * The L on the last factor makes the final product long; 20*1024*1024 still fits in an int, so
     * no step overflows.
     */
    private static final long VERSION_FREE_DISK_SPACE_20_GB = 20 * 1024 * 1024 * 1024L;
    private static final long VERSION_FREE_DISK_SPACE_40_GB = 40 * 1024 * 1024 * 1024L;
    /**
     * Percentage of total disk size that must stay usable, used by
     * hasHostEnoughDiskSpaceForCompatibility.
     */
    private static final int FREE_DISK_SPACE_FOR_COMPATIBILITY_PERCENT = 20;

    // check the usable space on the entire Cyvivio C environment (ProgramData + Program Files\Dalet).
    private static final String CYVIVIO_ROOT_DEVICE = "c:";
    private static final String CYVIVIO_PROGRAM_FILES = "c:\\Program Files\\Cyvivio";
    private static final String CYVIVIO_PROGRAM_DATA = "c:\\ProgramData";

    private static List<VersionInfoBase> installingCyvivioVersions = new ArrayList<>();
    private static List<VersionInfoBase> deletingCyvivioVersions = new ArrayList<>();
    private long diskUsableSpaceAtFirstInstallationBytes = 0;
    private long diskUsableSpaceAtFirstDeletingBytes = 0;

    private DiskSpaceChecker() {
    }

    private static class InstanceHolder {
        /**
         * Created when the holder class is first initialized, on the first getInstance call; JVM
         * class initialization runs this once.
         */
        static DiskSpaceChecker instance = new DiskSpaceChecker();
    }

    public static DiskSpaceChecker getInstance() {
        return InstanceHolder.instance;
    }

    public void subscribeCyvivioInstallation(VersionInfoBase version) {
        if (installingCyvivioVersions.isEmpty()){
            // The snapshot is taken only when the first install starts, so later checks subtract
            // all subscribed sizes from space measured before any of them wrote data.
            diskUsableSpaceAtFirstInstallationBytes = getDiskEntireUsableSpaceForCyvivioInBytes();
        }
        installingCyvivioVersions.add(version);
    }

    public void unsubscribeCyvivioInstallation(VersionInfoBase version) {
        // Removes one entry matching by equals; a version subscribed twice must be unsubscribed
        // twice before the snapshot resets to 0.
        installingCyvivioVersions.remove(version);
        if (installingCyvivioVersions.isEmpty()){
            diskUsableSpaceAtFirstInstallationBytes = 0;
        }
    }
    
    public void subscribeCyvivioDeleting(VersionInfoBase version) {
        if (deletingCyvivioVersions.isEmpty()){
            diskUsableSpaceAtFirstDeletingBytes = getDiskEntireUsableSpaceForCyvivioInBytes();
        }
        deletingCyvivioVersions.add(version);
    }
    
    public void unsubscribeCyvivioDeleting(VersionInfoBase version) {
        deletingCyvivioVersions.remove(version);
        if (deletingCyvivioVersions.isEmpty()){
            diskUsableSpaceAtFirstDeletingBytes = 0;
        }
    }

    /**
     * Counts the requested version's size, the space still needed by subscribed installs and the
     * space still to be freed by subscribed deletions. Free space must be strictly greater than
     * the size. Example: 25 GiB free with a 40 GiB setup returns false.
     */
    public boolean hasHostEnoughDiskSpaceForCyvivioInstallation(String higherHotfix, String higherRevision) {
        long diskEntireUsableSpaceForCyvivioInBytes = getDiskEntireUsableSpaceForCyvivioInBytes();
        long availableSpaceInBytes = diskEntireUsableSpaceForCyvivioInBytes;
        if (!installingCyvivioVersions.isEmpty()) {
            // Snapshot minus the sizes of subscribed installs estimates what will remain once they
            // finish; the lower of that and the current reading is used. Example: 100 GiB now, a
            // 110 GiB snapshot and one 40 GiB install give min(100, 70) = 70.
            availableSpaceInBytes = Math.min(availableSpaceInBytes,
                    diskUsableSpaceAtFirstInstallationBytes - getRequiredDiskSpaceForInstallations());
        }
        if (!deletingCyvivioVersions.isEmpty()) {
            // Space already freed since the first deletion started is taken off what the deletions
            // will free in total, so it is not counted twice. Continuing: a 90 GiB snapshot and
            // one 20 GiB deletion give alreadyFreed 10 and add 10, making 80; a 40 GiB request
            // leaves 40, so the result is true.
            long alreadyFreedBytes = Math.max(0, diskEntireUsableSpaceForCyvivioInBytes - diskUsableSpaceAtFirstDeletingBytes);
            availableSpaceInBytes += Math.max(0, getFreedDiskSpaceAfterDeletions() - alreadyFreedBytes);
        }
        long finalDiskSize = availableSpaceInBytes - (isOldSetupDiskSpaceSizeRequired(higherHotfix, higherRevision) ?
                DiskSpaceChecker.VERSION_FREE_DISK_SPACE_20_GB : DiskSpaceChecker.VERSION_FREE_DISK_SPACE_40_GB);
        boolean requestStatus = finalDiskSize > 0;
        logger.info("Disk space request, free space:{}", diskEntireUsableSpaceForCyvivioInBytes);
        return requestStatus;
    }
    
    private long getRequiredDiskSpaceForInstallations(){
        
        long result = 0;
        for (VersionInfoBase installing : installingCyvivioVersions){
            if (isOldSetupDiskSpaceSizeRequired(installing.getHotfix(), installing.getRevision())){
                result += DiskSpaceChecker.VERSION_FREE_DISK_SPACE_20_GB;
            }
            else{
                result += DiskSpaceChecker.VERSION_FREE_DISK_SPACE_40_GB;
            }
        }
        return result;
    }
    
    private long getFreedDiskSpaceAfterDeletions(){
        long result = 0;
        for (VersionInfoBase deleting : deletingCyvivioVersions){
            if (isOldSetupDiskSpaceSizeRequired(deleting.getHotfix(), deleting.getRevision())){
                result += DiskSpaceChecker.VERSION_FREE_DISK_SPACE_20_GB;
            }
            else {
                result += DiskSpaceChecker.VERSION_FREE_DISK_SPACE_40_GB;
            }
        }
        return result;
    }
    
    private boolean isOldSetupDiskSpaceSizeRequired(String higherHotfix, String higherRevision) {
        // An empty or null hotfix falls back to the revision, where below 332271 means 20 GiB. A
        // non-empty hotfix decides alone, where up to 322283 means 20 GiB. Anything else means 40
        // GiB. A non-numeric value, or a null revision with no hotfix, throws
        // NumberFormatException.
        return (((higherHotfix == null || higherHotfix.isEmpty()) && Long.parseLong(higherRevision) < FIRST_REVISION_FOR_40_GB_SETUP) ||
                (higherHotfix != null && !higherHotfix.isEmpty() && Long.parseLong(higherHotfix) <= LAST_HOTFIX_FOR_20_GB_SETUP));

    }

    //Usable space must exceed 20% of the disk size
    public boolean hasHostEnoughDiskSpaceForCompatibility() {
        File diskFile = new File(CYVIVIO_ROOT_DEVICE);
        // The total is for the c: drive only, while the usable figure may add two devices
        // together.
        long totalDiskSpace = diskFile.getTotalSpace();
        long diskUsableSpace = getDiskEntireUsableSpaceForCyvivioInBytes();
        // Example: 50 GiB usable of 200 GiB gives 25, above 20, so true. A total of 0 gives
        // Infinity, which passes, when usable space is positive, and NaN, which fails, when it is
        // also 0.
        double ratio = (double)(100*diskUsableSpace)/totalDiskSpace;
        return ratio > FREE_DISK_SPACE_FOR_COMPATIBILITY_PERCENT;

    }

    /**
     * Get the usable space of C:\Program Files\Dalet and the usable space of c:\ProgramData; If they belong to the same device
     * return the space of any of them; else - calculate their sum
     * @return The entire usable space on the Cyvivio directories
     */
    private long getDiskEntireUsableSpaceForCyvivioInBytes() {
        long programFilesUsableBytes = new File(CYVIVIO_PROGRAM_FILES).getUsableSpace();
        long programDataUsableBytes = new File(CYVIVIO_PROGRAM_DATA).getUsableSpace();
        // Equal readings are taken to mean both paths share one device, so the space is counted
        // once. A path that names no partition reads 0 from File.getUsableSpace.
        if (programDataUsableBytes == programFilesUsableBytes) {
            return programFilesUsableBytes;
        }
        return programFilesUsableBytes + programDataUsableBytes;
    }
}
