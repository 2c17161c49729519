/*
 * Periodically clears a site's refresh-license in-progress flag once it has stayed set longer than
 * the scan-version interval, and reports each such rollback. The constructor schedules check first
 * at the interval plus ten seconds, then once per interval, on one thread. Each run acts as the
 * admin user and reads all sites before opening a single transaction. For each stuck site it
 * clears the flag, notifies clients, writes an error log record and raises a balloon. A failure
 * rolls back the whole run.
 */
package com.cyvivio.watchdogs;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteOperationStuckObserver implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(SiteOperationStuckObserver.class);

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
    private DisServer disServer;

    public SiteOperationStuckObserver(DisServer disServer) {
        this.disServer = disServer;
        // The extra ten seconds push the first run past one full interval. For example, with 60
        // seconds the first check runs at 70 and later checks every 60.
        executorService.scheduleAtFixedRate(this::check,
                configuration.getScanVersionOperationStatusIntervalSec() + 10L,
                configuration.getScanVersionOperationStatusIntervalSec(), TimeUnit.SECONDS);
    }


    private void check() {

        OperationIDStorage.clearOperationId();
        OperationIDStorage.setUserId(disServer.getAdminUser());

        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        List<Site> sites = Site.readAll();

        try {

            utx.begin();
            utx.setTransactionTimeout(120);

            // With a 60-second interval at time T, the cutoff is T - 60000.
            long checkDate = new Date().getTime() - configuration.getScanVersionOperationStatusIntervalSec() * 1000;
            for (Site site : sites) {
                long scanLicenseLastModified = site.getRefreshLicenseLastModified();
                // Both conditions are needed. A flag last modified at T - 61000 while in progress
                // is rolled back; one modified at T - 30000 is not.
                if (site.getRefreshLicenseInProgress() && scanLicenseLastModified < checkDate) {
                    site.setRefreshLicenseInProgress(false);
                    disServer.notifyClientsAboutChanges(site);
                    String msg = String.format("[Site Watchdog] ROLLBACK REFRESH LICENSE - " +
                                    "Refresh License keys on Site [%s] lasted more than [%s] seconds",
                            site.getName(), configuration.getScanVersionOperationStatusIntervalSec());
                    // The record is filed under the server's own site and name; the stuck site
                    // appears only in the message text.
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, disServer.getSite(),
                            disServer.getName(), null, null, null, null, 100);
                    disServer.sendBalloon(LogLevel.ERROR, msg);
                }
            }
            utx.commit();
        } catch (Exception e) {
            // The cause of the failure is not logged; only a failing rollback is.
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
