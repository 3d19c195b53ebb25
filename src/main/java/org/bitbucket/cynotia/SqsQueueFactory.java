package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Every queue created by one factory shares its client, resolver and poll timeout.
 */
public class SqsQueueFactory {

    private final AmazonSQS sqsClient;

    private final DestinationResolver destinationResolver;

    private final Duration pollTimeout;

    /**
     * @param sqsClient           AWS SQS client
     * @param destinationResolver a strategy for converting a queue identifier to a queue URL
     * @param pollTimeout         timeout used when polling the queue
     */
    public SqsQueueFactory(@Nonnull AmazonSQS sqsClient,
                           @Nonnull DestinationResolver destinationResolver,
                           @Nonnull Duration pollTimeout) {
        this.sqsClient = Objects.requireNonNull(sqsClient, "sqsClient");
        this.destinationResolver = Objects.requireNonNull(destinationResolver, "destinationResolver");
        this.pollTimeout = Objects.requireNonNull(pollTimeout, "pollTimeout");
    }

    /**
     * @param messageAttributes names of the message attributes for the queue's messages
     */
    @Nonnull
    public SqsQueue createQueue(@Nonnull String queueIdentifier,
                                @Nonnull List<String> messageAttributes,
                                @Nonnull Optional<SqsQueue> deadLetterQueue) {
        Objects.requireNonNull(queueIdentifier, "queueIdentifier");
        Objects.requireNonNull(deadLetterQueue, "deadLetterQueue");

        String queueUrl = destinationResolver.resolveDestination(queueIdentifier);

        return new DefaultSqsQueue(sqsClient, queueUrl, pollTimeout, messageAttributes, deadLetterQueue);
    }
}
