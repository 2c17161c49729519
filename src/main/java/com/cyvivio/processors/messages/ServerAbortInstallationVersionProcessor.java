/*
 * Handles an agent's reply to an abort-installation request and writes the result into the data
 * model in one transaction. When the host and the version are both found, the version status is
 * moved by ABORT_INSTALLATION_OK or ABORT_INSTALLATION_FAILED, depending on isAborted. A user log
 * entry is written, the operation record for the host is closed, and the host is saved and pushed
 * to clients. Afterwards, if the site has no operation still in progress, the site is marked as
 * having completed its version operation. Any exception rolls the whole transaction back through
 * rollbackXaTransaction.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AbortInstallationVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAbortInstallationVersionProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerAbortInstallationVersionProcessor.class);

    public ServerAbortInstallationVersionProcessor(DisServer server) {
        super(server);
    }

    /**
     * When the host or the version is unknown, no status changes, but the site completion step
     * below still runs for the loaded site.
     */
    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            AbortInstallationVersionMessage aim = (AbortInstallationVersionMessage) message;
            String siteName = aim.getCyvivioSite();
            String hostName = aim.getHost();
            Date agentDate = aim.getAgentDate();
            final String version = aim.getVersion();
            final String hotfix = aim.getHotfix();
            final String revision = aim.getRevision();
            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);
            if (host != null) {
                // The host's versions are loaded first, because getCyvivioVersion looks the
                // version up among them.
                host.loadCyvivioVersions();
                VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                if (v != null) {
                    if (aim.isAborted()) {
                        v.setStatusByCommand(VersionStatus.ChangeCommand.ABORT_INSTALLATION_OK);
                        String msg = String.format("[Server] - Version [%s] installation aborted on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName,
                                agentDate, version, hotfix, revision, 100);
                        // On success the operation is closed with whatever status the command
                        // produced. The failure branch closes it with FAILED and ERROR, and also
                        // raises an error balloon.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, v.getStatus(), LogLevel.INFO);
                    } else {
                        v.setStatusByCommand(VersionStatus.ChangeCommand.ABORT_INSTALLATION_FAILED);
                        String msg = String.format("[Server] - Abort Version [%s] installation on Host [%s] failed ", Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName,
                                agentDate, version, hotfix, revision, 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    host.save();
                    server.notifyClientsAboutChanges(host);
                }
            }
            if (site != null) {
                // Completion is only set once no other operation is running on the site, so with
                // several hosts the last reply to arrive is the one that completes the site.
                if (!site.areThereOperationsInProgress()) {
                    site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                    site.save();
                    server.notifyClientsAboutChanges(site);
                }
            }

            utx.commit();
            // This is reached only when commit did not throw, so the log line confirms a stored
            // result.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Abort Installation Version was committed: {}", aim.getClass().getName(), aim.getHost(), aim.isAborted() ? "ABORTED" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    /**
     * Binds this handler to AbortInstallationVersionMessage.
     */
    @Override
    public Class<? extends Message> getMessageType() {
        return AbortInstallationVersionMessage.class;
    }

}
