/*
 * Stores a version consistency report sent by an agent for one host. Inside a transaction with a
 * 120-second timeout, it loads the version by version, hotfix and revision, then saves the report
 * against the site and host. It also writes a shortened user log record and notifies clients. If
 * the version is not known, nothing is written and the transaction is still committed.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.VersionConsistencyAutoReportMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerVersionConsistencyAutoReportProcessor extends ServerMessageHandler {
    private static final Logger logger =
            LoggerFactory.getLogger(ServerVersionConsistencyAutoReportProcessor.class);

    public ServerVersionConsistencyAutoReportProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            VersionConsistencyAutoReportMessage vcrm = (VersionConsistencyAutoReportMessage) message;
            String siteName = vcrm.getCyvivioSite();
            String hostName = vcrm.getHost();
            String version = vcrm.getVersion();
            String hotfix = vcrm.getHotfix();
            String revision = vcrm.getRevision();

            // The version is looked up globally by its triple, not on the host, so no host is
            // loaded here.
            VersionInfo checkedVersion = VersionInfo.loadByName(version, hotfix, revision);
            if (checkedVersion != null) {
                VersionConsistencyReport report = vcrm.getReport();
                checkedVersion.saveConsistencyReport(siteName, hostName, report);

                String msg = String.format("[Server] - Checking Version [%s] Consistency on Host [%s] result: %s",
                        Version.getPrintable(version, hotfix, revision), hostName, report);
                UserLogDetail.createRecord(LogLevel.INFO,
                        msg.substring(0, Integer.min(500, msg.length())) + "...",
                        siteName, hostName, vcrm.getAgentDate(), version, hotfix, revision, 100);
                // A new, empty Host is passed as the change notice, since no host object was
                // loaded.
                server.notifyClientsAboutChanges(new Host());
            }
            utx.commit();
            // READY is fixed here and is logged even when the version was not found.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    vcrm.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision), "READY");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return VersionConsistencyAutoReportMessage.class;
    }
}
