/*
 * Handles a server command that repairs the installed versions of a site by queueing one repair
 * command per chosen version for agents. After confirming the site exists and has versions, it
 * marks the site as being repaired, saves it and notifies clients. Then, for each chosen version,
 * it records an operation, repairs the installed version for the given hosts, saves an add-version
 * message and puts a RepairVersionOnSite command on the queue. The site is set back to READY once
 * all commands are queued, not when agents finish. Queueing failures are reported per version and
 * do not stop the loop, while exceptions from preparing a version propagate out of the processor.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.RepairSite;
import com.cyvivio.servercommands.RepairVersionOnSite;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.jms.JMSException;

public class RepairSiteProcessor extends ServerCommandProcessor {

    public RepairSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException, IOException, JMSException {
        RepairSite rs = (RepairSite) command;
        String siteName = rs.getCyvivioSite();
        boolean fullRepairAll = rs.isFullRepairAll();
        List<String> hostNames = rs.getHostNames();

        //Verify that Site is in DB
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, null, null, null);
            return;
        }

        //Verify it is possible
        VersionInfo av = site.getActiveVersion();
        List<VersionInfo> versions = site.getVersions();
        // An empty version list ends the command before the site status is touched, so no repair
        // state is ever saved for such a site.
        if (versions.isEmpty()) {
            entityProblemNotification(siteName, String.format("[Server] - no versions on Site[%s]. Nothing to repair!", siteName), null, siteName, null, null, null);
            return;
        }

        //Start of repair
        site.setStatus(SiteStatus.ChangeCommand.START_REPAIR_SITE);
        site.save();
        String message = String.format("[Server] - Start Site [%s] repair...", siteName);
        UserLogDetail.createRecord(LogLevel.INFO, message, siteName, "ALL", null, null, null, null, 0);
        notifyClientsAboutChanges(site);

        // The call is made only when an active version exists alongside at least one other, for
        // example two versions with one active. A lone version or no active version skips it.
        if (av != null && versions.size() > 1) {
            site.updateActiveVersionOperationId(av);
        }

        if (fullRepairAll) {
            //Full repair for all versions
            for (VersionInfo v : versions) {
                prepareRepair(site, v, hostNames);
                fullRepairVersion(site, v);
            }
        } else {
            //Full repair for ACTIVE version, or for all versions if none is active
            if (av != null) {
                // Without fullRepairAll, versions A and B with B active repair only B. With no
                // active version, both are repaired, exactly as in the full branch.
                prepareRepair(site, av, hostNames);
                fullRepairVersion(site, av);
            } else {
                for (VersionInfo v : versions) {
                    prepareRepair(site, v, hostNames);
                    fullRepairVersion(site, v);
                }
            }
        }

        site.initStatus(SiteStatus.READY);
        site.save();
        message = String.format("[Server] - Site [%s] repaired successfully", siteName);
        UserLogDetail.createRecord(LogLevel.INFO, message, siteName, "ALL", null, null, null, null, 100);
        notifyClientsAboutChanges(site);
    }

    private void prepareRepair(Site site, VersionInfo vi, List<String> hostNames) throws IOException, JMSException {
        server.initUserLogOperationRecord("PREPARE VERSION REPAIR [IN THE FRAMEWORK OF REPAIR SITE]", "DIS_SERVER", server.getName(),
                site != null ? site.getName() : server.getSite(), "ALL", "SERVER_CALL", vi.getVersion(), vi.getHotfix(), vi.getRevision());
        site.repairInstalledVersion(vi, hostNames);
        site.createAddVersionMessageAndSaveIntoVersionOperation(server, vi);
    }

    private void fullRepairVersion(Site site, VersionInfo vi) {
        retryOperationForVersion(site, vi.getVersion(), vi.getHotfix(), vi.getRevision());
    }

    private void retryOperationForVersion(Site site, String version, String hotfix, String revision) {
        try {
            // The last operation ID recorded for this version is carried inside the repair
            // command.
            String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
            String originalOperationId = OperationIDStorage.getId();
            // The thread's current operation ID is saved and cleared before the put, then restored
            // after it. The put therefore runs with no operation ID set, while the caller's ID is
            // back in place for the rest of processing.
            OperationIDStorage.clearOperationId();
            server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(new RepairVersionOnSite(site.getName(), operationId, version, hotfix, revision)));
            OperationIDStorage.setId(originalOperationId);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Cannot place the retry Command Message in queue: %s", e.getMessage());
            // The balloon shows only the exception's class name, whereas the logged and detailed
            // messages carry its text. The version fields tie the report to the version whose
            // command failed.
            String balloonMessage = String.format("[Server] - Cannot place the retry Command Message in queue: %s", e.getClass().getSimpleName());
            entityProblemNotification(site.getName(), message, balloonMessage, "ALL", version, hotfix, revision);
        }
    }
}
