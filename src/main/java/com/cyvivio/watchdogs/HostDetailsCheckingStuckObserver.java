/*
 * Periodically finds hosts whose detail check has stayed pending longer than the configured
 * host-details interval, clears that pending state and tells clients those hosts changed. The
 * constructor schedules check first at half the interval, then once every interval, on one thread.
 * Each run marks the thread's operation context as a watchdog and computes a cutoff of now minus
 * one interval. It then reads the stuck host ids. If there are any, it clears them and broadcasts
 * one notification per id inside a single transaction that is rolled back as a whole on failure.
 */
package com.cyvivio.watchdogs;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Host;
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

public class HostDetailsCheckingStuckObserver implements AutoCloseable {

    protected static final Logger logger = LoggerFactory.getLogger(HostDetailsCheckingStuckObserver.class);

    /**
     * The doubled percent survives the first format, so the template becomes "Host:%s"; for host
     * id 42 the broadcast text is "Host:42".
     */
    private static final String NOTIFY_TEMPLATE = String.format("%s:%%s", Host.class.getSimpleName());

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
    private DisServer disServer;

    public HostDetailsCheckingStuckObserver(DisServer disServer) {
        this.disServer = disServer;
        executorService.scheduleAtFixedRate(this::check,
                configuration.getChekHostDeatilsIntervalSec() / 2,
                configuration.getChekHostDeatilsIntervalSec(), TimeUnit.SECONDS);
    }

    private void check() {

        OperationIDStorage.clearOperationId();
        OperationIDStorage.setIsWatchdog(true);//type of operation

        // Cutoff in epoch milliseconds. For example, with a 300-second interval, a run at time T
        // treats anything older than T - 300000 as stuck.
        long checkDate = new Date().getTime() - configuration.getChekHostDeatilsIntervalSec() * 1000;

        List<Long> stukedHostIds = Host.checkHostDetailStuckIds(checkDate);

        if (!stukedHostIds.isEmpty()) {

            UserTransactionManager utx= XATransactionManager.getInstance().getUtx();
            try {

                utx.begin();
                utx.setTransactionTimeout(120);

                // The clear is keyed on the same cutoff as the lookup above, not on the id list.
                Host.clearHostDetailStuckChecking(checkDate);

                for (Long id : stukedHostIds) {
                    disServer.getMqManager().broadcastChangeNotificationToClients(String.format(NOTIFY_TEMPLATE, id));
                }

                utx.commit();

            }catch (Exception e){
                // The original failure is swallowed so the schedule keeps running; only a failing
                // rollback is logged.
                try {
                    utx.rollback();
                } catch (SystemException | IllegalStateException se) {
                    logger.error(se.getMessage(), se);
                }
            }
        }

    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
