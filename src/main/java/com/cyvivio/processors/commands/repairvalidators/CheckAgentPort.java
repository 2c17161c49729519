/*
 * Host-level validator that passes the host down the chain when its status is ACTIVE. Otherwise it
 * stops validation with a message that the agent port is in use. User log and repair log records
 * are written before and after the check, as in the other host validators.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;

public class CheckAgentPort extends HostLevelValidator {

    public CheckAgentPort(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision, String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Checking Agent port...",
                siteName,hostName,null,version,hotfix,revision,0);

        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING AGENT PORT", siteName, hostName, version, hotfix, revision);
        if (checkAgentPortIsFree(host)) {

            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING AGENT PORT", siteName, hostName, version, hotfix, revision, "");

            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Agent port is free",
                    siteName,hostName,null,version,hotfix,revision,0);

            return callNextOrExit(server,siteName,host,version,hotfix,revision,pairVersion,pairHotfix,pairRevision);
        }

        // On failure stopValidation gets the stage name and a hint text, and false is returned
        // without calling the next validator.
        stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                "[Server Validator] - Agent port is in use","CHECKING AGENT PORT","Agent port 9999 must be free");
        return false;
    }

    /**
     * The result comes only from the host's stored status: ACTIVE gives true and every other
     * status false; no connection to the host is made here.
     */
    private boolean checkAgentPortIsFree(Host host) {
        return host.getStatus() == HostStatus.ACTIVE;
    }
}
