/*
 * Holds one process-wide, unbounded queue of hosts waiting for a silent version update. Producers
 * add hosts with addNewHost, and a consumer blocks in take until a host arrives or the timeout
 * passes, so the two sides share only the blocking queue.
 */
package com.cyvivio.server.utils;

import com.cyvivio.servercommands.HostForSilentVersionUpdate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoInstallHelper {
    private static final Logger logger = LoggerFactory.getLogger(AutoInstallHelper.class);
    BlockingQueue<HostForSilentVersionUpdate> hostForSilentVersionUpdates = new LinkedBlockingQueue<HostForSilentVersionUpdate>();
    
    private AutoInstallHelper() {
    }
    
    /**
     * Use the "Initialize On Demand Holder" Pattern
     */
    private static class InstanceHolder {
        static AutoInstallHelper autoInstallHelper = new AutoInstallHelper();
    }
    public static AutoInstallHelper getInstance() {
        return InstanceHolder.autoInstallHelper;
    }
    
    public void addNewHost(HostForSilentVersionUpdate hostForSilentVersionUpdate) {
        // Offer on this unbounded queue does not block, and its boolean result is ignored.
        hostForSilentVersionUpdates.offer(hostForSilentVersionUpdate);
    }
    
    public HostForSilentVersionUpdate take(long timeoutsec) {
        try {
            // Waits up to timeoutsec seconds and returns null if nothing arrives. It also returns
            // null after logging an interrupt, so callers cannot tell the two cases apart.
            return hostForSilentVersionUpdates.poll(timeoutsec, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
           logger.error("HostForSilentVersionUpdate", e);
        }
        return null;
    }    
}
