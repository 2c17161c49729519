/*
 * Treats the server's setup repository as shared when its path exists as seen from this process.
 * When the path exists, the link logs OK and moves to next, or returns true when next is null.
 * Otherwise the error stage carries a hint to share the repository, and the link returns false.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;

import java.io.File;

public class IsRepositorySharedOnNetwork extends SiteLevelValidator {
    public IsRepositorySharedOnNetwork(SiteLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, String version, String hotfix, String revision) {
        String repository = server.getSetupRepository();
        String msg = String.format("[Server Validator] - Checking that repository [%s] is shared...", repository);
        // Site-level entries use "ALL" as the host name in the user log and null as the host in
        // the repair log.
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING THAT REPOSITORY IS SHARED",
                siteName, null, version, hotfix, revision);

        // Only the path's existence is tested with File.exists, so any existing path passes, local
        // or network. A null repository would make the File constructor throw.
        if (new File(repository).exists()) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING THAT REPOSITORY IS SHARED",
                    siteName, null, version, hotfix, revision, "");
            msg = String.format("[Server Validator] - Repository [%s] is shared", repository);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
            if (next != null) {
                return next.isValidated(server, siteName, version, hotfix, revision);
            } else {
                return true;
            }
        } else {
            RepairVersionLog.closeRecord(RepairLevel.ERROR, "CHECKING THAT REPOSITORY IS SHARED",
                    siteName, null, version, hotfix, revision, String.format("Share Repository [%s] on the network", repository));
            msg = String.format("[Server Validator] - Repository [%s] is not shared", repository);
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, "ALL", null, version, hotfix, revision, 0);
        }

        return false;
    }
}
