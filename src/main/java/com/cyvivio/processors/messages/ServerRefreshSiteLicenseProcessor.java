/*
 * Handles a host's reply to a license refresh for a site. In one transaction it stores the host's
 * license keys on the site and writes user-log records. On success the validity comes from the
 * message and an asynchronous request asks the host for a version consistency report; on failure
 * the validity is forced to false. Each reply decrements the site's count of hosts still
 * licensing, and the reply that brings it to zero clears the refresh-in-progress flag and notifies
 * clients. For an unknown site all of this is skipped, but the transaction is still committed.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.RefreshSiteLicensesMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRefreshSiteLicenseProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerRefreshSiteLicenseProcessor.class);

    public ServerRefreshSiteLicenseProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            RefreshSiteLicensesMessage rsl = (RefreshSiteLicensesMessage) message;

            String siteName    = rsl.getCyvivioSite();
            String hostName    = rsl.getHost();
            String version     = rsl.getVersion();
            String hotfix      = rsl.getHotfix();
            String revision    = rsl.getRevision();
            Date   agentDate   = rsl.getAgentDate();

            String  serverLicenseKey      = rsl.getServerLicenseKey();
            String  oneCutLicenseKey      = rsl.getOneCutLicenseKey();
            String  webServiceLicenseKey  = rsl.getWebServiceLicenseKey();
            String  dispatchLicenseKey    = rsl.getDispatchLicenseKey();
            String  clientLicenseKey      = rsl.getClientLicenseKey();
            boolean isLicenseValid        = rsl.getLicenseValid();
            String  hwKey                 = rsl.getHwKey();

            // The site lookup, key save, log records and counter update all run in this one
            // transaction, which is committed at the end.
            utx.begin();

            Site site = Site.loadByName(siteName);

            if (site != null) {
                // The branch is chosen by getResultOperation. True stores the keys with the
                // message's validity flag and starts the consistency check. False stores them as
                // invalid and raises an error balloon.
                if (rsl.getResultOperation()) {
                    site.saveHostLicenseKeys(
                            hostName,
                            hwKey,
                            serverLicenseKey,
                            oneCutLicenseKey,
                            webServiceLicenseKey,
                            dispatchLicenseKey,
                            clientLicenseKey,
                            isLicenseValid
                    );

                    // Two INFO records at progress 100 are written: one for the completed refresh
                    // and one announcing the consistency check.
                    String msg = String.format("[Server] - Refresh Cyvivio License for Version [%s] was completed on Host [%s]. Version Consistency Report request sent to host", Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);

                    msg = String.format("[Server] - Checking Version [%s] consistency on Host [%s]...", Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);

                    // The request runs on another thread through CompletableFuture.runAsync, so
                    // the outer method commits and returns without waiting. Failures inside the
                    // task are logged and rolled back there and never reach the outer catch.
                    CompletableFuture.runAsync(new LoggedRunnable(
                            () -> {
                                try {
                                    utx.begin();

                                    // The report request carries the version triple, whether that
                                    // version is the site's active one, and the configured maximum
                                    // execution time in seconds. It is wrapped as an agent command
                                    // and addressed to hostName.
                                    server.getMqManager().sendMessageToHost(
                                            new AgentCommandMessageWrapper(
                                                    new CheckVersionConsistencyReportMessage(
                                                            siteName,
                                                            version, hotfix, revision,
                                                            getVersionStatus(site, version, hotfix, revision),
                                                            DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec()
                                                    )
                                            ),
                                            hostName
                                    );

                                    utx.commit();

                                } catch (Exception e1) {
                                    logger.error(e1.getMessage(), e1);
                                    rollbackXaTransaction(e1);
                                }
                            }
                    ));

                } else {
                    // Keys are still saved on failure, with validity forced to false whatever the
                    // message says.
                    site.saveHostLicenseKeys(
                            hostName,
                            hwKey,
                            serverLicenseKey,
                            oneCutLicenseKey,
                            webServiceLicenseKey,
                            dispatchLicenseKey,
                            clientLicenseKey,
                            false
                    );

                    String msg = String.format("[Server] - Cannot complete refresh Cyvivio License for Version [%s] on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                    sendBalloon(LogLevel.ERROR, msg);
                }

                // Clear the refresh-in-progress flag once the last host of this operation has reported
                int restProcessHostQty = site.decreaseLicensingHostCounter();
                // For example, if three hosts were counted, the first two replies leave 2 and 1
                // and change nothing, and the third returns 0 and clears the flag. This runs for
                // success and failure replies alike.
                if (restProcessHostQty == 0) {
                    site.setRefreshLicenseInProgress(false);
                    server.notifyClientsAboutChanges(site);
                }
            }

            utx.commit();

            // READY or FAILED reflects the host's reported result, not whether the site was found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    rsl.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision), rsl.getResultOperation() ? "READY" : "FAILED");

        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    /**
     * Returns ACTIVE only when the site has an active version whose version, hotfix and revision
     * all equal the given strings. For example, active 5.2/1/7 checked against 5.2/1/8 gives
     * INSTALLED, and so does a site with no active version.
     */
    private VersionStatus getVersionStatus(Site site, String version, String hotfix, String revision) {
        VersionInfo av = site.getActiveVersion();
        if (av != null && av.getVersion().equals(version) && av.getHotfix().equals(hotfix) && av.getRevision().equals(revision)) {
            return VersionStatus.ACTIVE;
        }
        return VersionStatus.INSTALLED;
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return RefreshSiteLicensesMessage.class;
    }
}
