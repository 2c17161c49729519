/*
 * Retries a failed version operation on a site's hosts. processTargetCommand rejects the request
 * unless the setup repository is unlocked, the site exists with READY or IN_WORK status, and the
 * target version is FAILED. A version in CYVIVIO_DB_UPGRADE_FAILED instead gets an asynchronous
 * database upgrade. Otherwise each host is given a RETRYING record. Hosts with no failed version
 * in the parent operation are closed at once, and the rest pass site-level and then per-host
 * validators before the stored agent message is re-sent on a background task. Whenever no
 * operations remain in progress, the site status is moved to VERSION_OPERATION_IS_COMPLETED, and
 * this check is repeated at every point where work can finish.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.processors.commands.repairvalidators.CheckAgentIsRunning;
import com.cyvivio.processors.commands.repairvalidators.CheckAgentPort;
import com.cyvivio.processors.commands.repairvalidators.CheckDiskSpace;
import com.cyvivio.processors.commands.repairvalidators.CheckOsCompatibility;
import com.cyvivio.processors.commands.repairvalidators.CheckUserCredentials;
import com.cyvivio.processors.commands.repairvalidators.HostLevelValidator;
import com.cyvivio.processors.commands.repairvalidators.IsHostAvailableOnNetwork;
import com.cyvivio.processors.commands.repairvalidators.IsHostInSiteConfiguration;
import com.cyvivio.processors.commands.repairvalidators.IsMfSetupFileInRepository;
import com.cyvivio.processors.commands.repairvalidators.IsRepositorySharedOnNetwork;
import com.cyvivio.processors.commands.repairvalidators.IsSetupFileInRepository;
import com.cyvivio.processors.commands.repairvalidators.SiteLevelValidator;
import com.cyvivio.processors.commands.repairvalidators.ValidateOnAgentSide;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.protocol.SwitchVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.servercommands.RepairVersionOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.apache.commons.lang3.StringUtils;

/**
 * Command processor for RepairVersionOnSite. It relies on the inherited server, utx (user
 * transaction) and logger members and on the inherited notification helpers, none of which are
 * declared here.
 */
public class RepairVersionOnSiteProcessor  extends ServerCommandProcessor {


