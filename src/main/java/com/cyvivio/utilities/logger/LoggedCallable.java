/*
 * Captures the creating thread's operation ID and sets it on whichever thread runs call before
 * delegating; the ID is not reset afterwards.
 */
package com.cyvivio.utilities.logger;

import java.util.concurrent.Callable;

public class LoggedCallable<V> implements Callable<V> {

    private final String logId;
    private Callable<V> callable;

    public LoggedCallable(Callable<V> callable)  {
        this.callable = callable;
        this.logId = OperationIDStorage.getId();
    }

    @Override
    public V call() throws Exception {
        OperationIDStorage.setId(logId);
        return callable.call();
    }


}
