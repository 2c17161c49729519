/*
 * Runnable counterpart that sets the operation ID captured at construction on the executing thread
 * before run delegates.
 */
package com.cyvivio.utilities.logger;

public class LoggedRunnable implements Runnable {
    private Runnable runnable;
    private final String logId;

    public LoggedRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.logId =  OperationIDStorage.getId();
    }

    @Override
    public void run() {
        OperationIDStorage.setId(logId);
        runnable.run();
    }
}
