/*
 * Keeps one delay group controller per site id behind a process-wide singleton. getNewController
 * closes and replaces any controller already registered for the site. getController returns a
 * do-nothing controller for sites without one, so callers need no null checks. Every access to the
 * map is synchronized on the factory.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.Site;
import com.cyvivio.server.DisServerImpl;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayGroupOperationControllerFactory {
    protected static final Logger logger = LoggerFactory.getLogger(DelayGroupOperationControllerFactory.class);
    private Map<Long, IDelayGroupOperationController> DelayGroupOperationControllerSet = new HashMap<>();

    public synchronized IDelayGroupOperationController getNewController(Site site) {
        // The old entry is removed before it is closed. A failed close is only logged, and the
        // replacement is still created.
        IDelayGroupOperationController current = DelayGroupOperationControllerSet.remove(site.getId());
        try {
            if(current != null) {
               current.close();
            }
        } catch (Exception e) {
            logger.error("getNewController",e);
        }
        // Creating the controller loads the site's hosts and groups and starts its status thread
        // right away.
        DelayGroupOperationController controller = new DelayGroupOperationController(DisServerImpl.getInstance(), site);
        DelayGroupOperationControllerSet.put(site.getId(), controller);
        return controller;
    }

    /**
     * Use the "Initialize On Demand Holder" Pattern
     */
    private static class InstanceHolder {
        static DelayGroupOperationControllerFactory factory = new DelayGroupOperationControllerFactory();
    }

    public static DelayGroupOperationControllerFactory getInstance() {
        return InstanceHolder.factory;
    }

    synchronized void removeController(Site site) {
        DelayGroupOperationControllerSet.remove(site.getId());
    }

    public synchronized IDelayGroupOperationController getController(Site site) {
        // A new do-nothing controller is built on every call, even when a registered one is found,
        // and it is never stored.
        return DelayGroupOperationControllerSet.getOrDefault(site.getId(), new DummyDelayGroupOperationController());
    }
}