    public RepairVersionOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws  SQLException, IOException, JMSException, SystemException {

        // The cast throws ClassCastException for any other Message type, so only
        // RepairVersionOnSite commands may be routed to this processor.
        RepairVersionOnSite rv = (RepairVersionOnSite) command;

        String siteName = rv.getCyvivioSite();
        String operationId = rv.getRepairingOperationId();

        String version = rv.getVersion();
        String hotfix = rv.getHotfix();
        String revision = rv.getRevision();

        // The lock check runs before any database read, so a locked repository stops the request
        // even for an unknown site. Here the same text is passed as both the log message and the
        // balloon message.
        if (server.getRepositoryManager().isSetupRepositoryLocked()) {
            String message = String.format("[Server] - Currently, the setup repository [%s] is locked. Operation stopped. Maybe torrent indexing works now. Try to repeat your operation later", server.getRepositoryManager().getPath());
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }

        Site site = Site.loadByName(siteName);
        if (site == null) {

            // Unlike the lock case, a null balloon message is passed here, as in the other early
            // exits below.
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", version, hotfix, revision);
            return;
        }

        SiteStatus siteStatus = site.getStatus();
        // Only READY and IN_WORK sites may be repaired; any other status ends the request after
        // one notification.
        if (siteStatus != SiteStatus.READY && siteStatus != SiteStatus.IN_WORK) {
            String message = String.format("[Server] - Version repair on Site [%s] was canceled because Site Status is [%s]",siteName, siteStatus);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }

        // The version is matched on the full version/hotfix/revision triple from the command, and
        // the same triple is used for every later lookup and record.
        VersionInfo targetVersion = site.getCyvivioVersion(version, hotfix, revision);
        if (targetVersion == null) {
            String message = String.format("[Server] - Cannot find Version on Site [%s]", siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }
        
        VersionStatus versionStatus = targetVersion.getStatus();
        // A failed database upgrade is repaired separately from host work. The upgrade runs on a
        // background task with target status ACTIVE, and this method returns without waiting for
        // it, so its exceptions are only logged and never reach the caller.
        if (versionStatus == VersionStatus.CYVIVIO_DB_UPGRADE_FAILED) {
            // Repair DB
            CompletableFuture.runAsync(new LoggedRunnable(() -> {
                try {
                    server.upgradeCyvivioDatabase(siteName,
                            version,
                            hotfix,
                            revision,
                            VersionStatus.ACTIVE,
                            false,
                            false,
                            false,
                            false);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

            }));
            return;

        }   else if (versionStatus !=  VersionStatus.FAILED) {

            String message = String.format("[Server] - Version repair on Site [%s] was canceled because Version Status is [%s]",siteName, versionStatus);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }

        // Only the hosts tied to the repaired operation ID are retried; an empty list means there
        // is nothing to repair.
        List<Host> hosts = site.loadHostsForOperation(operationId);
        if (hosts.isEmpty()) {
            String message = String.format("[Server] - No suitable Hosts for Operation ID [%s] on Site [%s]", operationId, siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }

        AgentCommandMessageWrapper wrappedMessage;
        try {
            // The agent message stored for the original operation is replayed. For an
            // AddVersionMessage, the site version is found with a null-safe, case-insensitive
            // match (two null hotfixes count as equal), and a freshly built MF message is attached
            // and rewrapped. If no version matches, the stored message is sent unchanged.
            wrappedMessage = site.getVersionRepairAgentMessage(operationId);
            if (wrappedMessage.getContent() instanceof AddVersionMessage) {
                Optional<VersionInfo> versionObj = site.getVersions().stream().filter(x -> StringUtils.equalsIgnoreCase(x.getVersion(), version)
                        && StringUtils.equalsIgnoreCase(x.getHotfix(), hotfix)
                        && StringUtils.equalsIgnoreCase(x.getRevision(), revision)).findFirst();
                if (versionObj.isPresent()) {
                    logger.info("setting MF message");
                    Message wm = wrappedMessage.getContent();
                    ((AddVersionMessage) wm).setMfMessage(server.createMFMessage(site.getName(), versionObj.get()));
                    wrappedMessage = new AgentCommandMessageWrapper(wm);
                }
            }
        } catch (JMSException | IOException e) {
            String message = String.format("[Server] - Cannot read Agent Message from database: %s", e.getMessage());
            String balloonMessage = String.format("[Server] - Cannot read Agent Message from database: %s", e.getClass().getSimpleName());
            entityProblemNotification(siteName, message, balloonMessage, "ALL", version, hotfix, revision);
            return;
        }

        // The site is marked as being in a version operation and saved before any host record is
        // created, so clients see the operation start before per-host progress.
        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        site.save();

        notifyClientsAboutChanges(site);
        
        // The controller must exist before the host loop, because hosts that did not fail look it
        // up with getController(site) to call finishCopyOnHost.
        DelayGroupOperationControllerFactory.getInstance().getNewController(site);

        // This loop creates RETRYING records for every host, closes the hosts that did not fail in
        // the parent operation, and returns only the failed hosts.
        List<Host> failedHosts = lookupParentOperationForFailedHosts(operationId, siteName, hosts, version, hotfix, revision, wrappedMessage, site);

        // If every host was closed in the loop (none had a FAILED version), no operation is left
        // and the site is completed here. A save failure at this point only produces a
        // notification.
        if (!site.areThereOperationsInProgress()) {
            site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
            try {
                site.save();
                notifyClientsAboutChanges(site);
            } catch (SQLException sql) {
                String msg = String.format("[Server] - Cannot save Site [%s] status in database", siteName);
                entityProblemNotification(siteName, msg, null, "ALL", version, hotfix, revision);
            }
        }

        // Validation and re-sending happen only for hosts that really failed; an empty list ends
        // the request here.
        if (!failedHosts.isEmpty()) {
            processHosts(site, wrappedMessage, failedHosts, version, hotfix, revision);
        }

    }

    /**
     * Applies site-level validation to the failed hosts. If it passes, the hosts are handed to
     * processFailedHosts; if it fails, every failed host is stopped at once.
     */
    private void processHosts(Site site, AgentCommandMessageWrapper wm, List<Host> failedHosts, String version, String hotfix, String revision) throws IOException, JMSException, SQLException {
        String siteName = site.getName();

        Message cm =  wm.getContent();

        // Stop and start operations do not copy a setup file, so the repository checks in the site
        // validators are skipped for them.
        boolean noNeedSiteLevelValidation = (cm instanceof StopVersionMessage || cm instanceof StartVersionMessage);

        boolean isSiteValidated = noNeedSiteLevelValidation ? true : isSiteLevelValidationOk(cm, siteName, version, hotfix, revision);

        if (isSiteValidated) {
            processFailedHosts(failedHosts, site, version, hotfix, revision, wm);
        } else {
            String message = String.format("[Server] - Retry Validation for Site [%s] failed. Retry was stopped for all Hosts", siteName);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            // On site validation failure each host's version is reset to FAILED and saved before
            // its operation record is closed, so no host is left in the RETRYING state.
            for (Host host : failedHosts) {
                VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                v.initStatus(VersionStatus.FAILED);
                host.save();

                closeOperationOnHostRecord(wm, siteName, host, version, hotfix, revision);
            }

            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                notifyClientsAboutChanges(site);
            }
        }
    }

    /**
     * Starts one background task per failed host. The pair values and the validator nesting are
     * computed once and shared by all tasks.
     */
    private void processFailedHosts(List<Host> failedHosts, Site site, String version, String hotfix, String revision, AgentCommandMessageWrapper wm) throws SQLException, IOException, JMSException {
        // The pair values are non-null only for a SwitchVersionMessage, where they name the other
        // side of the switch; for all other messages they are null.
        String pairVersion = getPairVersion(wm, version);
        String pairHotfix = getPairHotfix(wm, hotfix);
        String pairRevision = getPairRevision(wm, revision);

        HostLevelValidator hostValidatorsChain = createHostValidatorsChain(wm);

        for (Host host : failedHosts) {
            startProcessingThreadForEachFailedHost(site, host, hostValidatorsChain, wm, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);

        }
        // This check runs right after the tasks are scheduled, while they may still be running;
        // each task repeats it when it ends, so the last one to finish completes the site.
        if (!site.areThereOperationsInProgress()) {
            site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
            site.save();

            notifyClientsAboutChanges(site);
        }
    }

    /**
     * Re-run validations for the current Host. If some of validations returned false - terminate current operation
     * for the Host immediately. Else, send the repair message to the Host.
     */
    private void startProcessingThreadForEachFailedHost(Site site,
                                                        Host host,
                                                        HostLevelValidator hostValidatorsChain,
                                                        AgentCommandMessageWrapper wm,
                                                        String version,
                                                        String hotfix,
                                                        String revision,
                                                        String pairVersion,
                                                        String pairHotfix,
                                                        String pairRevision) {


        // Validation runs outside any transaction because it may contact the host. Only the send,
        // or the closing of the record, runs inside a user transaction with a 120-second timeout.
        // A failure inside the transaction is rolled back, and errors during rollback are only
        // logged.
        CompletableFutureEx cfe = new CompletableFutureEx(1);
        cfe.runAsync(new LoggedRunnable(()-> {

            String siteName = site.getName();
            String hostName = host.getName();

            // The validators receive both the repaired triple and its pair, so a switch is checked
            // against both of its versions.
            if (hostValidatorsChain.isValidated(server, siteName, host, version, hotfix,  revision, pairVersion, pairHotfix, pairRevision)) {
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);

                    // Sends the replayed message to the agent. The host's operation stays open
                    // until the agent reports back; it is not closed here.
                    sendRepairMessageToFailedHost(siteName, host, wm, version, hotfix, revision);

                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            } else {
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);

                    // On validation failure the notification is addressed to this host rather than
                    // "ALL", and the host's record is closed in the same transaction.
                    String message = String.format("[Server] - Retry Validation for Host [%s] failed. Retry was stopped", hostName);
                    entityProblemNotification(siteName, message, message, hostName, version, hotfix, revision);

                    closeOperationOnHostRecord(wm, siteName, host, version, hotfix, revision);

                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }

            // The site status is changed in memory before the transaction begins; only the save
            // and the client notification are inside it.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);

                    site.save();
                    notifyClientsAboutChanges(site);

                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }
        }));
    }

    /**
     * For a switch, returns the revision on the other side of the switch. If the repaired revision
     * equals the target revision (case-insensitive), the source revision is returned; otherwise
     * the target revision is. Example: switching from revision "r1" to "r2" and repairing "r2"
     * gives "r1". Any other message gives null.
     */
    private String getPairRevision(AgentCommandMessageWrapper wrappedMessage, String revision) throws IOException, JMSException {
        String pairRevision = null;
        Message cm = wrappedMessage.getContent();
        boolean isTherePairVersion = cm instanceof  SwitchVersionMessage;

        if (isTherePairVersion) {
            SwitchVersionMessage sm = (SwitchVersionMessage) cm;
            VersionInfoBase to = sm.getToVersion();
            String toRevision = to.getRevision();
            String fromRevision = sm.getFromRevision();
            pairRevision = revision.equalsIgnoreCase(toRevision) ? fromRevision : toRevision;
        }
        return pairRevision;
    }

    /**
     * Same pairing as getPairRevision, except that a null hotfix is handled explicitly. Example:
     * hotfix null, target hotfix "HF2", source hotfix null gives "HF2"; if the target hotfix were
     * also null, the source hotfix would be returned.
     */
    private String getPairHotfix(AgentCommandMessageWrapper wrappedMessage, String hotfix) throws IOException, JMSException {
        String pairHotfix = null;
        Message cm = wrappedMessage.getContent();
        boolean isTherePairVersion = cm instanceof SwitchVersionMessage;

        if (isTherePairVersion) {
            SwitchVersionMessage sm = (SwitchVersionMessage) cm;
            VersionInfoBase to = sm.getToVersion();
            String toHotfix = to.getHotfix();
            String fromHotfix = sm.getFromHotfix();
            if (hotfix == null) {
                pairHotfix = toHotfix == null ? fromHotfix : toHotfix;
            } else {
                pairHotfix = hotfix.equalsIgnoreCase(toHotfix) ? fromHotfix : toHotfix;
            }
        }
        return pairHotfix;
    }

    /**
     * Same pairing as getPairRevision, applied to the version string; a non-switch message gives
     * null.
     */
    private String getPairVersion(AgentCommandMessageWrapper wrappedMessage, String version) throws IOException, JMSException {
        String pairVersion = null;
        Message cm = wrappedMessage.getContent();
        boolean isTherePairVersion = cm instanceof SwitchVersionMessage;

        if (isTherePairVersion) {
            SwitchVersionMessage sm = (SwitchVersionMessage) cm;
            VersionInfoBase to = sm.getToVersion();
            String toVersion = to.getVersion();
            String fromVersion = sm.getFromVersion();
            pairVersion = version.equalsIgnoreCase(toVersion) ? fromVersion : toVersion;
        }
        return pairVersion;
    }

    /**
     * Opens the retry on every host and sorts the hosts. Each host gets RETRYING records under the
     * current OperationIDStorage ID, and its versions are marked as new operations with the RETRY
     * command. The parent operation's per-version statuses then decide whether the host is retried
     * or closed at once.
     */
    private List<Host> lookupParentOperationForFailedHosts(String operationId, String siteName, List<Host> hosts, String version, String hotfix, String revision, AgentCommandMessageWrapper wrappedMessage, Site site) throws SQLException {

        List<Host> failedHosts = new ArrayList<>();
        for (Host host : hosts) {
            String hostName = host.getName();
            // The map is keyed by revision, as the lookups in closeRepairOperationForHost show.
            // For a switch it holds two entries, one for the source and one for the target;
            // closeFailedRepairOperationOnHost relies on that count.
            Map<String, VersionStatus> parentStatus = host.getVersionOperationStatus(operationId);
            try {
                Message cm = wrappedMessage.getContent();
                // A switch involves two versions on the host, so both the target and the source
                // get a RETRYING record and the RETRY command.
                if (cm instanceof SwitchVersionMessage) {
                    SwitchVersionMessage sm = (SwitchVersionMessage) cm;
                    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision(), VersionStatus.RETRYING);
                    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision(), VersionStatus.RETRYING);
                    VersionInfo toVersion = host.getCyvivioVersion(sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision());
                    toVersion.setNewOperation(true);
                    toVersion.setStatusByCommand(VersionStatus.ChangeCommand.RETRY);
                    VersionInfo fromVersion = host.getCyvivioVersion(sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision());
                    fromVersion.setNewOperation(true);
                    fromVersion.setStatusByCommand(VersionStatus.ChangeCommand.RETRY);
                } else {
                    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, host.getId(), version, hotfix, revision, VersionStatus.RETRYING);
                    VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                    v.setNewOperation(true);
                    v.setStatusByCommand(VersionStatus.ChangeCommand.RETRY);
                }
                // Saving before the failure check keeps the RETRY state persisted even for hosts
                // that are closed again right after.
                host.save();
                // A host goes to the retry list only if at least one version failed in the parent
                // operation. Other hosts are restored and closed, and their pending copy is
                // finished through the delay group controller.
                if (isHostFailedInParentOperation(parentStatus)) {
                    failedHosts.add(host);
                } else {
                    closeRepairOperationForHost(siteName, host, cm, parentStatus, version, hotfix, revision);
                    //close finishCopy
                    DelayGroupOperationControllerFactory.getInstance().getController(site).finishCopyOnHost(host.getName());

                }
            } catch (IOException | JMSException e) {
                logger.error(e.getMessage(), e);
                closeFailedRepairOperationOnHost(siteName, hostName, parentStatus, wrappedMessage, version, hotfix, revision, e);
            }
        }
        return failedHosts;
    }

    /**
     * Restores a host that did not fail in the parent operation. Each version gets its status back
     * from the parent map by revision, the new-operation flag is cleared, and the records opened
     * by the retry are closed at INFO level.
     */
    private void closeRepairOperationForHost(String siteName, Host host, Message cm, Map<String, VersionStatus> parentStatus, String version, String hotfix, String revision) throws SQLException {
        String hostName = host.getName();

        if (cm instanceof SwitchVersionMessage) {
            SwitchVersionMessage sm = (SwitchVersionMessage) cm;

            VersionInfo toVersion = host.getCyvivioVersion(sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision());
            toVersion.setNewOperation(false);
            toVersion.setStatus(parentStatus.get(toVersion.getRevision()));
            VersionInfo fromVersion = host.getCyvivioVersion(sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision());
            fromVersion.setNewOperation(false);
            fromVersion.setStatus(parentStatus.get(fromVersion.getRevision()));

            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision(), parentStatus.get(sm.getToVersion().getRevision()), LogLevel.INFO);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, sm.getFromVersion(), sm.getFromHotfix(),  sm.getFromRevision(), parentStatus.get(sm.getFromRevision()), LogLevel.INFO);
        } else {
            // After an add, the version is set to INSTALLED, while its record is still closed with
            // the parent's status for that revision.
            if (cm instanceof AddVersionMessage) {
                VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                v.setNewOperation(false);
                v.setStatus(VersionStatus.INSTALLED);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, parentStatus.get(revision), LogLevel.INFO);

            } else {
                VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                v.setNewOperation(false);
                v.setStatus(parentStatus.get(revision));
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, parentStatus.get(revision), LogLevel.INFO);
            }
        }
        // One save covers both versions of a switch, or the single version otherwise.
        host.save();
    }

    /**
     * Closes a host's retry records as FAILED after the stored message could not be read. For each
     * affected version it writes a user log record with the exception message and sends a balloon
     * with only the exception class name.
     */
    private void closeFailedRepairOperationOnHost(String siteName, String hostName, Map<String, VersionStatus> parentStatus, AgentCommandMessageWrapper wm, String version, String hotfix, String revision, Exception e) {
        // A two-entry parent map is taken to mean a switch, so the content is cast to
        // SwitchVersionMessage. Reading the content again can fail, and in that case nothing is
        // closed and the error is only logged.
        if (parentStatus.size() == 2) {
            SwitchVersionMessage sm;
            try {
                sm = (SwitchVersionMessage) wm.getContent();
            } catch (JMSException | IOException e1) {
                logger.error(e1.getMessage(), e1);
                return;
            }

            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision(), VersionStatus.FAILED, LogLevel.ERROR);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision(), VersionStatus.FAILED, LogLevel.ERROR);

            String message = String.format("[Server] - Retry Version deactivation failed: %s", e.getMessage());
            String balloonMessage = String.format("[Server] - Retry Version deactivation failed: %s", e.getClass().getSimpleName());
            // The source version's log entry reports a failed deactivation, and the target's entry
            // below reports a failed activation.
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision(),100);
            sendBalloon(LogLevel.ERROR, balloonMessage);

            message = String.format("[Server] - Retry Version activation failed: %s", e.getMessage());
            balloonMessage = String.format("[Server] - Retry Version activation failed: %s", e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, sm.getToVersion().getVersion(), sm.getToVersion().getHotfix(), sm.getToVersion().getRevision(),100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        } else {
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);

            String message = String.format("[Server] - Retry Version failed: %s", e.getMessage());
            String balloonMessage = String.format("[Server] - Retry Version failed: %s", e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision,100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }

    /**
     * Returns true as soon as any version has the FAILED status; an empty map gives false.
     */
    private boolean isHostFailedInParentOperation(Map<String, VersionStatus> versionsStatuses) {
        for (Map.Entry<String, VersionStatus> e : versionsStatuses.entrySet()) {
            if (e.getValue() == VersionStatus.FAILED) {
                return true; // one of the Versions failed on current Host.
            }
        }
        return false;
    }

    private boolean isSiteLevelValidationOk(Message cm, String siteName, String version, String hotfix, String revision) {
        SiteLevelValidator siteValidatorsChain = createSiteValidatorsChain(cm);
        return siteValidatorsChain.isValidated(server, siteName, version, hotfix, revision);
    }

    /**
     * Builds the site validators, each constructed around the next, with the repository-share
     * check innermost (null next). An AddVersionMessage that carries an MF message gets an extra
     * check for the MF setup file, which uses the MF number. The assignment inside the condition
     * runs only when the message is an AddVersionMessage, because the && operator short-circuits.
     */
    private SiteLevelValidator createSiteValidatorsChain(Message cm) {
        SiteLevelValidator repositorySharedValidator = new IsRepositorySharedOnNetwork(null);

        InstallMFMessage mfMessage;
        if (cm instanceof AddVersionMessage &&
            (mfMessage = ((AddVersionMessage)cm).getMfMessage()) != null) {
                // Check validation for the MF...
                SiteLevelValidator mfSetupFileValidator = new IsMfSetupFileInRepository(repositorySharedValidator, mfMessage.getMfNo());
                return new IsSetupFileInRepository(mfSetupFileValidator);
        } else {
            // just check setup validation.
            return new IsSetupFileInRepository(repositorySharedValidator);
        }
    }

    /**
     * Builds the host validators from the outermost IsHostInSiteConfiguration to the innermost
     * ValidateOnAgentSide. The two branches differ only in CheckDiskSpace, which is added for
     * AddVersionMessage, since only an add copies a setup to the host.
     */
    private HostLevelValidator createHostValidatorsChain(AgentCommandMessageWrapper wm) throws IOException, JMSException {
        Message cm = wm.getContent();
        if (cm instanceof AddVersionMessage) {
            HostLevelValidator agentSideValidator = new ValidateOnAgentSide(null);
            HostLevelValidator agentPortValidator = new CheckAgentPort(agentSideValidator);
            HostLevelValidator agentRunningValidator = new CheckAgentIsRunning(agentPortValidator);
            HostLevelValidator diskSpaceValidator = new CheckDiskSpace(agentRunningValidator);
            HostLevelValidator osCompatibilityValidator = new CheckOsCompatibility(diskSpaceValidator);
            HostLevelValidator userCredentialsValidator  = new CheckUserCredentials(osCompatibilityValidator);
            HostLevelValidator hostAvailableValidator = new IsHostAvailableOnNetwork(userCredentialsValidator);
            return new IsHostInSiteConfiguration(hostAvailableValidator);
        } else {
            HostLevelValidator agentSideValidator = new ValidateOnAgentSide(null);
            HostLevelValidator agentPortValidator = new CheckAgentPort(agentSideValidator);
            HostLevelValidator agentRunningValidator = new CheckAgentIsRunning(agentPortValidator);
            HostLevelValidator osCompatibilityValidator = new CheckOsCompatibility(agentRunningValidator);
            HostLevelValidator userCredentialsValidator  = new CheckUserCredentials(osCompatibilityValidator);
            HostLevelValidator hostAvailableValidator = new IsHostAvailableOnNetwork(userCredentialsValidator);
            return new IsHostInSiteConfiguration(hostAvailableValidator);
        }
    }


}
