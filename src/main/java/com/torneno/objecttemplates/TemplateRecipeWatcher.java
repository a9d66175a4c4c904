/*
 * Watches the recipe registry directory for files being created, modified or deleted and passes
 * each change to a callback on a background thread. The constructor opens a watch service on the
 * directory and builds a one-thread executor. start submits this object as that executor's task,
 * and its run loop takes watch keys and turns each event into a callback call with the full file
 * path and a deleted flag. shutdown sets a volatile flag, stops the executor and closes the watch
 * service, which ends a blocked take. A JVM shutdown hook added in the constructor also calls it.
 */
package com.torneno.objecttemplates;

import com.torneno.monitoring.prometheus.MonitoredThreadPoolExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for monitoring the registry for new, updated or removed template
 * recipes.
 */
final class TemplateRecipeWatcher implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateRecipeWatcher.class);

    /**
     * One core thread, one max thread and a one-slot queue: the executor exists to run the single
     * long-lived loop that start submits.
     */
    private static final int CORE_THREAD_POOL_SIZE = 1;
    private static final int MAX_THREAD_POOL_SIZE = 1;
    private static final long THREAD_KEEP_ALIVE = 0L;
    private static final int QUEUE_SIZE = 1;
    private final ExecutorService templateThreadPool;
    private final RegistrationCallback registrationCallback;
    private final WatchService watchService;
    private volatile boolean shutdown;
    private final Path registryPath;
    /**
     * Registered as a JVM shutdown hook, so the watch service is closed on exit even when shutdown
     * is never called directly.
     */
    private final Thread shutdownThread = new Thread(this::shutdown);

    /**
     * Creates the registry scanner.
     * 
     * @param registrationCallback
     *            Cannot be {@code null}.
     *            
     * @param registryPath
     *            The directory to observe.
     */
    TemplateRecipeWatcher(RegistrationCallback registrationCallback, Path registryPath)
            throws DesignObjectTemplateException {
        this.registrationCallback = registrationCallback;
        this.registryPath = registryPath;
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
            try {
                // Only direct entries of the registry directory are reported, because
                // Path.register does not watch subdirectories.
                this.registryPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            } catch (IOException | RuntimeException e) {
                // Closes the service just opened so a failed registration does not leave it open;
                // the exception is then wrapped below.
                watchService.close();
                throw e;
            }
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.GENERIC_WATCH_SERVICE_ERROR, e,
                    "Failed create WatchService: " + e.getMessage());
        }
        BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);
        templateThreadPool = new MonitoredThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE,
                THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS, blockingQueue, TemplateConfiguration.class.getSimpleName());
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }

    void start() {
        templateThreadPool.submit(this);
    }

    /**
     * Reports only whether shutdown has been called, not whether the loop thread is still running.
     */
    public boolean isActive() {
        return !shutdown;
    }

    void shutdown() {
        // The loop checks this flag only between takes. Closing the watch service ends a take that
        // is waiting, so the loop exits without a further event and the watch handle is released.
        this.shutdown = true;
        if (templateThreadPool != null) {
            templateThreadPool.shutdown();
        }
        try {
            watchService.close();
        } catch (IOException e) {
            LOG.warn("Failed to close the watch for '{}': {}", registryPath, e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        while (!shutdown) {
            WatchKey watchKey;
            try {
                watchKey = watchService.take();
            } catch (InterruptedException e) {
                LOG.warn("The watch for '{}' was interrupted: {}", registryPath, e.getMessage(), e);
                // Restores the interrupt flag and goes back to the loop condition, which ends the
                // loop once shutdown has been set.
                Thread.currentThread().interrupt();
                continue;
            } catch (ClosedWatchServiceException e) {
                // shutdown closed the watch service.
                break;
            }
            processWatchEvent(watchKey);
        }
    }

    private void processWatchEvent(WatchKey watchKey) {
        for (WatchEvent<?> event : watchKey.pollEvents()) {
            // Each event is handled on its own, so an exception from one is logged and the
            // remaining events of the key are still processed.
            try {
                // we receive Path type extending from the WatchEvent so
                // the cast is safe...
                @SuppressWarnings("unchecked")
                WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;
                Path filename = watchEvent.context();
                if (LOG.isInfoEnabled()) {
                    LOG.info("Loading the template recipe from '{}' due to [{}]", filename, watchEvent.kind());
                }
                reloadEvent(watchEvent, StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind()));
            } catch (Exception e) {
                LOG.warn("Failed to process new or modified template recipe files in '{}': {}", registryPath,
                        e.getMessage(), e);
            } finally {
                watchKey.reset();
            }
        }
    }

    private void reloadEvent(WatchEvent<Path> ev, boolean isDeleted) {
        Path filename = ev.context();
        // The event context is the entry name relative to the watched directory, so it is resolved
        // against registryPath before the callback gets it; for example 'x.json' becomes
        // registryPath/x.json.
        Path changedConf = registryPath.resolve(filename);
        File templateFile = changedConf.toFile();
        try {
            registrationCallback.accept(templateFile, isDeleted);
        } catch (IOException e) {
            LOG.error("Failed to reload and register the template recipe file '{}': {}", templateFile, e.getMessage(),
                    e);
        }

    }

    @FunctionalInterface
    public interface RegistrationCallback {
        /**
         * Receives the changed file and true for a deletion; create and modify events both pass
         * false.
         */
        void accept(File templateFile, boolean isDeleted) throws IOException;
    }

}
