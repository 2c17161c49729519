/*
 * Handles a SetCyvivioLicenseOnSite command by loading the named site and its hosts, reporting a
 * problem and stopping if the site is missing or has no hosts. It then walks the loaded hosts,
 * skipping any host the license map does not name. A non-ACTIVE host has its keys stored through
 * the site, lowers the site's licensing counter and produces an error log and balloon. An ACTIVE
 * host is sent a SetCyvivioLicenseMessage through the MQ manager and gets an INFO log. A send
 * failure on one host is reported and the loop moves on; clients are notified once after all
 * hosts.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.SetCyvivioLicenseOnSite;
import com.cyvivio.utilities.Version;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Applies license keys to the hosts of one site. Each active host listed in the license map gets a
 * SetCyvivioLicenseMessage; a non-active host only has its keys saved.
 */
public class SetCyvivioLicenseOnSiteProcessor extends ServerCommandProcessor {
    public SetCyvivioLicenseOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        // The cast assumes the dispatcher only routes SetCyvivioLicenseOnSite commands here; any
        // other Message type throws ClassCastException.
        SetCyvivioLicenseOnSite sdl = (SetCyvivioLicenseOnSite) command;
        String siteName = sdl.getCyvivioSite();
        String version = sdl.getVersion();
        String hotfix = sdl.getHotfix();
        String revision = sdl.getRevision();
        Map<String, Map<String, String>> licensesInfo = sdl.getLicensesInfo();

        Site site = Site.loadByName(siteName);
        // A missing site is reported with the site name as the entity, and nothing else is
        // touched.
        if (site == null) {
            entityProblemNotification(
                siteName,
                String.format("[Server] - Site [%s] is not in database", siteName),
                null,
                siteName,
                version, hotfix, revision);
            return;
        }
        site.loadHosts(true);
        List<Host> hosts = site.getHosts();
        // An empty site is reported against entity "ALL" instead of a host, since there is no host
        // to name.
        if (hosts.isEmpty()) {
            entityProblemNotification(
                siteName,
                String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName),
                null,
                "ALL",
                version, hotfix, revision);
            return;
        }
        // The counter starts at the number of loaded hosts, which includes hosts that the license
        // map leaves out; within this method it is lowered only on the non-ACTIVE branch.
        site.setCounterForLicensingHosts(hosts.size());
        for (Host host : hosts) {
            String hostName = host.getName();
            try {
                // The outer map is keyed by host name, so a host absent from it is skipped with no
                // log, no notification and no change to the counter.
                Map<String, String> hostLicenseInfo = licensesInfo.get(hostName);
                if (hostLicenseInfo == null) {
                    continue;
                }
                // A key missing from the inner map comes back as null and is passed on as null,
                // both when saving and when sending.
                String serverLicenseKey = hostLicenseInfo.get("serverLicenseKey");
                String oneCutLicenseKey = hostLicenseInfo.get("onecutLicenseKey");
                String webServiceLicenseKey = hostLicenseInfo.get("webServiceLicenseKey");
                String dispatchLicenseKey = hostLicenseInfo.get("dispatchLicenseKey");
                String clientLicenseKey = hostLicenseInfo.get("clientLicenseKey");
                // Any status other than ACTIVE takes this branch, so the keys are saved but never
                // sent to the host.
                if (host.getStatus() != HostStatus.ACTIVE) {
                    site.decreaseLicensingHostCounter();
                    site.saveHostLicenseKeys(hostName, null, serverLicenseKey, oneCutLicenseKey,
                            webServiceLicenseKey, dispatchLicenseKey, clientLicenseKey, false);
                    String message = String.format("[Server] - Set Cyvivio License for Version [%s] on Host [%s] was canceled because Version Status is [%s]",
                            Version.getPrintable(version, hotfix, revision), hostName, host.getStatus());
                    UserLogDetail.createRecord(LogLevel.ERROR,
                            message,
                            siteName,
                            hostName,
                            null, version, hotfix, revision,
                            100);
                    sendBalloon(LogLevel.ERROR, message);
                    continue;
                }
                // The maximum execution time is read from the MXBean configuration singleton for
                // each message, so a changed setting applies to the hosts handled after the
                // change.
                SetCyvivioLicenseMessage setLicenseMessage =
                        new SetCyvivioLicenseMessage(siteName, version, hotfix, revision,
                                serverLicenseKey, oneCutLicenseKey, webServiceLicenseKey, dispatchLicenseKey, clientLicenseKey,
                                DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec());
                // Only IOException and JMSException are caught, per host; any other exception
                // leaves the loop and skips the final client notification.
                server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(setLicenseMessage), hostName);
                String message = String.format("[Server] - Start setting Cyvivio License for Version [%s] on Host [%s]...",
                        Version.getPrintable(version, hotfix, revision),
                        hostName);
                UserLogDetail.createRecord(LogLevel.INFO,
                        message,
                        siteName,
                        hostName,
                        null, version, hotfix, revision, 0);
            } catch (IOException | JMSException e) {
                // The logged message carries the exception text, while the balloon shows only the
                // exception's class name.
                String message = String.format("[Server] - Set Cyvivio License for Version[%s] on Host [%s] failed: %s",
                        Version.getPrintable(version, hotfix, revision),
                        hostName,
                        e.getMessage());
                String balloonMessage =
                        String.format("[Server] - Set Cyvivio License for Version[%s] on Host [%s] failed: %s",
                                Version.getPrintable(version, hotfix, revision),
                                hostName,
                                e.getClass().getSimpleName());
                entityProblemNotification(siteName,
                        message,
                        balloonMessage,
                        hostName,
                        version, hotfix, revision);
            }
        }
        // A new Host instance is passed instead of any host from the loop, and only once, after
        // every host has been handled.
        notifyClientsAboutChanges(new Host());
    }
}
