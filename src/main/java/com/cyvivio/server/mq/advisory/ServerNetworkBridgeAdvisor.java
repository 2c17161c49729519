/*
 * Watches broker advisory messages for agent network bridges and turns each agent broker start or
 * stop into a host status change. targetHandler keeps BrokerInfo advisories whose broker name
 * carries the agent prefix and passes the name and the started flag to setHostStatus.
 * setHostStatus parses the agent revision, the host name and, when present, the host's active
 * version from the broker name. A host whose name lacks the server revision is queued once for an
 * agent update; otherwise the host becomes ACTIVE or NOT_CONNECTED. A started host in a full-auto
 * site may also be queued for a silent version update.
 */
package com.cyvivio.server.mq.advisory;

import com.cyvivio.datamodel.AutoInstallMode;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.AutoInstallHelper;
import com.cyvivio.servercommands.HostForSilentVersionUpdate;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.DataStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNetworkBridgeAdvisor extends ServerBaseAdvisor {

    private static final Logger logger = LoggerFactory.getLogger(ServerNetworkBridgeAdvisor.class);

    public ServerNetworkBridgeAdvisor(DisServer server) {
        super(server);
    }

    // ---------- Target handler -------------------------------

    @Override
    public void targetHandler(Message msg) throws JMSException {

        // A null message is only logged. The instanceof test below is then false, so nothing else
        // happens.
        if (msg != null) {
            logger.info("Advisory " + msg);
            logger.info("Advisory Type " + msg.getClass());
        } else {
            logger.error("Advisory is null");
        }

		if (msg instanceof ActiveMQMessage) {

            OperationIDStorage.clearOperationId();  // clean what was before possible transaction
            ActiveMQMessage message = (ActiveMQMessage) msg;

            DataStructure data = message.getDataStructure();
            logger.info("Advisory datastructure type: " + data.getDataStructureType());
            // Only BrokerInfo advisories are acted on. Other data structures are just logged.
            if (data.getDataStructureType() == CommandTypes.BROKER_INFO) {

                BrokerInfo brokerInfo = (BrokerInfo) data;
                String brokerName = brokerInfo.getBrokerName();
                logger.info("Advisory brokerName " + brokerName);
                // The prefix is matched as a substring, so it may appear anywhere in the broker
                // name.
                if (brokerName.contains("DIS-Agent-")) {
                    // The advisory's started property tells a connect from a disconnect.
                    setHostStatus(brokerName, msg.getBooleanProperty("started"));
                }

			} else {
				logger.info("Unknown message {}", data);
			}
		}
	}

	// ---------- Private -------------------------------

    private void setHostStatus(String brokerName, boolean isStarted) {

        // Every failure, including a name that is too short to parse or a database error, is
        // caught and logged below. targetHandler therefore returns normally and the surrounding
        // transaction commits.
        try {
            // A "--" in the name means the agent appends its active version, which enables the
            // silent update check later.
            boolean isSilentActiveVersionUpdateSupported = brokerName.contains("--");
            String brokerNamePrefix = "DIS-Agent-";
            int brokerNamePrefixStart = brokerName.indexOf(brokerNamePrefix);
            String agentHostName;
            if (isSilentActiveVersionUpdateSupported) {
                // After the prefix the name holds six revision characters, one separator, the host
                // name, and optionally "--" plus the version. For DIS-Agent-123456_HOSTA--1.2.3
                // the prefix starts at 0, so the host name runs from character 17 up to the last
                // "--" at 22, giving HOSTA.
                agentHostName = brokerName.substring(brokerNamePrefixStart + brokerNamePrefix.length() + 7,
                        brokerName.lastIndexOf("--"));
            } else {
                agentHostName = brokerName.substring(brokerNamePrefixStart + brokerNamePrefix.length() + 7);
            }
            // Characters 10 to 15 when the prefix is at 0, which gives 123456 in the example
            // above.
            String agentRevision = brokerName.substring(brokerNamePrefixStart + brokerNamePrefix.length(),
                    brokerNamePrefixStart + brokerNamePrefix.length() + 6);
            // The lookup key is the upper-cased canonical network name, not the raw text taken
            // from the broker name.
            String agentHostCanonicalName = NetworkInfo.getCanonicalName(agentHostName).toUpperCase();

            Host host = Host.loadHostByNameWithoutSite(agentHostCanonicalName);

            if (host == null) {
                return;
            }

            // Hosts still in CREATED status are not changed by bridge events.
            if (host.getStatus() == HostStatus.CREATED) return;

            // setting creator in OperationIDStorage
            String siteCreatorId = Site.getCreator(host.getId());
            // The records written below are attributed to the creator of the host's site.
            OperationIDStorage.setUserId(siteCreatorId);

            final String user = "DIS_SERVER";
            final String tag = "BRIDGE_ADVISOR";

            String message = String.format("[Server] - MQ Network Bridge Advisor activated for Agent [%s] connection",
                    agentHostCanonicalName);

            UserLog.createRecord(LogLevel.INFO, message,
                    user, server.getSite(), server.getName(), server.getIp(), tag,
                    null, null, null);

            String revision = server.getServerSvnRevision();

            // If the broker name does not contain the server's revision string, the agent is
            // treated as outdated. This branch returns without setting ACTIVE or NOT_CONNECTED and
            // without notifying clients.
            if (!brokerName.contains(revision)) {

                // The server-wide set means a host triggers the update only while its name is not
                // yet in the set. Repeated bridge events for that host are then skipped.
                ConcurrentSkipListSet<String> processedHosts = server.getProcessedHostWithOldAgentRevisions();
                String hostName = host.getName();
                if (!processedHosts.contains(hostName)) {
                    String siteName = Site.findSiteForHost(hostName);

                    // INSTALLING is saved before the command is queued. A later disconnect
                    // advisory for this host is then ignored by the check in the stopped branch.
                    host.initStatus(HostStatus.INSTALLING);
                    host.updateStatus();

                    server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(
                            new InstallOrUpdateAgentOnHost(siteName, hostName)
                    ));

                    message = String.format(
                            "[Server] - Host Agent has incompatible Revision [%s] (Server: [%s]). Agent will be updated...",
                            agentRevision, revision);

                    UserLogDetail.createRecord(LogLevel.WARNING, message,
                            server.getSite(), host.getName(), null, null, null,
                            null, 100);

                    server.sendBalloon(LogLevel.WARNING, message);
                    processedHosts.add(hostName);
                }

                return;
            }

            // The started branch marks the host ACTIVE and closes its open operation-on-host
            // record at INFO level.
            if (isStarted) {
                host.initStatus(HostStatus.ACTIVE);

                server.closeOperationOnHostRecord(server.getSite(), host.getName(), LogLevel.INFO);

                message = String.format("[Server] - Host [%s] is active", host.getName());

                UserLogDetail.createRecord(LogLevel.INFO, message,
                        server.getSite(), host.getName(), null, null, null,
                        null, 100);

                if (isSilentActiveVersionUpdateSupported) {
                    // Only agents that report their version in the broker name can be compared
                    // with the site's active version.
                    silentVersionUpdateHandler(host, brokerName);
                } else {
                    logger.info("silent install disabled:" + host);
                }

            } else {

                // A disconnect while the host is INSTALLING or CONNECTING keeps the status set by
                // that flow and skips the save and client notification below.
                if (host.getStatus() == HostStatus.INSTALLING || host.getStatus() == HostStatus.CONNECTING) {
                    return;
                }
                host.initStatus(HostStatus.NOT_CONNECTED);
                message = String.format("[Server] - Host [%s] is disconnected", host.getName());

                UserLogDetail.createRecord(LogLevel.WARNING, message,
                        server.getSite(), host.getName(), null, null, null,
                        null, 100);

                server.sendBalloon(LogLevel.WARNING, message);
                logger.error(message);
            }

            // Reached only from the started and disconnected branches: the new status is saved and
            // clients are notified about the host.
            host.updateStatus();
            server.notifyClientsAboutChanges(host);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void silentVersionUpdateHandler(Host host, String brokerName) throws SQLException {
        String hostName = host.getName();
        // The site is found again from the host name rather than taken from the loaded Host.
        Site site = Site.loadByName(Site.findSiteForHost(hostName));
        // Only FULL_AUTO sites are checked. A missing site and any other mode both lead to the
        // same log line.
        if (site != null && AutoInstallMode.FULL_AUTO == site.getAutoInstallMode()) {


            VersionInfo av = site.getActiveVersion();
            if (av == null) {
                logger.info("no active version for auto install");
                return;
            }
            // The site version is printed with its manual fix so that it can be compared as a
            // string with the text after the last "--" in the broker name, which is 1.2.3 in the
            // earlier example.
            String activeVersionOnSite = Version.getPrintableWithMF(av.getVersion(), av.getHotfix(), av.getRevision(),
                    av.getManualFix());
            String activeVersionOnHost = brokerName.substring(brokerName.lastIndexOf("--") + 2);
            logger.info("version on site: " + activeVersionOnSite + " version on host:" + activeVersionOnHost);
            if (!activeVersionOnSite.equals(activeVersionOnHost)) {
                // The site is marked INCONSISTENT and saved before the host is queued for update.
                site.initStatus(SiteStatus.INCONSISTENT);
                site.save();
                // The site's active version is no longer active on this host: the host's record in
                // that version's operation fails, so the site repair takes the host up.
                Site.failHostInOperation(site.getLastOperationIdForVersion(av.getVersion(), av.getHotfix(), av.getRevision()), hostName);
                HostForSilentVersionUpdate content = new HostForSilentVersionUpdate(site.getName(), hostName);
                // The site and host names are handed to the AutoInstallHelper singleton as a host
                // for silent version update.
                AutoInstallHelper.getInstance().addNewHost(content);
                String message = String.format(
                        "[Server] - Host [%s] has wrong Active Version [%s] and was added to queue for silent Version update",
                        host.getName(),
                        activeVersionOnHost);

                UserLogDetail.createRecord(LogLevel.WARNING, message,
                        site.getName(), hostName, null, null, null, null, 100);
                logger.warn(message);
            }
        } else {
            logger.info("no site for auto install");
        }
    }

}
