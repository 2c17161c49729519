/*
 * Resolves the host name and tests reachability with InetAddress.isReachable, waiting up to
 * NETWORK_PING_TIMEOUT_MSEC. A reachable host is logged as OK and passed on through
 * callNextOrExit. An unreachable host ends the chain through stopValidation with the same message
 * and stage, as does an IOException from name resolution or the probe.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;

import java.io.IOException;
import java.net.InetAddress;

public class IsHostAvailableOnNetwork extends HostLevelValidator {
    /**
     * Passed straight to isReachable, which takes its timeout in milliseconds.
     */
    private static final int NETWORK_PING_TIMEOUT_MSEC = 3000; // 3 seconds

    public IsHostAvailableOnNetwork(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    @Override
    public boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                               String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        String msg = String.format("[Server Validator] - Checking Host [%s] availability...", hostName);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING HOST AVAILABILITY", siteName, hostName, version, hotfix, revision);
        try {
            // For a name that cannot be resolved, getByName throws UnknownHostException, a
            // subclass of IOException, so that case lands in the catch below.
            InetAddress inet = InetAddress.getByName(hostName);
            // Returns false when no reply arrives within the timeout, and the host is then
            // reported as not available.
            if (inet.isReachable(NETWORK_PING_TIMEOUT_MSEC)) {
                RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING HOST AVAILABILITY",
                        siteName, hostName, version, hotfix, revision, "");
                msg = String.format("[Server Validator] - Host [%s] is available", hostName);
                UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
                return callNextOrExit(server, siteName, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
            } else {
                msg = String.format("[Server Validator] - Host [%s] is not available", hostName);
                stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                        msg, "CHECKING HOST AVAILABILITY", "Checking Host");
                return false;
            }
        } catch (IOException x) {
            msg = String.format("[Server Validator] - Host [%s] is not available", hostName);
            stopValidation(server, siteName, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision,
                    msg, "CHECKING HOST AVAILABILITY", "Checking Host");
        }
        // Reached from the catch after stopValidation, and from no other path.
        return false;
    }
}
