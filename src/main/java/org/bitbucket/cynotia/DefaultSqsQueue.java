/*
 * Wraps one SQS queue, given by its URL, and builds a single reader and a single writer at
 * construction, both sharing the same client and URL. If a dead letter queue is given, its writer
 * is handed to the reader so that discarded messages can be re-sent there. Otherwise the reader
 * gets an empty Optional, and its discards fail. Queue attributes are fetched from SQS on each
 * subscription rather than cached.
 */
package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import rx.Single;

/**
 * Default implementation of {@link SqsQueue}.
 */
class DefaultSqsQueue implements SqsQueue {

    private final AmazonSQS sqsClient;
    private final String queueUrl;
    private final Optional<SqsQueue> deadLetterQueue;
    private final SqsQueueReader reader;
    private final SqsQueueWriter writer;

    DefaultSqsQueue(@Nonnull AmazonSQS sqsClient,
                    @Nonnull String queueUrl,
                    @Nonnull Duration pollTimeout,
                    @Nonnull List<String> messageAttributes,
                    @Nonnull Optional<SqsQueue> deadLetterQueue) {

        this.sqsClient = Objects.requireNonNull(sqsClient, "sqsClient");
        this.queueUrl = Objects.requireNonNull(queueUrl, "queueUrl");
        // The dead letter queue must be checked here, before the reader below maps over it.
        this.deadLetterQueue = Objects.requireNonNull(deadLetterQueue, "deadLetterQueue");
        // Only the dead letter queue's writer is needed, because discarding a message means
        // enqueueing its payload on that queue.
        this.reader = new DefaultSqsQueueReader(this.sqsClient,
                                                this.queueUrl,
                                                Objects.requireNonNull(pollTimeout, "pollTimeout"),
                                                Objects.requireNonNull(messageAttributes, "messageAttributes"),
                                                deadLetterQueue.map(SqsQueue::getWriter));
        this.writer = new DefaultSqsQueueWriter(this.sqsClient, this.queueUrl);
    }

    @Override
    @Nonnull
    public Single<Map<String, String>> getAttributes() {
        // fromCallable defers the SQS request until subscription, so each subscriber triggers a
        // fresh request.
        return Single.fromCallable(() -> SqsSdkHelpers.wrapSdkExceptions(() -> {
            // "All" asks SQS for every queue attribute, not a chosen subset.
            return this.sqsClient.getQueueAttributes(this.queueUrl, Collections.singletonList("All"))
                                 .getAttributes();
        }));
    }

    @Override
    @Nonnull
    public String getUrl() {
        return this.queueUrl;
    }

    @Override
    @Nonnull
    public SqsQueueReader getReader() {
        return this.reader;
    }

    @Override
    @Nonnull
    public SqsQueueWriter getWriter() {
        return this.writer;
    }

    @Override
    @Nonnull
    public Optional<SqsQueue> getDeadLetterQueue() {
        return this.deadLetterQueue;
    }

    @Override
    public String toString() {
        // The client, reader and writer are left out; only the URL and dead letter queue are
        // shown.
        return new StringBuilder().append("DefaultSqsQueue{")
                                  .append("queueUrl='")
                                  .append(this.queueUrl)
                                  .append('\'')
                                  .append(", deadLetterQueue=")
                                  .append(this.deadLetterQueue)
                                  .append('}')
                                  .toString();
    }
}
