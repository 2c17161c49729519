/*
 * Records one host's result of applying license keys for a version, inside one user transaction.
 * On success, the host's keys are stored on the site, two INFO log records are written, and the
 * host is asked for a consistency report; the status in that request is ACTIVE only if the version
 * matches the site's active version. On failure, an ERROR log record and a balloon are produced.
 * In both cases, when the site exists, its licensing and scanning counters each drop by one, and
 * clients are notified when the scanning counter reaches zero. An unknown site leads to nothing
 * but a commit.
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
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSetCyvivioLicenceProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerSetCyvivioLicenceProcessor.class);


    public ServerSetCyvivioLicenceProcessor(DisServer server) {
        super(server);
    }

    /**
     * This method provides processing of received set Cyvivio license message
     *
     * @param message SetCyvivioLicenseMessage
     */
    @Override
    public void callTargetHandler(Message message) {
        try {
            SetCyvivioLicenseMessage sdl = (SetCyvivioLicenseMessage) message;

            String siteName = sdl.getCyvivioSite();
            String hostName = sdl.getHost();
            String version = sdl.getVersion();
            String hotfix = sdl.getHotfix();
            String revision = sdl.getRevision();
            Date agentDate = sdl.getAgentDate();
            String serverLicenseKey = sdl.getServerLicenseKey();
            String oneCutLicenseKey = sdl.getOneCutLicenseKey();
            String webServiceLicenseKey = sdl.getWebServiceLicenseKey();
            String dispatchLicenseKey = sdl.getDispatchLicenseKey();
            String clientLicenseKey = sdl.getClientLicenseKey();
            String hwKey = sdl.getHwKey();

            // All message fields are read before the transaction opens; only the site work below
            // is transactional.
            utx.begin();

            Site site = Site.loadByName(siteName);
            if (site != null) {
                if (sdl.getResultOperation()) {
                    site.saveHostLicenseKeys(hostName, hwKey, serverLicenseKey, oneCutLicenseKey, webServiceLicenseKey, dispatchLicenseKey, clientLicenseKey, true);

                    String msg = "[Server] - Set Cyvivio License for Version [%s] was completed on Host [%s]. " +
                            "Version Consistency Report request was sent to host";
                    msg = String.format(msg, Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);

                    msg = "[Server] - Checking Version [%s] consistency on Host [%s] after installation...";
                    msg = String.format(msg, Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);


                    // The status comes from getVersionStatus, and the request goes only to the
                    // reporting host.
                    server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new CheckVersionConsistencyReportMessage(siteName,
                                    version, hotfix, revision, getVersionStatus(site, version, hotfix, revision),
                                    DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec())), hostName);

                } else {
                    String msg = "[Server] - Cannot complete set Cyvivio License for Version [%s] on Host [%s]";
                    msg = String.format(msg, Version.getPrintable(version, hotfix, revision), hostName);
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                    sendBalloon(LogLevel.ERROR, msg);
                }
            }

            // Counters drop whether licensing succeeded or failed, so a failed host still
            // completes its share of the operation.
            if (site != null) {
                site.decreaseLicensingHostCounter();
                // Only the reply that brings the scanning counter to zero notifies clients about
                // the site.
                int restProcessHostQty = site.decreaseScanningHostCounter();
                if (restProcessHostQty == 0) {
                    server.notifyClientsAboutChanges(site);
                }
            }

            utx.commit();
            // READY or FAILED is taken from the message's result flag, regardless of whether the
            // site was found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    sdl.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision),
                    sdl.getResultOperation() ? "READY" : "FAILED");

        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    /**
     * Returns ACTIVE only when the site has an active version and all three fields match exactly.
     * For example, active 5.1/hf2/r100 against a message for 5.1/hf2/r101 gives INSTALLED.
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
        return SetCyvivioLicenseMessage.class;
    }
}
