/*
 * Runs one listening task per configured SQS queue, plus one per dead letter queue, on a shared
 * fixed-size thread pool. The constructor checks that the executor's queue can hold every task
 * before anything is submitted. The container then calls submitListeningTasks after construction
 * and shutDownThreadPool on teardown. Each task gets the pool's submit method as a callback.
 */
package org.bitbucket.cynotia;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqsListenersPool {

    private static final Logger log = LoggerFactory.getLogger(SqsListenersPool.class);
    private final SqsConfiguration sqsConfiguration;
    private final ThreadPoolExecutor executor;
    private final MessageProcessor messageProcessor;

    public SqsListenersPool(@Nonnull SqsConfiguration sqsConfiguration,
                            @Nonnull MessageProcessor messageProcessor) {
        // The default executor is built from the same configuration, so the capacity check below
        // also runs against it.
        this(sqsConfiguration, defaultThreadPoolExecutor(sqsConfiguration), messageProcessor);
    }

    SqsListenersPool(@Nonnull SqsConfiguration sqsConfiguration,
                     @Nonnull ThreadPoolExecutor executor,
                     @Nonnull MessageProcessor messageProcessor) {
        this.sqsConfiguration = Objects.requireNonNull(sqsConfiguration, "sqsConfiguration");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.messageProcessor = Objects.requireNonNull(messageProcessor, "messageProcessor");

        // Each queue and each dead letter queue is counted. With the default unbounded queue
        // the remaining capacity is Integer.MAX_VALUE, so this never throws. An injected queue
        // with capacity 2 and three configured queues is rejected.
        int executorQueueCapacity = executor.getQueue().remainingCapacity();
        // Example: two queues, one with a dead letter queue, count as 2 + 1 = 3 tasks.
        int sqsQueuesNumber = sqsConfiguration.getQueueConfigurations().stream()
                .mapToInt(queueConfig -> queueConfig.getDeadLetterQueueConfiguration().isPresent() ? 2 : 1).sum();
        if (sqsQueuesNumber > executorQueueCapacity) {
            throw new IllegalArgumentException(String.format("SQS listening thread pool should fit %d tasks in its internal queue but its actual capacity is %d",
                    sqsQueuesNumber, executorQueueCapacity));
        }
    }

    @PostConstruct
    void submitListeningTasks() {
        sqsConfiguration.getQueueConfigurations().forEach(queueConfig -> {
            // A queue's task is submitted before its dead letter queue's task. Tasks beyond the
            // thread count wait in the executor queue, which is why the constructor checks its
            // capacity.
            executor.submit(listeningTask(queueConfig));
            queueConfig.getDeadLetterQueueConfiguration().ifPresent(
                    deadLetterQueueConfig -> executor.submit(listeningTask(deadLetterQueueConfig)));
        });
    }

    @PreDestroy
    void shutDownThreadPool() {
        log.info("Shutting down SQS listening thread pool");
        Duration timeout = sqsConfiguration.getAwaitTerminationTimeout();
        // The one configured duration is passed for both timeout arguments.
        ExecutorUtils.shutdown(executor, timeout, timeout, log);
    }

    private static ThreadPoolExecutor defaultThreadPoolExecutor(@Nonnull SqsConfiguration configuration) {
        Objects.requireNonNull(configuration, "configuration");

        int threadsNumber = configuration.getWorkerThreadsNumber();
        // Core and maximum sizes are equal and the keep-alive is 0, so the pool stays at
        // threadsNumber threads. Surplus tasks wait in the unbounded queue, and threads are named
        // sqs-listener-0, sqs-listener-1 and so on.
        return new ThreadPoolExecutor(
                threadsNumber,
                threadsNumber,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder()
                        .setNameFormat("sqs-listener-%d")
                        .build()
        );
    }

    private SqsListeningTask listeningTask(SqsConfiguration.SqsQueueConfiguration queueConfiguration) {
        // Passing executor::submit means any work the task hands off runs on this same pool.
        return new SqsListeningTask(queueConfiguration, messageProcessor, executor::submit);
    }
}
