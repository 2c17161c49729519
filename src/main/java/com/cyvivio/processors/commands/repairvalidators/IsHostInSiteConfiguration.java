/*
 * Passes only when the name of the host's site equals the site being validated. On a match it logs
 * OK and calls next.isValidated directly. On a mismatch it records the error through
 * stopValidation, with a hint to add the host to the site or apply changes.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;

public class IsHostInSiteConfiguration extends HostLevelValidator {
    public IsHostInSiteConfiguration(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                               String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        String msg = String.format("[Server Validator] - Checking that Host [%s] belongs to Site...", hostName);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING THAT HOST BELONGS TO SITE",
                siteName, hostName, version, hotfix, revision);

        if (isHostOnSite(siteName, host)) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING THAT HOST BELONGS TO SITE",
                    siteName, hostName, version, hotfix, revision, "");
            msg = String.format("[Server Validator] - Host [%s] belongs to Site", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
            // The call goes to next directly rather than through callNextOrExit. This link must
            // therefore be built with a non-null successor.
            return next.isValidated(server, siteName, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
        } else {
            msg = String.format("[Server Validator] - Host [%s] does not belong to Site", hostName);
            stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                    msg, "CHECKING THAT HOST BELONGS TO SITE", "Add Host to Site or click [Apply Changes]");
        }

        return false;
    }

    private boolean isHostOnSite(String siteName, Host host) {
        // The comparison is exact and case-sensitive, so "North" against "north" fails. Both
        // siteName and host.getSite() must be non-null.
        return siteName.equals(host.getSite().getName());
    }
}
