/*
 * Watchdog that periodically undoes host and site operations whose status stopped changing. The
 * constructor schedules check first at one and a half scan intervals, then once per interval, on
 * one thread. Each run computes two cutoffs and runs three steps in order: hosts stuck installing
 * or connecting become not connected; sites stuck scanning are marked complete with their
 * in-progress hosts failed; stuck host version operations are rolled back one host at a time,
 * followed by one summary balloon. Each step and each fixed host uses its own transaction and
 * catches its own failure, so one does not undo another.
 */
package com.cyvivio.watchdogs;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostOperationStuckObserver implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(HostOperationStuckObserver.class);

    /**
     * Counts version, hotfix and revision. An entry carrying all three has this many parts plus
     * the site and host names, so 5 parts. The same number is also the length a version string may
     * have before its last segment is split off as the hotfix.
     */
    private static final int CYVIVIO_VERSION_SYMBOLS_QTY = 3;

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
    private DisServer disServer;

    public HostOperationStuckObserver(DisServer disServer) {
        this.disServer = disServer;
        // For example, with a 60-second interval the first run is at 90 seconds and later runs
        // every 60 seconds.
        executorService.scheduleAtFixedRate(this::check,
                configuration.getScanVersionOperationStatusIntervalSec() * 3 / 2,
                configuration.getScanVersionOperationStatusIntervalSec(),
                TimeUnit.SECONDS);
    }


    private void check() {

        OperationIDStorage.clearOperationId();
        OperationIDStorage.setIsWatchdog(true);//type of operation

        long now = System.currentTimeMillis();
        // Host operations are judged against the scan-version interval and server operations
        // against their own interval. With a 60-second scan interval at time T, the host cutoff is
        // T - 60000.
        long checkDateForHostOp = now - configuration.getScanVersionOperationStatusIntervalSec() * 1000;
        long checkDateForServerOp = now - configuration.getServerOperationStatusIntervalSec() * 1000;

        setTimeoutInstallingAgentHostsAsDisconnected(checkDateForHostOp);

        rollbackTimeoutScanningStatusOnSite(checkDateForHostOp);

        rollbackTimeoutOperationsOnHosts(checkDateForHostOp, checkDateForServerOp);
    }

    private void rollbackTimeoutOperationsOnHosts(long checkDateForHostOp, long checkDateForServerOp) {
        // processFixedHostInfo reads each entry as colon-separated site and host names, optionally
        // followed by version, hotfix and revision.
        List<String> fixedHostsAndVersionsInfo = Host.checkStuckOperationsOnHosts(checkDateForHostOp, checkDateForServerOp);

        for (String info : fixedHostsAndVersionsInfo) {
            try {
                // A RuntimeException from one entry is logged and the loop moves on. For example,
                // an entry without a colon fails at parts[1] and only that entry is skipped.
                processFixedHostInfo(info);
            } catch (RuntimeException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Runs even when the list is empty. In that case it only opens and commits an empty
        // transaction and clears the dedicated users.
        writeLogAboutFixedHosts(fixedHostsAndVersionsInfo);
    }

    private void processFixedHostInfo(String info) {
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();

        String[] parts = info.split(":");
        String siteName = parts[0];
        String hostName = parts[1];

        Host host = Host.loadByName(siteName, hostName);
        Site site = Site.loadByName(siteName);

        // If either the site or the host is missing, the entry is dropped without a log record or
        // status change.
        if (site == null || host == null) return;

        // These controller calls run before the transaction begins, so a later rollback does not
        // undo them.
        DelayGroupOperationControllerFactory.getInstance().getController(site).finishInstallOnHost(host.getName());
        DelayGroupOperationControllerFactory.getInstance().getController(site).finishCopyOnHost(host.getName());

        String version = null;
        String hotfix = null;
        String revision = null;

        // Version fields are used only when exactly five parts are present. Otherwise version
        // stays null and the status rollback further down is skipped. Example: "S:H:1.2:3:45"
        // gives version "1.2", hotfix "3" and revision "45".
        if (parts.length == CYVIVIO_VERSION_SYMBOLS_QTY + 2) {
            version = parts[2];
            hotfix = parts[3];
            revision = parts[4];
        }
        // A version longer than three characters has its last dot segment moved into hotfix,
        // overriding parts[3]. For example, "1.2.7" becomes version "1.2" with hotfix "7", while
        // "1.2" is left as is.
        if (version != null && version.length() > CYVIVIO_VERSION_SYMBOLS_QTY) {
            hotfix = version.substring(version.lastIndexOf('.') + 1);
            version = version.substring(0, version.lastIndexOf('.'));
        }

        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            checkVersionOnHostStuck(site, host, version, hotfix, revision);

            // The site goes back to completed only after this host's rollback, and only if no
            // other operation is still in progress on it.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                disServer.notifyClientsAboutChanges(site);
            }

            utx.commit();
        } catch (Exception e) {

            // The cause of the failure is not logged here; only a failing rollback is.
            try {

                utx.rollback();
            } catch (SystemException se) {
                logger.error(se.getMessage(), se);
            }

        }
    }

    private void writeLogAboutFixedHosts(List<String> fixedHostsAndVersionsInfo) {
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            // One balloon covers every fixed host. It reports the interval, not the host names.
            if (!fixedHostsAndVersionsInfo.isEmpty()) {
                String msg = String.format("[Host Operation Watchdog] ROLLBACK VERSION STATUS - " +
                                "Version Status did not change for more than [%s] seconds",
                        configuration.getScanVersionOperationStatusIntervalSec());
                disServer.sendBalloon(LogLevel.ERROR, msg);
            }
            utx.commit();
            // Clears the dedicated users that checkVersionOnHostStuck set for each host's site
            // owner.
            OperationIDStorage.clearDedicatedUsers();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (SystemException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    private void checkVersionOnHostStuck(Site site, Host host, String version, String hotfix, String revision) throws SQLException {

        // The thread's operation id is saved and temporarily replaced by the site's last operation
        // id for this version, so the log record is tied to that operation. The saved id is
        // restored before clients are notified.
        String originalOperationId = OperationIDStorage.getId();
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);

        if (!operationId.isEmpty()) {
            // Only the part before the first '@' is kept, so "abc@node" becomes "abc". An empty
            // result leaves the current id in place.
            if (operationId.contains("@")) {
                operationId = operationId.substring(0, operationId.indexOf('@'));
            }
            OperationIDStorage.setId(operationId);
        }

        String siteName = host.getSite().getName();
        String msg = String.format("[Host Operation Watchdog] ROLLBACK VERSION STATUS - " +
                        "Version Status did not change for more than [%s] seconds",
                configuration.getScanVersionOperationStatusIntervalSec());
        // The error record is written even when version is null and no status changes.
        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, host.getName(), null, version, hotfix, revision, 0);

        OperationIDStorage.setDedicatedUsers(site.getOwner());

        // A status rollback needs both version and revision; hotfix may be null.
        if (version != null && revision != null) {
            VersionInfo fixedVersion = host.getCyvivioVersion(version, hotfix, revision);
            // A stuck database upgrade is marked as a failed upgrade. Any other operation gets the
            // watcher's rollback command.
            if (fixedVersion.getLastOperationName() == VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE) {
                fixedVersion.initStatus(VersionStatus.CYVIVIO_DB_UPGRADE_FAILED);
            } else {
                fixedVersion.setStatusByCommand(VersionStatus.ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER);
            }
            host.save();
        }

        OperationIDStorage.setId(originalOperationId);
        disServer.notifyClientsAboutChanges(host);
    }

    private void rollbackTimeoutScanningStatusOnSite(long checkDate) {
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        // Sites are read before the transaction begins.
        List<Site> sites = Site.readAll();
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            String msg = String.format("[Host Operation Watchdog] ROLLBACK SITE STATUS - " +
                            "Site scanning lasted more than [%s] seconds",
                    configuration.getScanVersionOperationStatusIntervalSec());
            boolean isSendBalloon = false;
            for (Site s : sites) {
                // A site qualifies only while it is SCANNING and its scan has been hanging since
                // the cutoff.
                if (s.getStatus() == SiteStatus.SCANNING && s.checkIfScanningIsHanging(checkDate)) {
                    isSendBalloon = true;
                    // Each matching site replaces the dedicated users with its owner. They are
                    // cleared only after the commit.
                    OperationIDStorage.setDedicatedUsers(s.getOwner());
                    s.updateAllHostsInProgressAsFailed();
                    s.setStatus(SiteStatus.ChangeCommand.SCAN_VERSIONS_IS_COMPLETED);
                    s.save();
                    UserLog.createRecord(LogLevel.ERROR, msg, disServer.getAdminUser(),
                            s.getName(), "ALL", disServer.getName(), null, null, null, null);
                    disServer.notifyClientsAboutChanges(s);
                }
            }
            // One balloon for all the rolled-back sites, sent only if at least one matched.
            if (isSendBalloon) {
                disServer.sendBalloon(LogLevel.ERROR, msg);
            }
            utx.commit();
            OperationIDStorage.clearDedicatedUsers();
        } catch (Exception e) {


            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    private void setTimeoutInstallingAgentHostsAsDisconnected(long checkDate) {

        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        // Hosts are read before the transaction begins.
        List<Host> hosts = Host.readAll();

        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            boolean isChanged = false;
            for (Host host : hosts) {
                // Example: with a cutoff of T - 60000, a host last changed at T - 90000 while
                // INSTALLING or CONNECTING is set to NOT_CONNECTED. One changed at T - 30000 is
                // left alone.
                if (host.getStatusLastModified().getTime() < checkDate
                        && (host.getStatus() == HostStatus.INSTALLING || host.getStatus() == HostStatus.CONNECTING)) {
                    OperationIDStorage.setDedicatedUsers(Site.getCreator(host.getId()));
                    host.initStatus(HostStatus.NOT_CONNECTED);
                    host.updateStatus();
                    String msg = String.format("[Host Operation Watchdog] SET HOST [%s] STATUS AS DISCONNECTED - " +
                                    "Host Agent installation/connecting lasted more than [%s] seconds. " +
                                    "Please verify that Anti Virus and firewall policies exclude the DIS 2 application " +
                                    "and that the WMI Service is running.",
                            host.getName(),
                            configuration.getScanVersionOperationStatusIntervalSec());

                    UserLogDetail.createRecord(LogLevel.ERROR, msg, disServer.getSite(), host.getName(), null, null, null, null, 100);
                    // Unlike the other steps, each timed-out host raises its own balloon.
                    disServer.sendBalloon(LogLevel.ERROR, msg);
                    isChanged = true;
                }
            }
            if (isChanged) {
                // Clients get a single notification with an empty Host after the loop, rather than
                // one per host.
                disServer.notifyClientsAboutChanges(new Host());
            }
            utx.commit();
            OperationIDStorage.clearDedicatedUsers();
        } catch (Exception e) {


            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    @Override
    public void close() {
        // Lets a running check finish and stops later runs.
        executorService.shutdown();
    }
}
