/*
 * Carries the creating thread's operation ID into whichever thread calls get, setting it there
 * before delegating. Constructing one assigns an ID to the creating thread if it has none.
 */
package com.cyvivio.utilities.logger;

import java.util.function.Supplier;

public class LoggableSuplier<V> implements Supplier<V> {

    private final Supplier<V> supplier;
    private final String logId;

    public LoggableSuplier(Supplier<V> supplier)  {
        this.supplier = supplier;
        this.logId =  OperationIDStorage.getId();
    }

    @Override
    public V get() {
        OperationIDStorage.setId(logId);
        return supplier.get();
    }

}
