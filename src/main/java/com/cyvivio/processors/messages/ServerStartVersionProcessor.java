/*
 * Records a host's result of starting its active version, inside one user transaction. On success,
 * the version gets the START_OK command and its operation record is closed with the status that
 * results; on failure, it gets START_FAILED, a balloon is sent, and the record is closed as
 * FAILED. Both records are closed under the current operation ID. Afterwards, if the site has no
 * operations in progress, it receives VERSION_OPERATION_IS_COMPLETED. A missing host or active
 * version skips the version part, but the site check still runs.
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
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes start version results received from hosts
 */
public class ServerStartVersionProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerStartVersionProcessor.class);

    public ServerStartVersionProcessor(DisServer server) {
        super(server);
    }


    /**
     * This method provides processing of received start version message
     *
     * @param message StartVersionMessage
     */
    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();

            StartVersionMessage svm = (StartVersionMessage) message;

            String siteName = svm.getCyvivioSite();
            String hostName = svm.getHost();
            Date agentDate = svm.getAgentDate();

            Host host = Host.loadByName(siteName, hostName);
            // Loaded independently of the host, so the site completion check below runs even if
            // the host is unknown.
            Site site = Site.loadByName(siteName);

            if (host != null) {
                host.loadCyvivioVersions();
                VersionInfo av = host.getActiveCyvivioVersion();
                // Without an active version nothing is recorded for the host, and no operation
                // record is closed.
                if (av != null) {
                    if (svm.isStarted()) {
                        av.setStatusByCommand(VersionStatus.ChangeCommand.START_OK);
                        String msg = "[Server] - Active Version [%s] started on Host [%s]";
                        msg = String.format(msg, Version.getPrintable(av.getVersion(), av.getHotfix(), av.getRevision()), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, av.getVersion(), av.getHotfix(), av.getRevision(), 100);

                        // Closed with the version's status after START_OK, so the record reflects
                        // whatever state that command produced.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, av.getVersion(), av.getHotfix(), av.getRevision(), av.getStatus(), LogLevel.INFO);

                    } else {
// start failed
                        av.setStatusByCommand(VersionStatus.ChangeCommand.START_FAILED);
                        String msg = "[Server] - Start Active Version [%s] on Host [%s] failed";
                        msg = String.format(msg, Version.getPrintable(av.getVersion(), av.getHotfix(), av.getRevision()), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, av.getVersion(), av.getHotfix(), av.getRevision(), 100);
                        sendBalloon(LogLevel.ERROR, msg);

                        // FAILED is passed explicitly here, whatever status START_FAILED left on
                        // the version.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, av.getVersion(), av.getHotfix(), av.getRevision(),
                                VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    // Saving the host persists the status change made to its active version.
                    host.save();
                    server.notifyClientsAboutChanges(host);
                }
            }

            if (site != null) {
                // Only a reply that leaves no operation in progress completes the site, so when
                // several hosts are starting, usually the last reply does it.
                if (!site.areThereOperationsInProgress()) {
                    site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                    site.save();
                    server.notifyClientsAboutChanges(site);
                }
            }

            utx.commit();
            // READY or FAILED is taken from the message flag, even when the host or active version
            // was not found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Active Version was committed: {}",
                    svm.getClass().getName(), svm.getHost(), svm.isStarted() ? "READY" : "FAILED");

        } catch (Exception e) {
            rollbackXaTransaction(e);

        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StartVersionMessage.class;
    }
}
