/*
 * A single-thread scheduler periodically scans every site's active hosts inside one XA transaction
 * for versions whose in-progress status (installing, activating, deactivating, starting, stopping,
 * deleting) has not changed within one scan interval. Each such version is rolled back with a
 * watcher command, an error user-log record is written, and the site's delayed group-operation
 * controller is told install and copy are finished on that host. Hosts with a rolled-back version
 * are saved and clients notified, then the site is marked completed if nothing is still in
 * progress. close stops further scans.
 */
package com.cyvivio.watchdogs;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionOperationStuckObserver implements AutoCloseable {
    protected static final Logger logger = LoggerFactory.getLogger(VersionOperationStuckObserver.class);
    private static final int CYVIVIO_VERSION_SYMBOLS_QTY = 3;

    /**
     * With one thread and one scheduled task, scans run one after another; per
     * ScheduledExecutorService, an exception escaping check cancels all later runs.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);

    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();

    private DisServer disServer;

    public VersionOperationStuckObserver(DisServer disServer) {
        this.disServer = disServer;
        // Initial delay and period are both the interval read here, so the first scan happens one
        // interval after construction.
        executorService.scheduleAtFixedRate(this::check,
                configuration.getScanVersionOperationStatusIntervalSec(),
                configuration.getScanVersionOperationStatusIntervalSec(),
                TimeUnit.SECONDS);
    }

    /**
     * Method checks version statuses every X seconds
     * If some version's status haven't been changed for more than X seconds,
     * command VERSION_STATUS_ROLLBACK_BY_WATCHER will be called for this version.
     */
    private void check() {
        // checkVersionStuck sets an operation id per stuck version, so the previous scan's id is
        // cleared first; the admin user is attributed to the log records written.
        OperationIDStorage.clearOperationId();
        OperationIDStorage.setUserId(disServer.getAdminUser());
        UserTransactionManager tm = XATransactionManager.getInstance().getUtx();
        List<Site> sites = Site.readAll();
        try {
            tm.begin();
            tm.setTransactionTimeout(120);


            // Cutoff is now minus the interval; with 300 seconds, a status last modified more than
            // 300000 ms ago counts as stuck.
            long checkDate = new Date().getTime() - configuration.getScanVersionOperationStatusIntervalSec()*1000;
            for (Site site : sites) {
                site.loadHosts(true);
                List<Host> hosts = site.getHosts();
                boolean isChanged = false;
                for (Host host : hosts) {
                    // The non-short-circuit |= makes every host of the site get processed even
                    // after one has changed.
                    isChanged |= processHost(host, checkDate, site);
                }
                // A site is saved only if a host changed, or if it is IN_WORK and its status is
                // older than the cutoff.
                if (!isChanged && (site.getStatus() != SiteStatus.IN_WORK ||
                        site.getStatusLastModified().getTime() >= checkDate)) continue;
                saveSiteAndNotifyClients(site);
            }
            tm.commit();
        } catch (Exception e) {
            try {
                // Any exception undoes all host and site changes made during this scan.
                tm.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(),se);
            }
        }
    }

    private boolean processHost(Host host, long checkDate, Site site) {
        if (host.getStatus() == HostStatus.ACTIVE) {
            List<VersionInfo> versions = host.getCyvivioVersions();
            boolean isChanged = false;
            for (VersionInfo vi: versions) {
                // The short-circuit || stops checking this host's remaining versions once one is
                // rolled back; they are checked again on the next scan.
                isChanged = isChanged || checkVersionStuck(host, vi, checkDate, site);
            }
            if (isChanged) saveHostAndNotifyClients(host);
            return isChanged;
        }
        return false;
    }

    private boolean checkVersionStuck(Host host, VersionInfo vi,
                                      long checkDate, Site site) {
        String version = vi.getVersion();
        // Split a combined version string into version and hotfix at the last dot
        if (version.length() > CYVIVIO_VERSION_SYMBOLS_QTY){
            vi.setVersion(version.substring(0, version.lastIndexOf('.')));
            vi.setHotfix(version.substring(version.lastIndexOf('.') + 1));
        }
        VersionStatus status = vi.getStatus();

        // Timed out only when the last modification is strictly before the cutoff.
        boolean isTimedOut = vi.getStatusLastModified(host.getSite().getName(), host.getName()).getTime() - checkDate < 0;

        if ((status == VersionStatus.INSTALLING || status == VersionStatus.ACTIVATING ||
                status == VersionStatus.DEACTIVATING || status == VersionStatus.STARTING ||
                status == VersionStatus.STOPPING || status == VersionStatus.DELETING) &&
                isTimedOut) {
            String operationId = host.getSite().getLastOperationIdForVersion(vi.getVersion(), vi.getHotfix(), vi.getRevision());
            if (!operationId.isEmpty()) {
                // Only the part before '@' is kept, so "abc@x" becomes "abc"; if empty, any id set
                // earlier in this scan stays.
                if (operationId.contains("@")) {
                    operationId = operationId.substring(0, operationId.indexOf('@'));
                }
                OperationIDStorage.setId(operationId);
            }
            vi.setStatusByCommand(VersionStatus.ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER);

            String msg = String.format("[Version Operation Watchdog] ROLLBACK VERSION STATUS - " +
                    "Version Status dis not change for more than [%s] seconds",
                    configuration.getScanVersionOperationStatusIntervalSec());
            UserLogDetail.createRecord(LogLevel.ERROR, msg,
                    host.getSite().getName(), host.getName(), null,
                    vi.getVersion(), vi.getHotfix(),
                    vi.getRevision(), 100);
            // Frees the host in the site's delayed controller for both install and copy, so queued
            // group operations are not held by the rolled-back version.
            DelayGroupOperationControllerFactory.getInstance().getController(site).finishInstallOnHost(host.getName());
            DelayGroupOperationControllerFactory.getInstance().getController(site).finishCopyOnHost(host.getName());
            return true;
        } else {
            return false;
        }
    }

    private void saveHostAndNotifyClients(Host host) {
        // Save or notification failures are logged and not rethrown, so the scan continues and the
        // transaction can still commit.
        try {
            host.save();
            disServer.notifyClientsAboutChanges(host);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    private void saveSiteAndNotifyClients(Site site) {
        try {
            // The completion command is applied only when no operation remains in progress on the
            // site.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                disServer.notifyClientsAboutChanges(site);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // shutdown lets a running scan finish but schedules no new ones.
        executorService.shutdown();
    }
}
