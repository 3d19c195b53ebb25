/*
 * Each run does one poll of a queue. It dequeues at most one message, then hands the task back
 * through the resubmit callback, then processes the message with the configured handler and blocks
 * until that finishes. Because resubmission comes before processing, the next poll can start on
 * another thread while this one is still processing. Errors from reading, resubmitting and
 * processing are logged or dropped rather than passed to the caller of run.
 */
package org.bitbucket.cynotia;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Completable;

class SqsListeningTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SqsListeningTask.class);

    private final SqsQueueReader queueReader;

    private final SqsInstructingMessageHandler messageHandler;

    private final boolean isKeepAlive;

    /**
     * Called once per run, after the dequeue, to schedule the next poll; the listening pool either
     * executes the task again or parks it.
     */
    private final Consumer<SqsListeningTask> resubmitConsumer;

    private final MessageProcessor messageProcessor;

    SqsListeningTask(@Nonnull SqsConfiguration.SqsQueueConfiguration queueConfiguration,
                     @Nonnull MessageProcessor messageProcessor,
                     @Nonnull Consumer<SqsListeningTask> resubmitConsumer) {
        Objects.requireNonNull(queueConfiguration, "queueConfiguration");
        // The reader is fetched once and reused for every poll.
        this.queueReader = queueConfiguration.getQueue().getReader();
        this.messageHandler = queueConfiguration.getMessageHandler();
        this.isKeepAlive = queueConfiguration.isKeepAlive();
        this.resubmitConsumer = Objects.requireNonNull(resubmitConsumer, "resubmitConsumer");
        this.messageProcessor = Objects.requireNonNull(messageProcessor, "messageProcessor");
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    @Override
    public void run() {
        // The first onErrorReturn turns a read failure into an empty result. That makes the
        // resubmit step still run, so a failed poll does not stop the polling loop.
        queueReader.dequeueMessage()
                .onErrorReturn(error -> {
                    log.error("Exception on listening to the SQS queue", error);
                    // return nothing instead of propagating the error
                    return Optional.empty();
                })
                // resubmit the listening task
                .doOnEach(ignored -> resubmitConsumer.accept(this))
                // catch exception on resubmission
                .onErrorReturn(error -> Optional.empty())
                // process the message received
                .flatMapCompletable(maybeMessage ->
                        maybeMessage.map(message -> messageProcessor.processMessage(message, messageHandler))
                                .orElse(Completable.complete()))
                .doOnError(error -> log.error("Exception on processing the message", error))
                .onErrorComplete()
                .await();
    }

    @Override
    public String toString() {
        // Used in the pool's log line when the task is parked.
        return "SqsListeningTask{" +
                "queueReader=" + queueReader +
                '}';
    }
}
