/*
 * Builds the expected setup file name for the version from the repository path and the server's
 * setup prefixes, then checks that the file exists. The steps match the other site links. It opens
 * a CHECKING entry, then closes it as OK and forwards to next, or returns true at the end.
 * Otherwise it closes the entry as ERROR with a hint to copy the setup file and returns false.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.utilities.Version;

import java.io.File;

public class IsSetupFileInRepository extends SiteLevelValidator {
    public IsSetupFileInRepository(SiteLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, String version, String hotfix, String revision) {
        String repository = server.getSetupRepository();
        // Version.getPrintable joins version, hotfix and revision for display only; the lookup
        // below uses the raw parts.
        String msg = String.format("[Server Validator] - Checking that the setup file for Version [%s] is in repository [%s]...",
                Version.getPrintable(version, hotfix, revision), repository);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING IF THE SETUP FILE IS IN THE REPOSITORY",
                siteName, null, version, hotfix, revision);

        // The name comes from VersionInfoBase.getSetupFileName, called with false for its flag and
        // the prefixes from DisServerImpl. Only the existence of the resulting path is tested, not
        // its content.
        if (new File(VersionInfoBase.getSetupFileName(repository, version, hotfix, revision, false, DisServerImpl.getSetupPrefixes())).exists()) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING IF THE SETUP FILE IS IN THE REPOSITORY",
                    siteName, null, version, hotfix, revision, "");
            msg = String.format("[Server Validator] - Setup file for Version [%s] found in repository [%s]",
                    Version.getPrintable(version, hotfix, revision), repository);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
            if (next != null) {
                return next.isValidated(server, siteName, version, hotfix, revision);
            } else {
                return true;
            }
        } else {
            RepairVersionLog.closeRecord(RepairLevel.ERROR, "CHECKING IF THE SETUP FILE IS IN THE REPOSITORY",
                    siteName, null, version, hotfix, revision, "Copy setup file to current repository");
            msg = String.format("[Server Validator] - Cannot find the setup file for Version [%s] in repository [%s]",
                    Version.getPrintable(version, hotfix, revision), repository);
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        }

        // Only the missing-file branch reaches here, after both error records are written.
        return false;
    }
}
