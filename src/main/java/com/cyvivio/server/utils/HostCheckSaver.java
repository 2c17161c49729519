/*
 * Lazily created singleton that queues Host objects and saves each one on a single background
 * thread: every 400 ms after the previous run ends, handle drains the queue and calls
 * saveDWmiCheck on each.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.Host;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostCheckSaver {
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(UserLogSaver.class);
  private static final long PERIOD_IN_MSECONDS = 400;
  private ScheduledThreadPoolExecutor executorService;
  private ConcurrentLinkedQueue<Host> logsQueue;
  AtomicInteger counter;

  private HostCheckSaver() {
    this.executorService = new ScheduledThreadPoolExecutor(1);
    this.logsQueue = new ConcurrentLinkedQueue<Host>();
    this.counter = new AtomicInteger();
    executorService.scheduleWithFixedDelay(this::handle, PERIOD_IN_MSECONDS, PERIOD_IN_MSECONDS,
        TimeUnit.MILLISECONDS);
  }

  /**
   * The holder class is initialised on the first call, which creates the instance once and starts
   * its schedule.
   */
  public static HostCheckSaver getInstance() {
    return InstanceHolder.HostCheckSaver;
  }

  /**
   * Stops further runs; hosts still queued after that are not saved.
   */
  public void stop() {
    executorService.shutdown();
  }

  private static class InstanceHolder {
    static HostCheckSaver HostCheckSaver = new HostCheckSaver();
  }

  /**
   * The queue is unbounded and offer never blocks.
   */
  public void addEntity(Host hostObj) {
    logsQueue.offer(hostObj);
  }

  private void handle() {
    Host host;
    while ((host = logsQueue.poll()) != null) {
      // Each host's failure is logged and the drain continues with the next one.
      try {
        counter.decrementAndGet();
        host.saveDWmiCheck();
        Thread.yield();
      } catch (Exception e) {
        logger.error("handle", e);
      }
    }
  }

}
