/*
 * Handles an agent's report on updating the service credentials of one specific version on a host,
 * with the version, hotfix and revision taken from the message. Within one transaction it loads
 * the host and site, applies the OK or FAILED credentials command to that version, writes a user
 * log record, and closes the host's operation record through the server. It then saves the host
 * and notifies clients. Finally, if the site has no operations in progress, it is marked as having
 * finished its version operation. Any exception goes to rollbackXaTransaction.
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
import com.cyvivio.protocol.UpdateDSCredentialsMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerUpdateDSCredentialsProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerUpdateDSCredentialsProcessor.class);

    public ServerUpdateDSCredentialsProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            // Begun before the cast, so a wrong message type is caught and rolled back like any
            // other failure.
            utx.begin();
            UpdateDSCredentialsMessage ucm = (UpdateDSCredentialsMessage) message;
            String siteName = ucm.getCyvivioSite();
            String hostName = ucm.getHost();
            Date agentDate = ucm.getAgentDate();
            String version = ucm.getVersion();
            String hotfix = ucm.getHotfix();
            String revision = ucm.getRevision();

            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);

            if (host != null) {
                host.loadCyvivioVersions();
                // Looks up the exact version from the message, not the active one, so credentials
                // can be reported for any installed version.
                VersionInfo v = host.getCyvivioVersion(version, hotfix, revision);
                // An unknown version leaves the host untouched, but the site check below still
                // runs.
                if (v != null) {
                    if (ucm.isUpdated()) {
                        v.setStatusByCommand(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS_OK);

                        String msg = String.format("[Server] - Updated Version [%s] CyvivioService Credentials on Host [%s]",
                                Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate,
                                version, hotfix, revision, 100);
                        // The status passed is read after the command, so the record holds the
                        // version's updated status.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, v.getStatus(), LogLevel.INFO);
                    } else {
                        v.setStatusByCommand(VersionStatus.ChangeCommand.UPDATE_DS_CREDENTIALS_FAILED);

                        String msg = String.format("[Server] - Update Version [%s] CyvivioService Credentials on Host [%s] failed ",
                                Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate,
                                version, hotfix, revision, 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        // The failure path closes the record with VersionStatus.FAILED and ERROR
                        // level regardless of the status the command produced.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    host.save();
                    server.notifyClientsAboutChanges(host);
                }
            }

            // Completion is set only when no operation on the site remains in progress, so the
            // last host to report finishes the site.
            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);
            }
            utx.commit();
            // UPDATED or FAILED mirrors the agent's isUpdated flag, not whether the version was
            // found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Update Cyvivio Service Credentials was committed: {}",
                            ucm.getClass().getName(), ucm.getHost(), ucm.isUpdated() ? "UPDATED" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return UpdateDSCredentialsMessage.class;
    }
}
