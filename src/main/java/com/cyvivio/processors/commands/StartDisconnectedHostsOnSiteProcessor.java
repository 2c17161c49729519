/*
 * Reinstalls the agent on hosts of a site whose status is NOT_CONNECTED or CREATED. The command
 * names the site and optionally host IDs, and an empty ID set selects every loaded host. The work
 * runs asynchronously: each eligible host gets its own user transaction that marks it INSTALLING,
 * stops and deletes the old service, queues an InstallOrUpdateAgentOnHost command, logs a warning
 * and commits. A failure on one host rolls back that transaction and the loop continues, and
 * clients are notified about hosts and the site after the loop.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;
import com.cyvivio.servercommands.StartDisconnectedHostsOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class StartDisconnectedHostsOnSiteProcessor extends ServerCommandProcessor {
    public StartDisconnectedHostsOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException, IOException, JMSException {
        StartDisconnectedHostsOnSite sdh = (StartDisconnectedHostsOnSite) command;
        String siteName = sdh.getCyvivioSite();
        // Copying into a HashSet makes each contains check constant-time and collapses duplicate
        // IDs.
        Set<Long> filterIds = new HashSet<>(sdh.getHostIds());

        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(
                    siteName,
                    String.format("[Server] - Site [%s] is not in database", siteName),
                    null,
                    siteName,
                    null, null, null);
            return;
        }
        site.loadHosts(true);
        // IDs that match no host of this site are ignored, so a filter naming only foreign hosts
        // yields an empty list and no work.
        List<Host> hosts = filterIds.isEmpty()
                ? site.getHosts()
                : site.getHosts().stream().filter(h -> filterIds.contains(h.getId())).collect(Collectors.toList());
        startOrReInstallAgentOnDisconnectedHosts(site, hosts);
    }

    private void startOrReInstallAgentOnDisconnectedHosts(Site site, List<Host> hosts) {
        String siteName = site.getName();
        CompletableFutureEx cfe = new CompletableFutureEx(hosts.size());
        cfe.runAsync(new LoggedRunnable(() -> {
            try {
                for (Host host : hosts) {
                    try {
                        String hostName = host.getName();
                        // Hosts in any other status are passed over without a log entry.
                        if (host.getStatus() == HostStatus.NOT_CONNECTED
                                || host.getStatus() == HostStatus.CREATED) {
                            // start separated transaction to ensure atomicity of multiple operations
                            utx.begin();
                            utx.setTransactionTimeout(120);
                            // The new status is saved inside the transaction, so a later failure
                            // for this host rolls the status change back.
                            host.initStatus(HostStatus.INSTALLING);
                            host.save();
    
                            // stop and delete the old DIS Service
                            ApproveSiteConfigurationProcessor.stopAndDeleteAgentAsService(hostName,
                                    host.getDisUser().getName(),
                                    host.getDisUser().getPassword());
                            // The install command is queued while the transaction is still open,
                            // before the commit below.
                            server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(
                                    new InstallOrUpdateAgentOnHost(siteName, hostName)));
                            String msg = String.format("[Server] - Re-installing Agent on Host [%s]!", hostName);
                            UserLogDetail.createRecord(
                                    LogLevel.WARNING, msg, siteName, host.getName(),
                                    null, null, null, null, 100);
                            sendBalloon(LogLevel.WARNING, msg);
                            // The commit is reached only after every step for this host has
                            // succeeded.
                            utx.commit();
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        try {
                            // The rollback's own failures are caught and logged so one host's
                            // problem does not stop the remaining hosts.
                            utx.rollback();
                        } catch (SystemException | IllegalStateException se) {
                            logger.error(se.getMessage(), se);
                        }
                    }
                }
                // These notifications are sent once, after all hosts, whether or not any host was
                // eligible or succeeded.
                notifyClientsAboutChanges(new Host());
                notifyClientsAboutChanges(site);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                try {
                    utx.rollback();
                } catch (SystemException | IllegalStateException se) {
                    logger.error(se.getMessage(), se);
                }
            }
        }));
    }
}
