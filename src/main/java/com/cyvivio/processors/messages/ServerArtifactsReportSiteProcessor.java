/*
 * Adds one host's artifacts report to the server's report accumulator and then pushes a version
 * report for the site to clients, in one transaction with a 120-second timeout.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionReport;
import com.cyvivio.protocol.ArtifactsReportMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerArtifactsReportSiteProcessor extends ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(ServerArtifactsReportSiteProcessor.class);

    public ServerArtifactsReportSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return ArtifactsReportMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            ArtifactsReportMessage ar = (ArtifactsReportMessage) message;

            // The site named in the message must exist. For an unknown site the report is dropped,
            // yet the transaction still commits and the READY line is logged.
            Site site = Site.loadByName(message.getCyvivioSite());

            if (site != null) {
                // Each report is added under the message's operation id and site name, along with
                // the full message.
                server.getReportAccumulator().addReportFromHost(
                        message.getOperationId(),
                        message.getCyvivioSite(),
                        ar
                );
                //every time when report from host arrives we are updating site's report object.
                //In this case site's GUI will represent the growing site's report as it arrive from hosts.
                server.notifyClientsAboutChanges(new VersionReport(site.getId()));
            }

            utx.commit();

            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    ar.getClass().getName(),
                    ar.getHostName(),
                    Version.getPrintable(ar.getVersion().getVersion(), ar.getVersion().getHotfix(), ar.getVersion().getRevision()),
                    "READY");

        } catch (Exception e) {
            // Failures go to the rollback helper without a log line here.
            rollbackXaTransaction(e);
        }
    }
}
