package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AbortInstallationVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.AbortInstallationVersionOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.SystemException;

/**
 * Processor for processing of AbortInstallationVersionOnSite commands.
 */
public class AbortInstallationVersionOnSiteProcessor extends ServerCommandProcessor {

    public AbortInstallationVersionOnSiteProcessor(DisServer server) {
        super(server);
    }

    /**
     * Checks, in order, that the Site exists, has status READY or IN_WORK and has Hosts. Each
     * failure reports a problem and returns before anything is sent or saved.
     */
    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        AbortInstallationVersionOnSite avios = (AbortInstallationVersionOnSite) command;
        String siteName = avios.getCyvivioSite();
        String version = avios.getVersion();
        String hotfix = avios.getHotfix();
        String revision = avios.getRevision();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, version, hotfix, revision);
            return;
        }
        SiteStatus status = site.getStatus();
        // Any other status, null included, cancels the abort; the problem is reported against ALL
        // rather than the Site name.
        if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
            String message = String.format("[Server] - Installation on Site [%s] was canceled because Site Status is [%s]", siteName, status);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        site.loadHosts(true); //load all Hosts from base
        List<Host> hosts = site.getHosts();
        if (hosts.isEmpty()) {
            entityProblemNotification(siteName, String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null,
                    siteName, version, hotfix, revision);
            return;
        }

        //Check whether Server Work in progress and if Yes - Abort the Server Work on Site
        String hostName = site.serverWorkInProgressForHost(version, hotfix, revision);
        // A null name means no server work is running for this Version, and the abort goes
        // straight to the Hosts.
        if (hostName != null) {
            Host host = Host.loadByName(siteName, hostName);
            if (host == null) {
                String message = String.format("[Server] - Cannot find Host [%s] in database", hostName);
                entityProblemNotification(siteName, message, null, hostName, version, hotfix, revision);
            } else {
                VersionInfo abortedVersion = host.getCyvivioVersion(version, hotfix, revision);
                // Only a running DB upgrade is marked failed, and only if abortServerWork
                // succeeds; for any other operation abortServerWork is not called at all.
                if (abortedVersion.getLastOperationName() == VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE &&
                        site.abortServerWork(version, hotfix, revision)) {

                    abortedVersion.initStatus(VersionStatus.CYVIVIO_DB_UPGRADE_FAILED);

                    host.save();
                    notifyClientsAboutChanges(host);

                    // The Site leaves its operation status only when no other operation on it is
                    // still running.
                    if (!site.areThereOperationsInProgress()) {
                        site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                        site.save();
                        notifyClientsAboutChanges(site);
                    }
                }
            }
        }

        //Form AbortInstallationMessage
        AbortInstallationVersionMessage abortVersionInstallationMessage =
                new AbortInstallationVersionMessage(siteName, version, hotfix, revision,
                        DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());

        //Wrap AbortInstallationMessage
        AgentCommandMessageWrapper wrappedMessage = null;
        // If wrapping fails, nothing is sent and no operation records are created, but server work
        // aborted above stays aborted.
        try {
            wrappedMessage = new AgentCommandMessageWrapper(abortVersionInstallationMessage);
        } catch (IOException e) {
            String message = String.format("[Server] - Abort installation of Version [%s] failed : %s",
                    Version.getPrintable(version, hotfix, revision), e.getMessage());
            // The balloon carries only the exception class name; the full message goes to the log
            // record.
            String balloonMessage = String.format("[Server] - Abort installation of Version [%s] failed : %s",
                    Version.getPrintable(version, hotfix, revision), e.getClass().getSimpleName());
            entityProblemNotification(siteName, message, balloonMessage, "ALL", version, hotfix, revision);
            return;
        }

        //Create operationOnSite records for Hosts
        for (Host host : hosts) {
            // Every Host gets an ABORTING record under the current operation ID before any send.
            // Hosts whose Version is already ABORTED have theirs closed in
            // processAbortMessageForHost.
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(), version, hotfix, revision, VersionStatus.ABORTING);
        }

        // Sending continues on another thread, so the status below is saved without waiting for
        // any Host.
        sendAbortInstallationToAllHosts(site, hosts, wrappedMessage, version, hotfix, revision);

        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        site.save();
        notifyClientsAboutChanges(site);
    }

    /**
     * Method for sending AbortInstallationMessage to all Hosts.
     *
     * @param site    - target Site.
     * @param hosts   - target Hosts.
     * @param wm      - wrapped AbortInstallationMessage.
     * @param version - version.
     * @param hotfix  - hotfix.
     * @param revision - revision.
     */
    private void sendAbortInstallationToAllHosts(Site site, List<Host> hosts, AgentCommandMessageWrapper wm, String version, String hotfix, String revision) {
        //Create CompletableFuture with batch size equal to the count of hosts
        CompletableFutureEx cfe = new CompletableFutureEx(hosts.size());

        //start a task for processing abort installation in new thread
        cfe.runAsync(new LoggedRunnable(() -> {
            // After the loop, clients are notified once and the wrapped message is stored,
            // whatever happened to individual Hosts.
            String siteName = site.getName();
            for (Host host : hosts) {
                // Each Host runs in its own XA transaction, so a failure rolls back only that
                // Host's changes and the loop moves on.
                try {
                    // begin XA transaction
                    utx.begin();
                    utx.setTransactionTimeout(120);

                    processAbortMessageForHost(siteName, host, wm, version, hotfix, revision);

                    utx.commit();
                } catch (Exception e) {
                    // Any exception is logged and swallowed so the remaining Hosts are still
                    // processed; a failed rollback is only logged.
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }

            //send notification about changes to clients
            notifyClientsAboutChanges(new Host());

            //Store AgentCommandMessageWrapper
            site.saveVersionRepairAgentMessage(wm.getContentAsString());
        }));
    }

    /**
     * Method for processing abort of installation for each Host.
     * If the Version is already ABORTED the operation on the Host is closed, otherwise the Version
     * status is switched to abort installation and the abort message is sent to the Host.
     *
     * @param siteName - name of Site.
     * @param host    target Host.
     * @param wm      wrapped message.
     * @param version - version.
     * @param hotfix  - hotfix.
     * @param revision - revision.
     */
    private void processAbortMessageForHost(String siteName, Host host, AgentCommandMessageWrapper wm, String version, String hotfix, String revision) throws SQLException {
        String hostName = host.getName();
        VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);

        // The operation record opened for this Host is closed as ABORTED and nothing is sent.
        if (targetVersion.getStatus() == VersionStatus.ABORTED) {
            //Close Operation On Host
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.ABORTED, LogLevel.INFO);
            return;
        }
        // Status is saved before sending; a send failure then overwrites it with
        // ABORT_INSTALLATION_FAILED and saves again.
        targetVersion.setNewOperation(true);
        targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.ABORT_INSTALLATION);
        host.save();

        sendAbortMessageToHost(siteName, host, wm, targetVersion);
    }

    /**
     * Method sends the wrapped AbortInstallationMessage to the Host.
     *
     * @param siteName - name of Site.
     * @param host     target Host.
     * @param wm       wrapped message.
     * @param vi       - VersionInfo object.
     */
    private void sendAbortMessageToHost(String siteName, Host host, AgentCommandMessageWrapper wm, VersionInfo vi) throws SQLException {

        String hostName = host.getName();
        String version = vi.getVersion();
        String hotfix = vi.getHotfix();
        String revision = vi.getRevision();

        // Only JMSException is handled here; an SQLException propagates to the caller, which rolls
        // back this Host's transaction.
        try {
            server.getMqManager().sendMessageToHost(wm, hostName);
            String msg = String.format("[Server] - Abort Installation of Version [%s] on Host [%s] is in progress...", Version.getPrintable(version, hotfix, revision), host.getName());
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);

        } catch (JMSException e) {
            // A failed send marks the Version, the user log and the operation record as failed,
            // then sends a balloon naming only the exception class.
            vi.setStatusByCommand(VersionStatus.ChangeCommand.ABORT_INSTALLATION_FAILED);
            host.save();
            String msg = String.format("[Server] - Abort Version [%s] installation on Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
            String balloonMessage = String.format("[Server] - Abort Version [%s] installation on Host [%s] failed : %s", Version.getPrintable(version, hotfix, revision), hostName, e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, null, version, hotfix, revision, 100);
            //Close Operation On Host
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }


}
