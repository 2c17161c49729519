/*
 * Runs a periodic backup of the DIS database on one background thread. The constructor schedules
 * createBackup at a fixed rate, using the configured backup interval as both the first delay and
 * the period, and close stops further runs. Each run first makes sure the configured H2 backup
 * folder exists. It then deletes any leftover numbered "_dis.restored" files and finally asks the
 * DisServer to back up the database.
 */
package com.cyvivio.watchdogs;

import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisDbBackupCreator implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(DisDbBackupCreator.class);

    /**
     * A single worker thread is enough because a fixed-rate task never overlaps itself: a slow run
     * only delays the next one.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
    private DisServer disServer;

    public DisDbBackupCreator(DisServer disServer) {
        this.disServer = disServer;
        // First run comes one interval after construction (two hours unless server.ini says otherwise), then one per interval.
        executorService.scheduleAtFixedRate(this::createBackup, configuration.getDbBackupIntervalSec(),
                configuration.getDbBackupIntervalSec(), TimeUnit.SECONDS);
    }

    private void createBackup() {

        String h2BackupFolder = configuration.getH2BackupFolder();

        // A folder failure is caught and logged rather than thrown, because an exception escaping
        // a fixed-rate task would cancel every later run. The early return skips both the cleanup
        // and the backup for this run.
        try {
            Path h2BackupPath = Paths.get(h2BackupFolder);
            if (!Files.exists(h2BackupPath)) {
                Files.createDirectories(h2BackupPath);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        }

        // Deletes files 0 through MAX_DIS_BAKUPS-1. For example, a limit of 3 removes
        // "0_dis.restored", "1_dis.restored" and "2_dis.restored". Each delete has its own catch,
        // so one failure does not stop the rest or the backup.
        for (int i = 0; i < DisServerMXBeanConfiguration.MAX_DIS_BAKUPS; i++) {
            try {
                Files.deleteIfExists(Paths.get(h2BackupFolder,
                        String.format("%s_dis.restored", i)));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        disServer.backupDisDb();
    }

    @Override
    public void close() {
        // shutdown lets a backup already running finish, but no further periodic runs start.
        executorService.shutdown();
    }
}
