/*
 * Stores a version consistency report sent by an agent for one host, writes a shortened summary to
 * the user log and notifies clients, in one transaction with a 120-second timeout. When no version
 * record matches the reported version, hotfix and revision, nothing is stored, but the transaction
 * still commits.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCheckVersionConsistencyProcessor extends ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(ServerCheckVersionConsistencyProcessor.class);

    public ServerCheckVersionConsistencyProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CheckVersionConsistencyReportMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            CheckVersionConsistencyReportMessage cvc = (CheckVersionConsistencyReportMessage) message;
            String siteName = cvc.getCyvivioSite();
            String hostName = cvc.getHost();
            Date agentDate = cvc.getAgentDate();
            String version = cvc.getVersion();
            String hotfix = cvc.getHotfix();
            String revision = cvc.getRevision();

            // The version is looked up globally by its triple, not through the host; the site and
            // host names are passed along so the report is saved for that pair.
            VersionInfo checkedVersion = VersionInfo.loadByName(version, hotfix, revision);
            if (checkedVersion != null) {
                VersionConsistencyReport report = cvc.getReport();
                checkedVersion.saveConsistencyReport(siteName, hostName, report);

                String msg = String.format("[Server] - Checking Version [%s] Consistency on Host [%s] result: %s",
                        Version.getPrintable(version, hotfix, revision),
                        hostName,
                        report);

                // The user-log text keeps at most the first 500 characters of the message and
                // always ends with three dots: a 620-character message becomes 503 characters, an
                // 80-character one becomes 83.
                UserLogDetail.createRecord(LogLevel.INFO, msg.substring(0, Integer.min(500, msg.length())) + "...", siteName, hostName, agentDate, version, hotfix, revision, 100);

                // Clients are notified with a newly constructed Host rather than the reporting
                // host's record.
                server.notifyClientsAboutChanges(new Host());
            }

            utx.commit();

            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    cvc.getClass().getName(),
                    hostName,
                    Version.getPrintable(version, hotfix, revision),
                    "READY");

        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }
}
