/*
 * Periodically checks whether the user log needs pruning and, when it does, truncates it and tells
 * clients. The constructor uses the configured interval as both the first delay and the period, on
 * one thread. Each run acts as the admin user and opens no transaction of its own.
 */
package com.cyvivio.watchdogs;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLogSizeObserver implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(UserLogSizeObserver.class);

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);

    private final DisServer disServer;

    public UserLogSizeObserver(DisServer disServer) {
        this.disServer = disServer;
        executorService.scheduleAtFixedRate(this::check,
                DisServerMXBeanConfiguration.getInstance().getScanUserLogSizeIntervalSec(),
                DisServerMXBeanConfiguration.getInstance().getScanUserLogSizeIntervalSec(), TimeUnit.SECONDS);
    }

    private void check() {
        OperationIDStorage.clearOperationId();
        OperationIDStorage.setUserId(disServer.getAdminUser());
        try {
            // Nothing is written or truncated unless needDeleteOldUserLogs says so.
            if (UserLog.needDeleteOldUserLogs()) {
                // A start record is written before truncateLog and a completion record after it,
                // so both ends of the truncation are logged.
                UserLog.createRecord(LogLevel.INFO, "[Server] - Try to truncate User Logs...", "DIS_SERVER",
                        disServer.getSite(), disServer.getName(), disServer.getName(),
                        "LOG_SIZE_OBSERVER", null, null, null);
                UserLog.truncateLog();
                UserLogDetail.createRecord(LogLevel.INFO, "[Server] - User Logs truncated", disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                // Clients get one notification with an empty UserLog after the truncation.
                disServer.notifyClientsAboutChanges(new UserLog());
            }
        } catch (SQLException e) {
            // Only SQLException is caught here. It is logged and also written as an error record
            // that carries the exception message.
            logger.error(e.getMessage(), e);
            UserLogDetail.createRecord(LogLevel.ERROR,
                    String.format("[Server] - Truncation of User Logs failed: %s", e.getMessage()), disServer.getSite(), disServer.getName(), null, null, null, null, 100);
        }
    }

    @Override
    public void close() {
        // Lets a running check finish and stops later runs.
        executorService.shutdown();
    }
}
