/*
 * Applies an agent's result of copying configuration from one version to another on a host, inside
 * one transaction. On success the target version's new status depends on whether the source was
 * active or installed. The operation record is then closed with that status, and a
 * consistency-check request for the target version is sent to the host. On failure the target is
 * marked failed and an error balloon is raised. Afterwards the site is marked complete once it has
 * no operations in progress.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCopyConfigurationProcessor extends ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(ServerCopyConfigurationProcessor.class);

    public ServerCopyConfigurationProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CopyConfigurationMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            CopyConfigurationMessage cc = (CopyConfigurationMessage) message;
            String siteName = cc.getCyvivioSite();
            String hostName = cc.getHostName();
            Date agentDate = cc.getAgentDate();

            String toVersion = cc.getToVersion().getVersion();
            String toHotfix = cc.getToVersion().getHotfix();
            String toRevision = cc.getToVersion().getRevision();

            VersionStatus sourceStatus = cc.getSourceStatus();

            String fromVersion = cc.getFromVersion().getVersion();
            String fromHotfix = cc.getFromVersion().getHotfix();
            String fromRevision = cc.getFromVersion().getRevision();
            // The time limit plays no part in this update; it is forwarded with the
            // consistency-check request sent to the host on success.
            long maxTimeExecutionSec = cc.getMaxTimeExecutionSec();

            Host host = Host.loadByName(siteName, hostName);
            // The site is loaded up front so the completion check below runs even when the host or
            // target version is missing.
            Site site = Site.loadByName(siteName);
            if (host != null) {
                VersionInfo targetVersion = host.getCyvivioVersion(toVersion, toHotfix, toRevision);
                if (targetVersion != null) {
                    if (cc.isCopiedConfiguration()) {

                        // Only an ACTIVE source selects the active-copy command; any other source
                        // status, including null, selects the installed-copy command.
                        if(sourceStatus == VersionStatus.ACTIVE) {
                            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.COPY_CONFIG_FOR_ACTIVE_OK);
                        } else {
                            targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.COPY_CONFIG_FOR_INSTALLED_OK);
                        }

                        String msg = String.format("[Server] - Configuration copied successfully from Version [%s] to Version [%s] on Host [%s]",
                                Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                                Version.getPrintable(toVersion, toHotfix, toRevision),
                                hostName);

                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, toVersion, toHotfix, toRevision, 100);
                        // getStatus is read after setStatusByCommand, so both the closed operation
                        // record and the consistency request carry the status the command
                        // produced.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, toVersion, toHotfix, toRevision, targetVersion.getStatus(), LogLevel.INFO);
                        // The consistency-check request goes to this host by name while the
                        // transaction is still open, before commit.
                        server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new CheckVersionConsistencyReportMessage(siteName, toVersion, toHotfix, toRevision, targetVersion.getStatus(), maxTimeExecutionSec)), hostName);
                    } else {
                        targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.COPY_CONFIG_FAILED);
                        String msg = String.format("[Server] - Copy Configuration from Version [%s] to Version [%s] on Host [%s] failed",
                                Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                                Version.getPrintable(toVersion, toHotfix, toRevision),
                                host.getName());
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, toVersion, toHotfix, toRevision, 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        // The operation record is closed as FAILED here, not with the status the
                        // failed command set on the target version.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, toVersion, toHotfix, toRevision, VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    // The host is saved and clients are notified only when the target version
                    // exists on the host.
                    host.save();
                    server.notifyClientsAboutChanges(host);
                }
            }

            // The site status moves to completed only when no operation remains in progress on it;
            // otherwise the site is left as it is.
            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);
            }
            utx.commit();

            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {}",
                    cc.getClass().getName(),
                    cc.getHostName(),
                    cc.isCopiedConfiguration() ? "READY" : "FAILED");
        } catch (Exception e) {
            // Failures go to the rollback helper without a log line here.
            rollbackXaTransaction(e);
        }
    }
}
