package org.bitbucket.cynotia;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Utility methods related to thread pools.
 */
class ExecutorUtils {

    /**
     * No public constructor, this class only contains utility methods.
     */
    private ExecutorUtils() {
        // This throws even when called through reflection, so no instance can ever exist.
        throw new UnsupportedOperationException(getClass().getSimpleName()
                                                + " only contains static utility methods and should not be instantiated.");
    }

    /**
     * Shuts down a thread pool and waits for its termination.
     *
     * @param executorService The executor service to shut down; must not be {@code null}.
     * @param shutdownTimeout The maximum time to wait for the executor service
     *                        to shut down in a graceful way; must not be {@code null}.
     * @param shutdownNowTimeout The maximum time to wait for the executor service to be
     *                           forced to shut down, after it has failed to gracefully shut
     *                           down (i.e. the shutdown timeout has been exceeded);
     *                           must not be {@code null}.
     * @param log             The logger to use to write logs; must not be {@code null}.
     */
    public static void shutdown(@Nonnull ExecutorService executorService,
                                @Nonnull Duration shutdownTimeout,
                                @Nonnull Duration shutdownNowTimeout,
                                @Nonnull Logger log) {

        Objects.requireNonNull(executorService, "executorService");
        Objects.requireNonNull(log, "log");
        try {
            executorService.shutdown();
            // This is the graceful stage: running and queued tasks may finish, while new tasks are
            // already rejected by shutdown().
            if (executorService.awaitTermination(shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                log.debug("Executor service has shutdown gracefully");
            } else {
                log.warn("Executor service did not shutdown within the timeout; forcing shutdown");
                // shutdownNow interrupts running workers and drops queued tasks. Tasks that ignore
                // interrupts can outlast the second wait.
                executorService.shutdownNow();
                if (executorService.awaitTermination(shutdownNowTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    log.debug("Executor service has been forced to shutdown");
                } else {
                    log.warn("Executor service did not shutdown; it will be abandoned");
                }
            }
        } catch (InterruptedException e) {
            log.warn(
                    "Interrupted while waiting for the executor service to shutdown; some worker threads may still be running");
            // This restores the interrupt flag for the caller. The catch does not call
            // shutdownNow, so workers may keep running.
            Thread.currentThread().interrupt();
        }
    }
}
