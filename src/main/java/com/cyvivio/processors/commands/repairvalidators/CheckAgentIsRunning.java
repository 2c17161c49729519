/*
 * Checks that the agent on a host is running and tries to start it when it is not, as one step in
 * a chain of host validators. isValidated writes user log and repair log records around the check.
 * It then either passes the possibly reloaded host to callNextOrExit, or calls stopValidation with
 * a hint and returns false.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.processors.commands.InstallOrUpdateAgentOnHostProcessor;
import com.cyvivio.server.DisServer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host-level validator in the chain. It passes to the next validator when the agent on the host is
 * active; otherwise it stops validation with a hint to start CyvivioInstallerService.
 */
public class CheckAgentIsRunning extends HostLevelValidator {

    private static final Logger logger = LoggerFactory.getLogger(CheckAgentIsRunning.class);

    public CheckAgentIsRunning(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision, String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Checking Agent...",
                siteName,hostName,null,version,hotfix,revision,0);

        // The repair record opened as CHECKING is closed as OK only on success; on failure
        // stopValidation receives the same stage name.
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING AGENT RUNNING", siteName, hostName, version, hotfix, revision);
        Host running = checkAgentIsRunning(siteName, host);
        if (running != null) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING AGENT RUNNING", siteName, hostName, version, hotfix, revision, "");

            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Agent is running",
                    siteName,hostName,null,version,hotfix,revision,0);

            // The host returned by the check, not the argument, goes down the chain, so later
            // validators read the status loaded after any start attempt.
            return callNextOrExit(server,siteName,running,version,hotfix,revision,pairVersion,pairHotfix,pairRevision);
        }

        stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                "[Server Validator] - Agent is not running","CHECKING AGENT RUNNING","Starting CyvivioInstallerService on Host");

        return false;
    }


    /** The host with its status after the check (the next validators read it), or null when the agent is not running. */
    private Host checkAgentIsRunning(String siteName, Host host) {
        if (host == null) {
            return null;
        }

        // An already ACTIVE host is returned at once, with no start attempt and no wait.
        if (host.getStatus() == HostStatus.ACTIVE) {
            return host;
        }

        try {
            startAgentOnHost(host, siteName);
            // Waits a fixed 25 seconds for the agent to come up, blocking this thread, before the
            // host is reloaded.
            Thread.sleep(25000);
        } catch (IOException e) {
            // A failed start is only logged; the reload below still decides the result.
            logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on to reload the host without waiting further.
            Thread.currentThread().interrupt();
        }

        // Reloading by site and host name picks up the current status; a host no longer found
        // counts as not running.
        host = Host.loadByName(siteName, host.getName());
        if (host == null) {
            return null;
        }

        return host.getStatus() == HostStatus.ACTIVE ? host : null;
    }

    private void startAgentOnHost(Host host, String siteName) throws IOException, InterruptedException {
        InstallOrUpdateAgentOnHostProcessor.wmiSetupAndStartAgentOnRemoteHost(host,siteName);
    }
}
