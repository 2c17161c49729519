/*
 * Handles an agent's report on stopping the active version of one host, all inside one transaction
 * begun on the inherited utx. It loads the host and site by name and moves the host's active
 * version to a stopped or failed status. It then writes a user log record, closes the host's
 * operation record through the server, saves the host and notifies clients. Last, if the site has
 * no operations left in progress, the site is marked as having finished its version operation. Any
 * exception is handed to rollbackXaTransaction instead of reaching commit.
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
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStopVersionProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerStopVersionProcessor.class);

    public ServerStopVersionProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            // The transaction begins before the cast, so a message of the wrong type also ends in
            // rollbackXaTransaction rather than escaping this method.
            utx.begin();
            StopVersionMessage svm = (StopVersionMessage) message;
            String siteName = svm.getCyvivioSite();
            String hostName = svm.getHost();
            Date agentDate = svm.getAgentDate();

            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);

            if (host != null) {
                // Versions are loaded onto the host before the active one is looked up. With no
                // host or no active version, nothing about the host changes, but the site check
                // below still runs.
                host.loadCyvivioVersions();
                VersionInfo av = host.getActiveCyvivioVersion();
                if (av != null) {
                    if (svm.isStopped()) {
                        av.setStatusByCommand(VersionStatus.ChangeCommand.STOP_OK);

                        String msg = String.format("[Server] - Active Version [%s] stopped on Host [%s]",
                                Version.getPrintable(av.getVersion(), av.getHotfix(), av.getRevision()), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate,
                                av.getVersion(), av.getHotfix(), av.getRevision(), 100);
                        // The closing status is read after setStatusByCommand, so the operation
                        // record carries the version's new status.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                av.getVersion(), av.getHotfix(), av.getRevision(), av.getStatus(), LogLevel.INFO);
                    } else {
                        av.setStatusByCommand(VersionStatus.ChangeCommand.STOP_FAILED);

                        String msg = String.format("[Server] - Stop Active Version [%s] on Host [%s] failed",
                                Version.getPrintable(av.getVersion(), av.getHotfix(), av.getRevision()), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate,
                                av.getVersion(), av.getHotfix(), av.getRevision(), 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        // On failure the record is closed with VersionStatus.FAILED and ERROR
                        // level instead of the version's own status, and a balloon is also raised.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                av.getVersion(),av.getHotfix(), av.getRevision(), VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    // The host is saved and clients are notified only when an active version was
                    // found and changed.
                    host.save();
                    server.notifyClientsAboutChanges(host);
                }
            }

            // The site is marked complete only once areThereOperationsInProgress reports none, so
            // a stop on one host does not finish the site while other hosts are still busy.
            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);
            }

            utx.commit();
            // READY or FAILED reflects the agent's isStopped flag, not whether the host was found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Active Version was committed: {}",
                    svm.getClass().getName(), svm.getHost(), svm.isStopped() ? "READY" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StopVersionMessage.class;
    }
}
