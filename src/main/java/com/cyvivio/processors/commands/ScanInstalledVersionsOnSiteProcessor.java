/*
 * Starts a scan of installed versions across a site's running hosts. The command is accepted only
 * for a READY site that has at least one ACTIVE host. The site then records how many hosts will be
 * scanned, takes the START_SCAN_VERSIONS status change, is saved, and clients are notified.
 * Non-active hosts are reported in a warning balloon and in per-host log records. Scan messages
 * then go out asynchronously, one transaction per host. A send failure is reported, and the site
 * is marked scan-completed when it has no operations left in progress.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.ScanInstalledVersionsOnSite;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

/**
 * Processor for ScanInstalledVersionsOnSite command.
 */
public class ScanInstalledVersionsOnSiteProcessor extends ServerCommandProcessor {

    public ScanInstalledVersionsOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        ScanInstalledVersionsOnSite sv = (ScanInstalledVersionsOnSite) command;
        String siteName = sv.getCyvivioSite();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // Only READY is accepted; any other status cancels the command without changing the site.
        if (status != SiteStatus.READY) {
            entityProblemNotification(siteName, String.format("[Server] - Scan Installed Versions on Site [%s] was canceled because Site Status is [%s]",
                siteName, status), null, "ALL", null, null, null);
            return;
        }
        // Reloads hosts so the ACTIVE filter sees current statuses.
        site.loadHosts(true, new Class[0]);
        List<Host> activeHosts = site.getHosts().stream().filter(host -> (host.getStatus() == HostStatus.ACTIVE)).collect(Collectors.toList());
        if (activeHosts.isEmpty()) {
            entityProblemNotification(siteName, String.format("[Server] - Scanning version on Site [%s] was canceled because (running) hosts are absent", siteName), null, "ALL", null, null, null);
            return;
        }
        // The counter equals the number of hosts that will be messaged, for example 3 when 3 of 5
        // hosts are ACTIVE.
        site.setCounterForScanningHosts(activeHosts.size());
        // The status change is saved and clients notified before any message is sent, since
        // sending happens later on another thread.
        site.setStatus(SiteStatus.ChangeCommand.START_SCAN_VERSIONS);
        site.save();
        notifyClientsAboutChanges(site);
        // The omitted hosts are exactly the hosts left out by the ACTIVE filter above.
        List<Host> omittedHosts = site.getHosts().stream().filter(host -> (host.getStatus() != HostStatus.ACTIVE)).collect(Collectors.toList());
        if (!omittedHosts.isEmpty()) {
            sendBalloon(LogLevel.WARNING, String.format("DIS agent on running hosts only scan versions. Site [%s]. %s hosts are omitted: %s", siteName, omittedHosts
                .size(), omittedHosts.stream().map(Host::getName).collect(Collectors.joining(","))));
            for (Host host : omittedHosts)
                UserLogDetail.createRecord(LogLevel.WARNING, "Scanning version is omitted because host status is not RUNNING", siteName, host.getName(), null, null, null, null, 100);
        }
        sendScanVersionsMessageToAllHosts(site, activeHosts);
    }

    /**
     * Returns at once; each host gets its own transaction, so a failure rolls back only that
     * host's work and the loop goes on to the next host.
     */
    private void sendScanVersionsMessageToAllHosts(Site site, List<Host> activeHosts) {
        CompletableFuture.runAsync(new LoggedRunnable(() -> {
            for (Host host : activeHosts) {
                try {
                    this.utx.begin();
                    this.utx.setTransactionTimeout(120);
                    sendScanVersionsMessageToHost(site, host);
                    this.utx.commit();
                } catch (Exception e) {
                    this.logger.error(e.getMessage(), e);
                    try {
                        // A failed rollback is only logged, so one bad host cannot stop the
                        // remaining sends.
                        this.utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        this.logger.error(se.getMessage(), se);
                    }
                }
            }
        }));
    }

    private void sendScanVersionsMessageToHost(Site site, Host host) throws SQLException {
        String siteName = site.getName();
        String hostName = host.getName();
        // The maximum execution time comes from the server's MXBean configuration and travels
        // inside each scan message.
        long maxTimeExecutionSec = DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec();
        try {
            this.server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new ScanInstalledVersionsOnHostMessage(siteName, maxTimeExecutionSec)), hostName);
            String msg = String.format("[Server] - Scan Installed Versions Command was sent to Host [%s]...", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, null, null, null, 0);
        } catch (IOException | JMSException e) {
            this.logger.error(e.getMessage(), e);
            String msg = String.format("[Server] - Sending the Scan Installed Versions Command to Site [%s] failed: %s", siteName, e.getMessage());
            String balloonMessage = String.format("[Server] - Sending the Scan Installed Versions Command to Site [%s] failed: %s", siteName, e.getClass().getSimpleName());
            entityProblemNotification(siteName, msg, balloonMessage, hostName, null, null, null);
            // If no other operations remain in progress, the site is moved to scan completed so it
            // does not stay in scanning after the failure.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.SCAN_VERSIONS_IS_COMPLETED);
                site.save();
                notifyClientsAboutChanges(site);
            }
        }
    }
}
