package org.bitbucket.cynotia;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one self-rescheduling SqsListeningTask per queue and per dead letter queue. While not
 * listening, tasks park unless they are keep-alive.
 */
class SqsListeningPool implements SqsListener {

    private static final Logger log = LoggerFactory.getLogger(SqsListeningPool.class);

    private final SqsConfiguration sqsConfiguration;

    private final ThreadPoolExecutor executor;

    private final MessageProcessor messageProcessor;

    private final BlockingQueue<SqsListeningTask> parkedTasksQueue;

    private volatile boolean listening;

    public SqsListeningPool(@Nonnull SqsConfiguration sqsConfiguration,
                            @Nonnull MessageProcessor messageProcessor) {
        this(sqsConfiguration, defaultThreadPoolExecutor(sqsConfiguration), messageProcessor);
    }

    SqsListeningPool(@Nonnull SqsConfiguration sqsConfiguration,
                     @Nonnull ThreadPoolExecutor executor,
                     @Nonnull MessageProcessor messageProcessor) {
        this.sqsConfiguration = Objects.requireNonNull(sqsConfiguration, "sqsConfiguration");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.messageProcessor = Objects.requireNonNull(messageProcessor, "messageProcessor");
        this.parkedTasksQueue = new LinkedBlockingQueue<>();

        // Each task waits in the executor's queue between polls, so that queue must hold one per
        // configured queue and dead letter queue. The default unbounded queue always passes this check.
        int executorQueueCapacity = executor.getQueue().remainingCapacity();
        int sqsQueuesNumber = sqsConfiguration.getQueueConfigurations().stream()
                .mapToInt(queueConfig -> queueConfig.getDeadLetterQueueConfiguration().isPresent() ? 2 : 1).sum();
        if (sqsQueuesNumber > executorQueueCapacity) {
            throw new IllegalArgumentException(String.format(
                    "SQS listening thread pool should fit %d tasks in its internal queue "
                            + "but its actual capacity is %d", sqsQueuesNumber, executorQueueCapacity)
            );
        }
        // This runs while listening is still false, so keep-alive tasks start polling now and the
        // rest park until startListening.
        sqsConfiguration.getQueueConfigurations().forEach(queueConfig -> {
            this.scheduleListeningTask(listeningTask(queueConfig));
            queueConfig.getDeadLetterQueueConfiguration()
                    .ifPresent(deadLetterQueueConfig -> this.scheduleListeningTask(listeningTask(deadLetterQueueConfig)));
        });
    }

    @Override
    public void startListening() {
        if (executor.isShutdown()) {
            throw new IllegalStateException("Executor has been already shut down");
        }
        log.info("Starting listening to SQS queues");
        // Set before draining so that a task finishing concurrently goes straight to the executor,
        // or takes itself back if it parks after the drain.
        listening = true;
        List<SqsListeningTask> tasksToResubmit = new ArrayList<>();
        parkedTasksQueue.drainTo(tasksToResubmit);
        tasksToResubmit.forEach(executor::execute);
    }

    @Override
    public void stopListening() {
        log.info("Stopping listening to SQS queues");
        // Only flips the flag. Running polls finish and their tasks park on resubmission, while
        // keep-alive tasks keep polling.
        listening = false;
    }

    public void shutdown() {
        // Stopping first makes non-keep-alive tasks park instead of being submitted to a closing
        // executor.
        stopListening();
        log.info("Shutting down SQS listening thread pool");
        Duration timeout = sqsConfiguration.getAwaitTerminationTimeout();
        ExecutorUtils.shutdown(executor, timeout, timeout, log);
    }

    @VisibleForTesting
    void scheduleListeningTask(SqsListeningTask sqsListeningTask) {
        // This is also the resubmit callback every task calls after each poll. The parked queue is
        // unbounded, so offer never drops a task. If listening started after the check, the drain
        // may have run before the offer, so the task takes itself back unless the drain got it.
        if (!listening && !sqsListeningTask.isKeepAlive()) {
            log.info("Parking SQS listening task '{}'", sqsListeningTask);
            parkedTasksQueue.offer(sqsListeningTask);
            if (listening && parkedTasksQueue.remove(sqsListeningTask)) {
                executor.execute(sqsListeningTask);
            }
        } else {
            executor.execute(sqsListeningTask);
        }
    }

    private static ThreadPoolExecutor defaultThreadPoolExecutor(@Nonnull SqsConfiguration configuration) {
        Objects.requireNonNull(configuration, "configuration");
        int threadsNumber = configuration.getWorkerThreadsNumber();
        // Fixed size pool. Each task holds a thread for one poll plus its message processing, so
        // this caps concurrent work.
        return new ThreadPoolExecutor(
                threadsNumber, threadsNumber,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("sqs-listener-%d").build());
    }

    private SqsListeningTask listeningTask(SqsConfiguration.SqsQueueConfiguration queueConfiguration) {
        return new SqsListeningTask(queueConfiguration, messageProcessor, this::scheduleListeningTask);
    }
}
