/*
 * Passes only when HostDetailsChecker.checkCredentials returns exactly the string OK for both
 * users configured on the host. Any other reply fails, including null. The result is written to
 * RepairVersionLog and UserLogDetail. Success hands on through callNextOrExit, and failure ends
 * the chain through stopValidation with a hint to verify the host's users.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.HostDetailsChecker;

/**
 * Chain link that checks both the DIS user and the Cyvivio service user configured on the host
 * against that host.
 */
public class CheckUserCredentials extends HostLevelValidator {
    public CheckUserCredentials(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                               String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Checking user credentials...",
                siteName, hostName, null,
                version, hotfix, revision, 0);
        // The stage text given here is repeated in closeRecord and stopValidation below, so all
        // three records of this check carry the same stage name.
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING DIS AND CYVIVIO USER CREDENTIALS",
                siteName, hostName, version, hotfix, revision);


        if (checkUsersCredentials(host)) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING DIS AND CYVIVIO USER CREDENTIALS",
                    siteName, hostName, version, hotfix, revision, "");
            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - User credentials are valid",
                    siteName, hostName, null, version, hotfix, revision, 0);
            return callNextOrExit(server, siteName, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
        } else {
            stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                    "[Server Validator] - User credentials are not valid!", "CHECKING DIS AND CYVIVIO USER CREDENTIALS",
                    "Verify Users on this Host");
        }

        // Only the failure branch gets here. By then stopValidation has logged the error, plus a
        // second line when a pair version is given.
        return false;
    }

    /**
     * Checks the DIS user first, then the Cyvivio service user, each against the host name. Both
     * users must be set on the host.
     */
    private boolean checkUsersCredentials(Host host) {
        User disUser = host.getDisUser();
        User cyvivioUser = host.getCyvivioServiceUser();
        // The && operator short-circuits: when the DIS user's check does not return OK, the
        // service user is never checked. The comparison is an exact, case-sensitive match on OK.
        return "OK".equals(HostDetailsChecker.checkCredentials(host.getName(), disUser.getName(), disUser.getPassword()))
                && "OK".equals(HostDetailsChecker.checkCredentials(host.getName(), cyvivioUser.getName(), cyvivioUser.getPassword()));
    }

}
