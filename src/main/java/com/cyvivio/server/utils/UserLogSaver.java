/*
 * Lazily created singleton that buffers ILog entries and saves them on a single background thread,
 * draining the queue every 400 ms after the previous run ends. The counter tracks how many entries
 * are pending, so addLog can silently drop logs once 100 are waiting.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.ILog;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLogSaver {
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(UserLogSaver.class);
  private static final long PERIOD_IN_MSECONDS = 400;
  /**
   * With 100 entries pending, the next addLog is dropped until the drain frees a slot.
   */
  private static final int MAX_QUEUE = 100;
  private ScheduledThreadPoolExecutor executorService;
  private ConcurrentLinkedQueue<ILog> logsQueue;
  AtomicInteger counter;

  private UserLogSaver() {
    this.executorService = new ScheduledThreadPoolExecutor(1);
    this.logsQueue = new ConcurrentLinkedQueue<ILog>();
    this.counter = new AtomicInteger();
    executorService.scheduleWithFixedDelay(this::handle, PERIOD_IN_MSECONDS,
        PERIOD_IN_MSECONDS, TimeUnit.MILLISECONDS);
  }

  public static UserLogSaver getInstance() {
    return InstanceHolder.userLogSaver;
  }

  public void stop() {
    executorService.shutdown();
  }

  private static class InstanceHolder {
    static UserLogSaver userLogSaver = new UserLogSaver();
  }

  public void addLog(ILog logObj) {
    // The slot is reserved by incrementing before the check, so concurrent callers cannot push the
    // count past the limit.
    if(counter.incrementAndGet()>MAX_QUEUE) {
      // dropped logs must not keep occupying queue capacity
      counter.decrementAndGet();
      return;
    }
    logsQueue.offer(logObj);
  }

  private void handle() {
    ILog log;
    while ((log = logsQueue.poll()) != null) {
      try {
        // The slot is freed when the entry is taken off the queue, before it is saved, so a slow
        // save does not block new logs.
        counter.decrementAndGet();
        log.save();
      } catch (Exception e) {
          logger.error("handle", e);
      }
    }
  }

}
