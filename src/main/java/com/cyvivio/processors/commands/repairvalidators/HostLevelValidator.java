/*
 * Base for host checks arranged as a chain. Each subclass tests one thing and on success calls
 * callNextOrExit. That method forwards the same arguments to next, or returns true when there is
 * no next link. On failure a subclass calls stopValidation and returns false, so the first failing
 * link decides the result.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;

public abstract class HostLevelValidator {
    /**
     * Set by subclass constructors; null makes callNextOrExit return true.
     */
    HostLevelValidator next;

    public abstract boolean isValidated(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                                        String pairVersion, String pairHotfix, String pairRevision);

    boolean callNextOrExit(DisServer server, String siteName, Host host, String version, String hotfix, String revision,
                           String pairVersion, String pairHotfix, String pairRevision) {
        if (next != null) {
            return next.isValidated(server, siteName, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
        } else {
            return true;
        }
    }

    void stopValidation(DisServer server, String siteName, String hostName, String version, String hotfix, String revision,
                        String pairVersion, String pairHotfix, String pairRevision,
                        String message, String stageName, String comment) {
        RepairVersionLog.closeRecord(RepairLevel.ERROR, stageName,
                siteName, hostName, version, hotfix, revision, comment);
        UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision, 0);

        // The second error line for the pair version needs both pairVersion and pairRevision to be
        // non-null; pairHotfix may be null.
        if (pairVersion != null && pairRevision != null) {
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, pairVersion, pairHotfix, pairRevision, 0);
        }
    }
}
