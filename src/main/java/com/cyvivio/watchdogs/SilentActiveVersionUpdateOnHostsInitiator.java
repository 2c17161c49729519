/*
 * Periodically drains queued silent-update requests, groups the requesting hosts by site and asks
 * the server to repair each eligible site. The constructor uses the configured interval as both
 * the first delay and the period, on one thread. Each run acts as the server's admin user. Inside
 * one transaction it reads messages from AutoInstallHelper until none comes back. Then, for each
 * site with auto install not disabled and an active version, it writes a warning log record and
 * calls repairSite with that site's host names.
 */
package com.cyvivio.watchdogs;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.AutoInstallMode;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.utils.AutoInstallHelper;
import com.cyvivio.servercommands.HostForSilentVersionUpdate;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SilentActiveVersionUpdateOnHostsInitiator implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(SilentActiveVersionUpdateOnHostsInitiator.class);

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisServer disServer;

    public SilentActiveVersionUpdateOnHostsInitiator(DisServer disServer) {
        this.disServer = disServer;

        DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();

        executorService.scheduleAtFixedRate(this::check,
                configuration.getSilentActiveVersionUpdateOnHostIntervalSec(),
                configuration.getSilentActiveVersionUpdateOnHostIntervalSec(), TimeUnit.SECONDS);
    }

    private void check() {

        OperationIDStorage.clearOperationId();
        // Operation records made during the run carry the admin user id.
        OperationIDStorage.setUserId(disServer.getAdminUser());


        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        try {

            utx.begin();
            utx.setTransactionTimeout(120);

            // Messages are taken inside the transaction, and all sites are repaired inside that
            // same transaction.
            processInconsistentHosts(loadInconsistentHosts());


            utx.commit();
        }catch (Exception e){
            // Unlike the other watchdogs, this one logs the failure itself before rolling back.
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    /**
     * @param InconsistentHosts - map of host names grouped by site name
     */
    private void processInconsistentHosts(Map<String, Set<String>> InconsistentHosts) throws SQLException, IOException, SystemException {
        for (String siteName : InconsistentHosts.keySet()) {
            Site site = Site.loadByName(siteName);

            // Unknown sites and sites whose auto install mode is DISABLED are skipped.
            if (site == null || AutoInstallMode.DISABLED == site.getAutoInstallMode()) continue;

            Set<String> hosts = InconsistentHosts.get(siteName);
            VersionInfo av = site.getActiveVersion();
            logger.info("processInconsistentHosts: {}", av);
            // A site is also skipped when it has no active version to repair to.
            if (hosts == null || hosts.isEmpty() || av == null) continue;

            UserLog.createRecord(LogLevel.WARNING, "[Server] - Silent Version full repair started",
                    disServer.getAdminUser(), disServer.getSite(), "ALL", disServer.getName(),
                    null, av.getVersion(), av.getHotfix(), av.getRevision());

            // Passes a list copy of the grouped host names to repairSite.
            disServer.repairSite(siteName, false, new ArrayList<>(hosts));
        }
    }

    /**
     * @return map of host names grouped by site name
     */
    private Map<String, Set<String>> loadInconsistentHosts() throws JMSException, IOException {
        Map<String, Set<String>> result = new HashMap<>();
        // Keeps taking until take returns null, so one run drains every request available at that
        // moment.
        while (true) {
            HostForSilentVersionUpdate msg = AutoInstallHelper.getInstance().take(5L);

            if (msg == null) break;

            String hostName = msg.getHostName();

            // Hosts are grouped under the site findSiteForHost returns. The set drops repeats, so
            // messages h1, h2, h1 from site S yield S -> {h1, h2}.
            String siteName = Site.findSiteForHost(hostName);

            if (result.containsKey(siteName)) {
                Set<String> hosts = result.get(siteName);
                hosts.add(hostName);
            } else {
                Set<String> hosts = new HashSet<>();
                hosts.add(hostName);
                result.put(siteName, hosts);
            }
        }

        return result;
    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
