/*
 * Checks that the setup file of one manual fix, numbered mfNo, exists on disk for the given
 * version. It finds the ManualFix by version, hotfix, revision and number, then loads the
 * MfInstallationFile that the fix points to. It then tests the file's full path. Success logs OK
 * and forwards to next, or returns true when next is null. If any step finds nothing, the link
 * logs an error and returns false.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import java.io.File;

public class IsMfSetupFileInRepository extends SiteLevelValidator {
    /**
     * Set in the constructor; it selects the ManualFix record and appears in every message and
     * stage name.
     */
    private int mfNo;

    public IsMfSetupFileInRepository(SiteLevelValidator nextSiteLevelValidator, int mfNo) {
        this.next = nextSiteLevelValidator;
        this.mfNo = mfNo;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, String version, String hotfix, String revision) {
        String repository = server.getSetupRepository();
        String msg = String.format("[Server Validator] - Checking that the setup file for Version [%s] MF#%s is in repository [%s]...",
                Version.getPrintable(version, hotfix, revision), mfNo, repository);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, String.format("CHECKING IF THE MF#%s SETUP FILE IS IN THE REPOSITORY", mfNo),
                siteName, null, version, hotfix, revision);

        ManualFix manualFix = ManualFix.loadByName(version, hotfix, revision, mfNo);
        MfInstallationFile mfInstallationFile;
        // The assignment inside the condition runs only when manualFix is non-null, and
        // File.exists runs only when the load returned a record. A null at either step therefore
        // fails without throwing.
        if (manualFix != null && (mfInstallationFile = MfInstallationFile.load(manualFix.getIfId())) != null
                && new File(mfInstallationFile.getFullPath()).exists()) {
            RepairVersionLog.closeRecord(RepairLevel.OK, String.format("CHECKING IF THE MF#%s SETUP FILE IS IN THE REPOSITORY", mfNo),
                    siteName, null, version, hotfix, revision, "");
            msg = String.format("[Server Validator] - Setup file for Version [%s] MF#%s found in repository [%s]",
                    Version.getPrintable(version, hotfix, revision), mfNo, repository);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
            if (next != null) {
                return next.isValidated(server, siteName, version, hotfix, revision);
            } else {
                return true;
            }
        } else {
            // This error path writes both log entries itself instead of using stopValidation,
            // because the site-level signature carries no pair version.
            RepairVersionLog.closeRecord(RepairLevel.ERROR, String.format("CHECKING IF THE MF#%s SETUP FILE IS IN THE REPOSITORY", mfNo),
                    siteName, null, version, hotfix, revision, "Copy MF setup file to current repository");
            msg = String.format("[Server Validator] - Cannot find the setup file for Version [%s] MF#%s in repository [%s]",
                    Version.getPrintable(version, hotfix, revision), mfNo, repository);
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        }

        return false;
    }
}
