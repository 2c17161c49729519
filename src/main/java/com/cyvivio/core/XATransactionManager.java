/*
 * Creates one shared Atomikos UserTransactionManager on the first getInstance call, through the
 * holder-class idiom, so JVM class initialization performs the creation once. The manager is set
 * to force shutdown at that moment.
 */
package com.cyvivio.core;

import com.atomikos.icatch.jta.UserTransactionManager;

public class XATransactionManager {
    private final UserTransactionManager utx = new UserTransactionManager();

    public UserTransactionManager getUtx() {
        return utx;
    }

    // InstanceHolder implementation, not synchronized lazy loading
    private static class InstanceHolder {
        static XATransactionManager instance = new XATransactionManager();

        static {
            instance.utx.setForceShutdown(true);
        }
    }

    private XATransactionManager() {
    }

    public static XATransactionManager getInstance() {
        return InstanceHolder.instance;
    }
}
