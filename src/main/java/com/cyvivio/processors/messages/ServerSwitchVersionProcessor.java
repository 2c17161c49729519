/*
 * Handles an agent's report on switching a host from one version (the source) to another (the
 * target). The message fields are read before the transaction, so the target version triple is
 * still in scope for the licence refresh that follows it. Inside the transaction, both versions
 * are looked up on the host. Only when both exist do their statuses change, two user log records
 * are written and two operation records are closed, after which the host is saved and clients are
 * notified. If the site then has no operations in progress, it is marked complete and its status
 * is recalculated through ServerActivateVersionProcessor. After commit or rollback, site licences
 * are refreshed for the target version when the site step ran.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SwitchVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSwitchVersionProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerSwitchVersionProcessor.class);

    public ServerSwitchVersionProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        // Set only inside the site-completion branch; it is read after the transaction to decide
        // whether licences are refreshed.
        boolean isActivationCompleted = false;
        // The cast and getters run outside the try, so a message of the wrong type throws
        // ClassCastException out of this method before any transaction begins.
        SwitchVersionMessage svm = (SwitchVersionMessage) message;
        String siteName = svm.getCyvivioSite();
        String hostName = svm.getHost();
        Date agentDate = svm.getAgentDate();

        String fromVersion = svm.getFromVersion();
        String fromHotfix = svm.getFromHotfix();
        String fromRevision = svm.getFromRevision();

        String toVersion = svm.getToVersion().getVersion();
        String toHotfix = svm.getToVersion().getHotfix();
        String toRevision = svm.getToVersion().getRevision();

        try {
            utx.begin();
            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);
            // Stays null when the host, source or target is missing, and is then passed as null to
            // calculateSiteStatus.
            VersionInfo targetVersion = null;

            if (host != null) {
                VersionInfo sourceVersion = host.getCyvivioVersion(fromVersion, fromHotfix, fromRevision);
                if (sourceVersion != null) {
                    targetVersion = host.getCyvivioVersion(toVersion, toHotfix, toRevision);
                    // Nothing on the host changes unless both the source and the target version
                    // exist on it.
                    if (targetVersion != null) {
                        if (svm.isSwitched()) {
                            // Both status commands are applied before the records are closed, so
                            // each record below carries its version's new status.
                            sourceVersion.setStatusByCommand(VersionStatus.ChangeCommand.DEACTIVATION_OK);
                            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATION_OK);

                            String msg = String.format("[Server] - Version [%s] deactivated. Switched to Version [%s]",
                                    Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                                    Version.getPrintable(toVersion, toHotfix, toRevision));
                            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate,
                                    fromVersion, fromHotfix, fromRevision, 100);
                            msg = String.format("[Server] - Version [%s] activated. Switched from Version [%s]",
                                    Version.getPrintable(toVersion, toHotfix, toRevision),
                                    Version.getPrintable(fromVersion, fromHotfix, fromRevision));
                            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate,
                                    toVersion, toHotfix, toRevision, 100);
                            // Two operation records are closed, one for the source triple and one
                            // for the target triple, each under the same operation id.
                            server.closeOperationOnHostRecord(OperationIDStorage.getId(),
                                    siteName, hostName, fromVersion, fromHotfix, fromRevision, sourceVersion.getStatus(), LogLevel.INFO);
                            server.closeOperationOnHostRecord(OperationIDStorage.getId(),
                                    siteName, hostName, toVersion, toHotfix, toRevision, targetVersion.getStatus(), LogLevel.INFO);
                        } else {
                            // On failure both versions get failure commands, and their resulting
                            // statuses, not a fixed FAILED, go into the records below.
                            sourceVersion.setStatusByCommand(VersionStatus.ChangeCommand.DEACTIVATION_FAILED);
                            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATION_FAILED);

                            String msg = String.format("[Server] - Could not deactivate (switch) Version [%s] to Version [%s]",
                                    Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                                    Version.getPrintable(toVersion, toHotfix, toRevision));
                            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate,
                                    fromVersion, fromHotfix, fromRevision, 100);
                            msg = String.format("[Server] - Could not activate (switch) Version [%s] from Version [%s]",
                                    Version.getPrintable(toVersion, toHotfix, toRevision),
                                    Version.getPrintable(fromVersion, fromHotfix, fromRevision));
                            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate,
                                    toVersion, toHotfix, toRevision, 100);
                            // msg was reassigned above, so only the activation failure text
                            // reaches the balloon; both texts are in the user log.
                            sendBalloon(LogLevel.ERROR, msg);
                            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                    fromVersion, fromHotfix, fromRevision, sourceVersion.getStatus(), LogLevel.ERROR);
                            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                    toVersion,toHotfix, toRevision, targetVersion.getStatus(), LogLevel.ERROR);
                        }
                        host.save();
                        server.notifyClientsAboutChanges(host);
                    }
                }
            }

            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);
                // The flag is set before calculateSiteStatus and before commit, so if either of
                // them throws, the transaction is rolled back yet the licence refresh below still
                // runs.
                isActivationCompleted = true;
                // Receives the target version, which is null when the host-side branch did not
                // run.
                ServerActivateVersionProcessor.calculateSiteStatus(site, server, targetVersion);
            }
            utx.commit();
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Switch Versions was committed: {}",
                    svm.getClass().getName(), hostName, svm.isSwitched() ? "READY" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
        // Runs outside the transaction, after commit or rollback; a refresh failure is only logged
        // and does not undo the switch.
        if (isActivationCompleted) {
            try {
                server.refreshSiteLicenses(siteName, toVersion, toHotfix, toRevision);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return SwitchVersionMessage.class;
    }
}
