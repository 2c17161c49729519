/*
 * Watches one directory on a background thread and passes each create, delete and modify event to
 * every subscribed listener as a full, normalized path. start submits this runnable to a
 * single-thread executor. Its run loop registers a WatchService, blocks on take, drains the key's
 * events and resets the key. Each event becomes a task on a second single-thread executor, so
 * listener calls happen one at a time, in event order, off the watching thread. Subscribing and
 * dispatching share one lock. stop clears the listeners, raises the stopping flag and closes the
 * watch service, which makes a blocked take throw and so ends run.
 */
package com.cyvivio.server.repository;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

public class DirectoryMonitor implements Runnable {
 private static final Logger logger=LoggerFactory.getLogger(DirectoryMonitor.class);
    /**
     * Held both while the listener set changes and while a queued dispatch iterates it, so the
     * HashSet is never changed during iteration.
     */
    private final Object locker = new Object();
    /**
     * mainExecutor only ever runs the watch loop. eventProcessor runs dispatch tasks one after
     * another, so listener callbacks never overlap.
     */
    private ExecutorService mainExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService eventProcessor = Executors.newSingleThreadExecutor();

    private Path directory;
    /**
     * Kept in fields so stop, running on another thread, can cancel and close them; both are null
     * until run has started.
     */
    private WatchKey watchKey;
    private WatchService watcherResource;
    private AtomicBoolean stopping = new AtomicBoolean(false);//not a 'best' way to stop the monitor, but will do it for now
    private Set<DirectoryMonitorListner> listeners = new HashSet<>();

    public DirectoryMonitor(Path directory) {
        this.directory = directory;
    }

    public void subscribe(DirectoryMonitorListner listner ) {
        synchronized (locker){
            listeners.add(listner);
        }

    }
    public synchronized void unsubscribe(DirectoryMonitorListner listner ) {
        synchronized (locker){
            listeners.remove(listner);
        }
    }

    @Override
    public void run() {

        // Try-with-resources closes the watch service on every exit from the loop, whether by
        // return, break or exception.
        try (WatchService wr = directory.getFileSystem().newWatchService()) {
            watcherResource = wr;
            directory.register(watcherResource,
                    ENTRY_CREATE,
                    ENTRY_DELETE,
                    ENTRY_MODIFY);

            // The stopping flag is checked before and after the blocking take and after
            // pollEvents, so a stop during any of these drops the pending events instead of
            // dispatching them.
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (stopping.get()){
                    return;
                }
                watchKey = watcherResource.take();
                if (stopping.get()){
                    return;
                }
                if (watchKey == null) {
                    continue;
                }

                List<WatchEvent<?>> events = watchKey.pollEvents();
                if (stopping.get()){
                    return;
                }
                processEvents(events);
                // Reset re-arms the key for further events; false means the key is no longer valid
                // (directory gone or key cancelled), and the loop ends.
                boolean valid = watchKey.reset();
                if (!valid) {
                    break;
                }
            }


        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void processEvents(List<WatchEvent<?>> events) {
        for (WatchEvent<?> event : events) {

            WatchEvent.Kind<?> kind = event.kind();

            if (kind == ENTRY_CREATE) {
                processCreateEvent(event);
            } else if (kind == ENTRY_DELETE) {
                processOnDeleteEvent(event);
            }
            if (kind == ENTRY_MODIFY) {
                processOnModifyEvent(event);
            }
        }
    }

    private void processCreateEvent(WatchEvent<?> event) {
        logger.debug("processCreateEvent: {}", resolveFullName(event));
        // The path is resolved inside the task as well as for the log line; with directory /repo
        // and event context a.exe, listeners receive /repo/a.exe.
        this.eventProcessor.submit(()-> {
            synchronized (locker){
                for(DirectoryMonitorListner listener : listeners){
                    listener.processOnCreate(resolveFullName(event));
                }
            }
        });
    }
    private void processOnDeleteEvent(WatchEvent<?> event) {
        logger.debug("processOnDeleteEvent: {}", resolveFullName(event));
        this.eventProcessor.submit(()->{
            synchronized (locker){
                for(DirectoryMonitorListner listener : listeners){
                    listener.processOnDelete(resolveFullName(event));
                }
            }
        });
    }

    private void processOnModifyEvent(WatchEvent<?> event) {
        logger.debug("processOnModifyEvent: {}", resolveFullName(event));
        this.eventProcessor.submit(()->{
            synchronized (locker){
                for(DirectoryMonitorListner listener : listeners){
                    listener.processOnModify(resolveFullName(event));
                }
            }
        });
    }

    private Path resolveFullName(WatchEvent<?> event) {
        Path p = (Path) event.context();
        // Event contexts are relative to the watched directory, so they are joined to it before
        // listeners see them.
        p = directory.resolve(p).normalize();
        return p;
    }

    public void start() {
        this.stopping.set(false);
        // Clears the flag and queues run; because mainExecutor has one thread, a second start only
        // begins once the previous loop has ended.
        mainExecutor.submit(this);
    }
    public void stop() {
        synchronized (locker){
            this.listeners.clear();
        }
        this.stopping.set(true);
        try {
            // Failures are ignored because either field may still be null when stop comes before
            // run registered, or may already be closed.
            this.watchKey.cancel();
        }catch (Exception ex){
            //do nothing
        }
        try {
            this.watcherResource.close();
        }catch (Exception ex){
            //do nothing
        }

    }
}
