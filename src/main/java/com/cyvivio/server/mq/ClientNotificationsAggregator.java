/*
 * Buffers notifications as JSON strings and, on one scheduler thread, periodically drains them and
 * sends each batch as a single JSON array through the MQ manager inside a JTA transaction. add
 * serializes with Jackson and may run on any thread, while the scheduled task empties the shared
 * set. The constructor starts the schedule with no initial delay, and close stops later runs.
 */
package com.cyvivio.server.mq;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientNotificationsAggregator {
    private static Logger logger = LoggerFactory.getLogger(ClientNotificationsAggregator.class);
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    /**
     * Static, so every instance adds to and drains the same set; as a sorted set it keeps one copy
     * of equal JSON strings and yields them in string order, not arrival order.
     */
    private final static ConcurrentSkipListSet<String> notifications = new ConcurrentSkipListSet<>();
    private final MQManager mqManager;

    ClientNotificationsAggregator(UserTransactionManager utx, MQManager mqManager) {
        this.mqManager = mqManager;
        DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();
        executorService.scheduleAtFixedRate(() -> {
                    sendNotificationsToAllClients(utx);
                }, 0, configuration.getSpoolClientNotificationsIntervalMillis(),
                TimeUnit.MILLISECONDS);
    }

    private void sendNotificationsToAllClients(UserTransactionManager utx) {
        ConcurrentSkipListSet<String> notes = new ConcurrentSkipListSet<>();
        // pollFirst removes entries one at a time, so a note added during the drain is either
        // taken now or left for the next run.
        for (String note; (note = notifications.pollFirst()) != null; ) {
            notes.add(note);
        }
        if (!notes.isEmpty()) {
            logger.info(String.format("Send %d notification(s) to web", notes.size()));
            sendCollectedNotificationsToClients(utx, notes);
        }
    }

    private void sendCollectedNotificationsToClients(UserTransactionManager utx,
                                                     ConcurrentSkipListSet<String> notifications) {
        try {
            utx.begin();
            utx.setTransactionTimeout(2 * 60);
            // Two notes {"a":1} and {"b":2} are joined as [{"a":1},{"b":2}]; on failure the
            // drained notes are not put back.
            mqManager.sendNotificationToClients(String.format("[%s]", String.join(",", notifications)));
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    void add(Object notification) {
        ObjectMapper objectMapper = new ObjectMapper();
        String json;
        try {
            // A value Jackson cannot serialize is logged and dropped, never queued.
            json = objectMapper.writeValueAsString(notification);
            notifications.add(json);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
        }
    }

    void close() {
        executorService.shutdown();
    }

}
