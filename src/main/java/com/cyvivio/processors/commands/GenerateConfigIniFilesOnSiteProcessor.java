/*
 * Handles a server command that regenerates config.ini files for one version on a site's hosts,
 * optionally limited to a set of host ids. processTargetCommand checks the site, its status, the
 * version, its status, pending operations, target hosts and name servers. It builds one agent
 * message carrying the name servers and the version's current status, and opens a CONFIGURING
 * operation record for every host of the site. It then hands the targeted hosts to a ForkJoinPool,
 * where each host runs in its own transaction that sets GEN_CONFIG_INI and sends the message,
 * while the calling thread saves the repair message and site status.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.GenerateConfigIniFilesMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.GenerateConfigIniFiles;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class GenerateConfigIniFilesOnSiteProcessor extends ServerCommandProcessor {

    public GenerateConfigIniFilesOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException, IOException, JMSException {
        GenerateConfigIniFiles gcif  = (GenerateConfigIniFiles) command;
        String siteName =  gcif.getSite();
        String version = gcif.getVersion();
        String hotfix = gcif.getHotfix();
        String revision = gcif.getRevision();
        Set<Long> filterIds = new HashSet<>(gcif.getIdsForFilter());
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String message = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        SiteStatus status = site.getStatus();
        // Allowed site statuses are READY and IN_WORK; INCONSISTENT is allowed only when a host
        // filter is given. Example: an INCONSISTENT site with ids {3} proceeds, while the same
        // site with no ids is canceled.
        if (status!= SiteStatus.READY &&
                status!= SiteStatus.IN_WORK &&
                (filterIds.isEmpty() || status != SiteStatus.INCONSISTENT)) {
            String message = String.format("[Server] - Generation of [config.ini] files on Site [%s] was canceled " +
                    "because Site Status is [%s]", siteName, status);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        VersionInfo targetVersion = site.getCyvivioVersion(version, hotfix, revision);
        if (targetVersion == null) {
            String message = String.format("[Server] - Cannot find Version [%s] on Site [%s]",
                    Version.getPrintable(version, hotfix, revision), siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        VersionStatus versionStatus = targetVersion.getStatus();
        // A non-empty filter skips this check, so the version may have any status, FAILED
        // included, when a subset of hosts is targeted.
        if (versionStatus != VersionStatus.INSTALLED && versionStatus != VersionStatus.ACTIVE
                && filterIds.isEmpty()) {
            String message = String.format("[Server] - Generation of [config.ini] files for Version [%s] on Site " +
                    "[%s] was canceled because Version Status is [%s]",
                    Version.getPrintable(version, hotfix, revision), siteName, versionStatus);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        if (site.versionOperationsInProgress(version, hotfix, revision)) {
            String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous " +
                    "operation on this Version is not finished",
                    "Generate config.ini", Version.getPrintable(version, hotfix, revision));
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        site.loadHosts(true);
        List<Host> allHosts = site.getHosts();
        // An empty filter targets every host; otherwise only hosts whose ids are in the set.
        List<Host> hosts = filterIds.isEmpty() ? allHosts
                : allHosts.stream().filter(h -> filterIds.contains(h.getId())).collect(Collectors.toList());
        if (hosts.isEmpty()) {
            String message = String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty",
                    siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        // Name servers are looked up over the full host list rather than the filtered one; an
        // empty result cancels the operation.
        String[] nameServers = getNameServers(allHosts);
        if (nameServers.length == 0) {
            String message = String.format("[Server] - Operation canceled due to missing Name Servers on Site [%s]",
                    siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        // Re-reads the same status as targetVersion above; the agent receives it as the source
        // status.
        VersionStatus sourceStatus = site.getCyvivioVersion(version, hotfix, revision).getStatus();
        GenerateConfigIniFilesMessage generateConfigIniMessage = new GenerateConfigIniFilesMessage(siteName,
                version, hotfix, revision, nameServers, sourceStatus,
                DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());
        AgentCommandMessageWrapper wm;
        try {
            wm = new AgentCommandMessageWrapper(generateConfigIniMessage);
        } catch (IOException e) {
            String message = String.format("[Server] - Adding Version [%s] failed: %s",
                    Version.getPrintable(version, hotfix, revision), e.getMessage());
            entityProblemNotification(site.getName(), message, message, "ALL", version, hotfix, revision);
            return;
        }
        // Records are opened for every host of the site, including those outside the filter;
        // closeFakeOperations later receives both the targeted and the full host lists.
        for (Host host : allHosts) {
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(), version, hotfix, revision, VersionStatus.CONFIGURING);
        }
        // Returns as soon as the task is submitted, so the site save below can happen while
        // per-host transactions are still running.
        sendGenerateConfigIniMessageToAllHosts(siteName, hosts, wm, version, hotfix, revision);
        site.saveVersionRepairAgentMessage(wm.getContentAsString());
        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        site.save();
        closeFakeOperations(hosts, version, hotfix, revision, allHosts, siteName);
        notifyClientsAboutChanges(site);
    }

    /**
     * Sends the message to each target host in parallel on a new ForkJoinPool whose parallelism
     * equals the host count. The caller has already ensured hosts is non-empty, and a ForkJoinPool
     * cannot have zero parallelism. Running parallelStream from a task of this pool keeps the
     * stream's work on this pool instead of the common one. Each host gets its own begin and
     * commit, so one host's failure rolls back only its own changes, and clients are notified once
     * every host is done.
     */
    private void sendGenerateConfigIniMessageToAllHosts(String siteName, List<Host> hosts,
                                                   AgentCommandMessageWrapper wm, String version,
                                                   String hotfix, String revision) {
        ForkJoinPool fjp = new ForkJoinPool(hosts.size());
        fjp.submit(new LoggedRunnable(() -> {
            hosts.parallelStream().forEach(host -> {
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);
                    sendGenerateConfigIniMessageToHost(siteName, host, wm, version, hotfix, revision);
                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            });
            notifyClientsAboutChanges(new Host());
        }));
    }

    /**
     * Reloads the host's versions, marks the target version with a new GEN_CONFIG_INI operation,
     * saves the host and sends the agent message. A missing version or a JMSException closes the
     * host's CONFIGURING record as FAILED with ERROR. A SQLException propagates to the caller,
     * which rolls back this host's transaction.
     */
    private void sendGenerateConfigIniMessageToHost(String siteName, Host host,
                                                    AgentCommandMessageWrapper wm, String version,
                                                    String hotfix, String revision) throws SQLException {
        String hostName = host.getName();
        try {
            host.loadCyvivioVersions();
            VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
            if (targetVersion == null) {
                String message = String.format("[Server] - Cannot find Version [%s] on Host [%s]",
                        Version.getPrintable(version, hotfix, revision), hostName);
                entityProblemNotification(siteName, message, null, hostName, version, hotfix, revision);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                return;
            }
            targetVersion.setNewOperation(true);
            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.GEN_CONFIG_INI);
            // The host is saved with GEN_CONFIG_INI before the send, and a JMSException is caught
            // here so the caller still commits. The GEN_CONFIG_INI status therefore stays saved
            // while the record is closed as FAILED.
            host.save();
            server.getMqManager().sendMessageToHost(wm, hostName);
            String message = String.format("[Server] - Start generating [config.ini] file for Version [%s] on Host [%s]...",
                    Version.getPrintable(version, hotfix, revision), hostName);
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 0);
        } catch (JMSException e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Generation of [config.ini] file for Version [%s] on " +
                    "Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
            String balloonMessage = String.format("[Server] - Generation of [config.ini] file for Version [%s] on " +
                    "Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName,
                    e.getClass().getSimpleName());
            entityProblemNotification(siteName, message, balloonMessage, hostName, version, hotfix, revision);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
        }
    }
}
