/*
 * Starts a refresh of license keys on every Host of a Site, for the Site's active Version. It
 * stops when the Site or its active Version is missing, when a refresh is already flagged as
 * running, when the active Version is being deleted or deactivated, or when the Site has no Hosts.
 * Otherwise it sets a Host counter and the in-progress flag on the Site. It then sends a
 * RefreshSiteLicensesMessage over MQ to each ACTIVE Host and records empty keys for every other
 * Host.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.RefreshSiteLicensesMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.RefreshSiteLicenses;
import com.cyvivio.utilities.Version;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.jms.JMSException;

public class RefreshSiteLicensesProcessor extends ServerCommandProcessor {

    public RefreshSiteLicensesProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {

        RefreshSiteLicenses rsl = (RefreshSiteLicenses) command;
        String siteName = rsl.getCyvivioSite();
        String version = rsl.getVersion();
        String hotfix = rsl.getHotfix();
        String revision = rsl.getRevision();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, version, hotfix, revision);
            return;
        }

        VersionInfo siteActiveVersion = site.getActiveVersion();
        if (siteActiveVersion == null) {
            String message = String.format("[Server] - Stopped scan license keys from hosts: site [%s] has not an active version", siteName);
            // With no active Version, this log record still uses the Version fields taken from the
            // command.
            UserLogDetail.createRecord(LogLevel.WARNING, message, siteName, "ALL", null, version, hotfix, revision, 100);
            notifyClientsAboutChanges(site);
            return;
        }
        // From here on, the command's Version fields are replaced by the active Version's, so all
        // messages and log records name the Version that is actually active.
        version = siteActiveVersion.getVersion();
        hotfix = siteActiveVersion.getHotfix();
        revision = siteActiveVersion.getRevision();
        // The in-progress flag prevents a second refresh from starting on the same Site; the flag
        // is only set further down, once the Hosts are known.
        if (site.getRefreshLicenseInProgress()) {
            UserLogDetail.createRecord(LogLevel.WARNING, "[Server] - Refresh Cyvivio Licenses operation is already running", siteName, "ALL", null, version, hotfix, revision, 100);
            sendBalloon(LogLevel.WARNING, "[Server] - Refresh Cyvivio Licenses operation is already running");
            notifyClientsAboutChanges(site);
            return;
        } else {

            VersionStatus avStatus = siteActiveVersion.getStatus();
            if ((avStatus != VersionStatus.DELETING) && (avStatus != VersionStatus.DEACTIVATING)) {

                site.loadHosts(true);
                List<Host> hosts = site.getHosts();
                // This return happens before the counter and the flag are set, so an empty Site is
                // not left marked as refreshing.
                if (hosts.isEmpty()) {
                    entityProblemNotification(siteName, String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null, "ALL", version, hotfix, revision);
                    return;
                }

                // The counter starts at the full Host count, and each Host that is not ACTIVE
                // takes one off right away. It thus ends equal to the number of Hosts messaged;
                // for example, 3 Hosts with one not ACTIVE give 2.
                site.setCounterForLicensingHosts(hosts.size());
                site.setRefreshLicenseInProgress(true);

                for (Host host : hosts) {

                    String hostName = host.getName();
                    try {

                        // Only ACTIVE Hosts receive a message, and each message carries the
                        // configured maximum execution time.
                        if (host.getStatus() == HostStatus.ACTIVE) {

                            RefreshSiteLicensesMessage refreshLicenseMessage = new RefreshSiteLicensesMessage(siteName, version, hotfix, revision, DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());
                            server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(refreshLicenseMessage), hostName);
                            String message = String.format("[Server] - Start refreshing Version [%s] License Keys on Host [%s]...", Version.getPrintable(version, hotfix, revision), hostName);
                            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 0);

                        } else {
                            site.decreaseLicensingHostCounter();
                            //since there is nothing return from non active Host, we have to keep this records about keys in empty state
                            site.saveHostLicenseKeys(hostName, "", "", "", "", "", "", false);
                            String message = String.format("[Server] - Set License for Version [%s] failed: %s", Version.getPrintable(version, hotfix, revision), host.getStatus());
                            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision, 100);
                            sendBalloon(LogLevel.ERROR, message);
                        }
                    } catch (IOException | JMSException e) {
                        String message = String.format("[Server] - Refresh Cyvivio License for Version[%s] on Host [%s] failed: %s", Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
                        String balloonMessage = String.format("[Server] - Refresh Cyvivio License for Version[%s] on Host [%s] failed: %s", Version.getPrintable(version, hotfix, revision), hostName, e.getClass().getSimpleName());
                        entityProblemNotification(siteName, message, balloonMessage, hostName, version, hotfix, revision);
                    }

                }
                notifyClientsAboutChanges(site);
            } else {
                String message = String.format("[Server] - Refresh Cyvivio License for Version [%s] on Site [%s] was canceled because Version Status is [%s]", Version.getPrintable(version, hotfix, revision), siteName, avStatus);
                entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            }

        }
    }

}
