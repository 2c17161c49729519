/*
 * Handles a request to retry a version installation on selected hosts of a site.
 * processTargetCommand loads the site and resolves the target version. It only proceeds when the
 * site's initial operation is INSTALL and that version is still INSTALLING or RETRYING. In that
 * case restartVersionInstallationOnHosts reloads the site's hosts and matches them against the
 * requested names. It then sends each matched host the same repair message and marks the requested
 * hosts as restarted. Clients are notified of the site afterwards in both the retry and the
 * already-finished case.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.RepeatVersionInstallationOnHosts;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.jms.JMSException;

/**
 * Processor for RepeatVersionInstallationOnHosts command.
 */
public class RepeatVersionInstallationOnHostsProcessor extends ServerCommandProcessor {

    public RepeatVersionInstallationOnHostsProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        RepeatVersionInstallationOnHosts rvoh = (RepeatVersionInstallationOnHosts) command;
        String siteName = rvoh.getCyvivioSite();
        List<String> hosts = rvoh.getHosts();
        String version = rvoh.getVersion();
        String hotfix = rvoh.getHotfix();
        String revision = rvoh.getRevision();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, version, hotfix, revision);
            return;
        }
        VersionInfo targetVersion = site.getCyvivioVersion(version, hotfix, revision);
        VersionStatus status = targetVersion.getStatus();
        String initOperationName = site.getInitialOperationName(targetVersion);
        // The retry is allowed only while installation is still open; any other initial operation
        // or status logs a WARNING record with value 100 instead of failing the command.
        if (initOperationName.equals("INSTALL") && (status == VersionStatus.INSTALLING || status == VersionStatus.RETRYING)) {
            // This record and the warning below are filed under the server's own site and name,
            // not the target site; per-host records are written later in the retry loop.
            UserLogDetail.createRecord(LogLevel.INFO,
                String.format("[Server] - Retry Version installation on [%s] Host(s)", hosts.size()),
                this.server.getSite(), this.server.getName(), null, version, hotfix, revision, 0);
            restartVersionInstallationOnHosts(site, hosts, version, hotfix, revision);
        } else {
            UserLogDetail.createRecord(LogLevel.WARNING,
                "[Server] - You try to restart Version installation on Hosts, but installation on Site is already finished",
                this.server.getSite(), this.server.getName(), null, version, hotfix, revision, 100);
        }
        // Runs on both branches, so clients refresh the site even when the retry was refused.
        notifyClientsAboutChanges(site);
    }

    /**
     * Failures from building or sending messages are caught here and reported as an ERROR log
     * record plus a balloon, so they never reach the caller's transaction handling.
     */
    private void restartVersionInstallationOnHosts(Site site, List<String> hostNames, String version, String hotfix, String revision) {
        String siteName = site.getName();
        try {
            List<Host> hosts = filterHostsFromSite(site, hostNames);
            // One repair message, tagged with the current operation id, is built once and reused
            // for every host.
            AgentCommandMessageWrapper installMessage = site.getVersionRepairAgentMessage(OperationIDStorage.getId());
            hosts.forEach(host -> {
                // Each host gets its message before its INFO record is written; if a send throws,
                // the hosts already handled keep their messages and the loop stops.
                sendRepairMessageToFailedHost(siteName, host, installMessage, version, hotfix, revision);
                UserLogDetail.createRecord(LogLevel.INFO,
                    String.format("[Server] - Retry Version installation on Host [%s] started", host.getName()),
                    siteName, host.getName(), null, version, hotfix, revision, 0);
            });
            // Receives the requested names, not the filtered hosts, and is skipped when any send
            // above throws.
            site.updateRestartedVersionInstallationHostsStatus(hostNames, version, hotfix, revision);
        } catch (JMSException | IOException e) {
            this.logger.error(e.getMessage(), e);
            String errMsg = String.format("[Server] - Can not retry Version installation on Hosts: %s", e.getMessage());
            UserLogDetail.createRecord(LogLevel.ERROR, errMsg, this.server.getSite(), this.server.getName(), null, version, hotfix, revision, 100);
            sendBalloon(LogLevel.ERROR, errMsg);
        }
    }

    /**
     * Reloads hosts first so matching sees current data; the result keeps the site's host order,
     * drops names the site does not have, and lists a host once even if its name is requested
     * twice.
     */
    private List<Host> filterHostsFromSite(Site site, List<String> hostNames) {
        site.loadHosts(true);
        List<Host> allHosts = site.getHosts();
        return allHosts.stream()
            .filter(host -> hostNames.stream().anyMatch(hName -> host.getName().equals(hName)))
            .collect(Collectors.toList());
    }
}
