/*
 * Applies an agent's report of a version installation on one host to the stored data model, inside
 * one transaction with a 120-second timeout. callTargetHandler moves the host's copy of the
 * version to an installed or failed status. On success it records any manual fix carried with the
 * report. It then closes the host's operation record and writes user-log lines. Next it marks the
 * site's version operation complete once no operations remain in progress, may start a site-wide
 * activation for a repair, and tells the site's delay-group controller that install finished on
 * this host. Any exception rolls the whole transaction back.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.server.utils.IDelayGroupOperationController;
import com.cyvivio.servercommands.ActivateVersionOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAddVersionProcessor extends ServerMessageHandler {
    private final static Logger logger = LoggerFactory.getLogger(ServerAddVersionProcessor.class);

    public ServerAddVersionProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return AddVersionMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            AddVersionMessage av = (AddVersionMessage) message;
            String siteName = av.getCyvivioSite();
            String hostName = av.getHost();
            Date agentDate = av.getAgentDate();
            String version = av.getVersion().getVersion();
            String hotfix = av.getVersion().getHotfix();
            String revision = av.getVersion().getRevision();
            String installationMessage = av.getInstallationMessage();
            boolean startUpgradeWizard = av.isStartUpgradeWizard();

            // A host or version that cannot be found skips every record update in this block, but
            // the site, notification and delay-group steps after it still run.
            Host host = Host.loadByName(siteName, hostName);
            if (host != null) {
                // The version is looked up among the host's own versions by the version, hotfix
                // and revision triple, so a report for a version the host does not carry changes
                // nothing on the host.
                VersionInfo addedVersion = host.getCyvivioVersion(version, hotfix, revision);
                if (addedVersion != null) {
                    if (av.isInstalled()) {
                        addedVersion.setStatusByCommand(VersionStatus.ChangeCommand.INSTALLATION_OK);
                        InstallMFMessage iMf = av.getMfMessage();
                        // A successful report may carry a manual fix. It is looked up by the
                        // version triple plus its number and created only when no record exists,
                        // so a repeated report for the same fix reuses one record.
                        if(iMf != null) {
                            int mfNo = iMf.getMfNo();
                            ManualFix manualFix = ManualFix.loadByName(version, hotfix, revision, mfNo);
                            if(manualFix == null) {
                                manualFix = new ManualFix(version, hotfix, revision, mfNo);
                                // A failed save of a new manual fix is only logged: the fix is
                                // still attached to the host and the transaction goes on toward
                                // commit.
                                try {
                                    manualFix.save();
                                } catch (Exception ex) {
                                    logger.error("mf save failed", ex);
                                }
                            }
                            host.addManualFix(manualFix);
                        }
                        // The operation record is closed under the stored operation id with
                        // INSTALLED at INFO level before the user-log lines are written.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.INSTALLED, LogLevel.INFO);

                        String msg = String.format("[Server] - Setup for Version [%s] completed on Host [%s]: %s. Version Consistency Report request was sent to host",
                                Version.getPrintable(version, hotfix, revision),
                                hostName,
                                installationMessage);
                        // A success writes two records: the completion line with progress 0, then
                        // the consistency-check line with progress 100.
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 0);

                        msg = String.format("[Server] - Checking Version [%s] consistency on Host [%s] after installation...",
                                Version.getPrintable(version, hotfix, revision),
                                hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                    } else {
                        // On failure the error text goes to the user log at progress 100 and to a
                        // balloon, and the operation record is closed as FAILED at ERROR level.
                        addedVersion.setStatusByCommand(VersionStatus.ChangeCommand.INSTALLATION_FAILED);
                        String msg = String.format("[Server] - Cannot complete setup for Version [%s] on Host [%s]: %s",
                                Version.getPrintable(version, hotfix, revision),
                                hostName,
                                installationMessage);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    // Saving the host persists the version status change and any attached manual
                    // fix in the same transaction.
                    host.save();
                }
            }


            // The site is loaded by name whether or not the host was found. While any operation is
            // still in progress on it, its status is left unchanged, clients are not told about it
            // and no repair activation is considered.
            Site site = Site.loadByName(siteName);
            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);

                VersionStatus repairTargetVersionStatus = av.getTargetRepairVersionStatus();
                // Activation follows only for a repair whose target status is set and is not
                // INSTALLED. For example, a target of ACTIVE starts activation, a target of
                // INSTALLED is already reached by this installation, and a null target starts
                // nothing.
                if (repairTargetVersionStatus != null && repairTargetVersionStatus != VersionStatus.INSTALLED) {
                    startVersionActivationAsPartOfRepairSiteOperation(site, version, hotfix, revision, repairTargetVersionStatus, startUpgradeWizard);
                }
            }
            // The host notification is sent whether or not the site was marked complete above.
            server.notifyClientsAboutChanges(host);

            if(site != null) {
                try {
                    // The delay-group controller is told that install finished on this host. A
                    // missing controller is skipped, and any exception from it is only logged, so
                    // it cannot roll back the updates above.
                    IDelayGroupOperationController controller = DelayGroupOperationControllerFactory.getInstance().getController(site);
                    if(controller != null) {
                        controller.finishInstallOnHost(hostName);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }


            utx.commit();

            // The READY or FAILED word comes from the message's installed flag, not from whether a
            // host or version was found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    av.getClass().getName(),
                    hostName,
                    Version.getPrintable(version, hotfix, revision),
                    av.isInstalled() ? "READY" : "FAILED");
        } catch (Exception e) {
            // Any exception in the steps above ends here: it is logged and the whole transaction
            // is rolled back, including user-log records and status changes.
            logger.error(e.getMessage(), e);
            rollbackXaTransaction(e);
        }
    }

    /**
     * Queues an ActivateVersionOnSite command covering every host of the site under a new
     * operation record, carrying the repair target status and wizard flag. It logs whether
     * starting the activation stage worked.
     */
    private void startVersionActivationAsPartOfRepairSiteOperation(Site site, String version, String hotfix, String revision, VersionStatus targetRepairVersionStatus, boolean startUpgradeWizard) {
        //Activation starts only when the last operation for this version has completed successfully;
        // otherwise nothing is started here.
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
        if (site.isVersionOperationCompletedSuccessfully(operationId)) {
            try {
                // The current operation id is kept and cleared so the activation gets its own
                // operation record. It is put back after the command is queued, so the success
                // line below is written under the original operation.
                String originalOperationId =  OperationIDStorage.getId();
                OperationIDStorage.clearOperationId();
                // The wizard flag only picks the title of the new operation record; every other
                // argument is the same in both branches.
                if (startUpgradeWizard) {
                    server.initUserLogOperationRecord("ACTIVATE VERSION [IN THE FRAMEWORK OF SITE WIZARD]",
                            "DIS_SERVER",
                            server.getName(),
                            server.getSite(),
                            "ALL",
                            "SERVER_CALL",
                            version, hotfix, revision);
                } else {
                    server.initUserLogOperationRecord("ACTIVATE VERSION [IN THE FRAMEWORK OF REPAIR SITE]",
                            "DIS_SERVER",
                            server.getName(),
                            server.getSite(),
                            "ALL",
                            "SERVER_CALL",
                            version, hotfix, revision);
                }


                // Hosts are loaded before the command is built so the id list taken from getHosts
                // covers the site's hosts.
                site.loadHosts();

                // The false argument is the undo-rollback flag noted inline, so activation is
                // requested with that flag off.
                ActivateVersionOnSite activateVersionCommand = new ActivateVersionOnSite(site.getName(),
                        version,
                        hotfix,
                        revision,
                        false, //activateAsUndoRoleback
                        site.getHosts().stream().map(Host::getId).collect(Collectors.toList()));
                activateVersionCommand.setTargetRepairVersionStatus(targetRepairVersionStatus);
                activateVersionCommand.setStartUpgradeWizard(startUpgradeWizard);

                server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(activateVersionCommand));
                OperationIDStorage.setId(originalOperationId);
                String msg = String.format("[Server] - Started stage [ACTIVATION] for Version [%s] in a framework of repair site", Version.getPrintable(version, hotfix, revision));
                UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), "ALL", null, version, hotfix, revision, 100);
            } catch (Exception e) {
                // A failure while starting activation is logged, written as an ERROR user-log line
                // and shown as a balloon. It is not rethrown, so the caller's transaction still
                // commits.
                logger.error(e.getMessage(), e);
                String msg = String.format("[Server] - Cannot start stage [ACTIVATION] for Version [%s] in a framework of repair site", Version.getPrintable(version, hotfix, revision));
                UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), "ALL", null, version, hotfix, revision, 100);
                sendBalloon(LogLevel.ERROR, msg);
            }
        }
    }


}
