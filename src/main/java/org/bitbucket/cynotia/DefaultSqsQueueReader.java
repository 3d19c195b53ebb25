package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Completable;
import rx.Single;

/**
 * Reads at most one message per poll. Each message's acknowledge, discard and visibility callbacks
 * are bound to this reader and its queue URL.
 */
class DefaultSqsQueueReader implements SqsQueueReader {

    private static final Logger log = LoggerFactory.getLogger(DefaultSqsQueueReader.class);

    private final AmazonSQS sqsClient;
    private final String queueUrl;
    private final Duration pollTimeout;
    private final List<String> messageAttributes;
    private final Optional<SqsQueueWriter> deadLetterQueueWriter;

    DefaultSqsQueueReader(@Nonnull AmazonSQS sqsClient,
                          @Nonnull String queueUrl,
                          @Nonnull Duration pollTimeout,
                          @Nonnull List<String> messageAttributes,
                          @Nonnull Optional<SqsQueueWriter> deadLetterQueueWriter) {

        this.sqsClient = Objects.requireNonNull(sqsClient, "sqsClient");
        this.queueUrl = Objects.requireNonNull(queueUrl, "queueUrl");
        this.pollTimeout = Objects.requireNonNull(pollTimeout, "pollTimeout");
        // The list is copied, so later changes to the caller's list do not change the receive
        // requests.
        this.messageAttributes = ImmutableList.copyOf(Objects.requireNonNull(messageAttributes,
                                                                             "messageAttributes"));
        this.deadLetterQueueWriter = Objects.requireNonNull(deadLetterQueueWriter,
                                                            "deadLetterQueueWriter");
    }

    @Override
    @Nonnull
    public Single<Optional<SqsMessage>> dequeueMessage() {
        // Nothing is received until subscription, and each subscription starts a new poll.
        return Single.fromCallable(() -> receiveMessage().map(this::convert));
    }

    @Override
    public String toString() {
        return new StringBuilder().append("DefaultSqsQueueReader{")
                                  .append("queueUrl='").append(this.queueUrl).append('\'')
                                  .append('}')
                                  .toString();
    }

    /**
     * Acknowledging deletes the message by receipt handle. The delete runs only when the
     * Completable is subscribed.
     */
    private Completable acknowledgeMessage(String messageReceiptHandle) {
        return Completable.fromAction(() -> {
            SqsSdkHelpers.wrapSdkExceptions(() -> {
                return this.sqsClient.deleteMessage(this.queueUrl, messageReceiptHandle);
            });
        });
    }

    /**
     * Changes the visibility timeout of an SQS message.
     *
     * @param messageReceiptHandle The receipt handle of the message, as provided by SQS;
     *                             must not be {@code null}.
     * @param visibilityTimeout    The new timeout to set; must not be {@code null}.
     *
     * @return A {@link Completable} which emits a completion event or an error whenever the
     * operation completes, never {@code null}.
     */
    private Completable changeVisibilityTimeout(String messageReceiptHandle, Duration visibilityTimeout) {
        // Only whole seconds are sent; getSeconds truncates, so 1.9 s becomes 1. The request is
        // built outside fromAction, so an int overflow throws ArithmeticException from this call,
        // not through the Completable.
        ChangeMessageVisibilityRequest request = new ChangeMessageVisibilityRequest().withQueueUrl(this.queueUrl)
                                                                                      .withReceiptHandle(messageReceiptHandle)
                                                                                      .withVisibilityTimeout(Math.toIntExact(visibilityTimeout.getSeconds()));
        return Completable.fromAction(() -> {
            SqsSdkHelpers.wrapSdkExceptions(() -> this.sqsClient.changeMessageVisibility(request));
        });
    }

    /**
     * The callbacks capture the receipt handle and payload, so the message can be acted on later
     * without keeping the SDK object.
     */
    private SqsMessage convert(Message message) {
        String receiptHandle = message.getReceiptHandle();
        String payload = message.getBody();

        //Only message attributes of the "String" data type are kept
        Map<String, String> attributes = ImmutableMap.copyOf(message.getMessageAttributes()
                                                                    .entrySet()
                                                                    .stream()
                                                                    .filter(e -> "String".equals(e.getValue().getDataType()))
                                                                    .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                              e -> e.getValue()
                                                                                                    .getStringValue())));

        return DefaultSqsMessage.builder()
                                .id(message.getMessageId())
                                .receiptHandle(receiptHandle)
                                .payload(payload)
                                .messageAttributes(attributes)
                                .onChangeVisibilityTimeout(timeout -> changeVisibilityTimeout(receiptHandle,
                                                                                              timeout))
                                .onAcknowledge(() -> acknowledgeMessage(receiptHandle))
                                .onDiscard(maybeReason -> discardMessage(payload, maybeReason))
                                .build();
    }

    /**
     * Only the payload and an optional "discard.reason" attribute are sent on. The original
     * attributes are not carried over, and this method does not delete the original message.
     */
    private Completable discardMessage(String payload, Optional<String> maybeReason) {
        //Discarding re-sends the payload to the dead letter queue, with the reason as an attribute
        Map<String, String> messageAttributes =
                maybeReason.map(reason -> ImmutableMap.of(SqsMessage.Attributes.DISCARD_REASON, reason))
                           .orElse(ImmutableMap.of());
        // With no dead letter queue the error is delivered on subscription rather than thrown
        // here.
        return this.deadLetterQueueWriter.map(writer -> writer.enqueueMessage(payload, messageAttributes))
                                         .orElseGet(() -> Completable.error(new IllegalStateException(String.format(
                                                 "Dead letter queue not configured for queue '%s'",
                                                 this.queueUrl))));
    }

    /**
     * Polls for an SQS message from the queue.
     * <p/>
     * If no message could be received during {@link #pollTimeout the allowed poll time},
     * this method will return {@link Optional#empty()}.
     *
     * @return An {@link Optional} containing the message, or {@link Optional#empty()}
     * if no message could be received within the allowed poll time.
     *
     * @throws IllegalStateException If more than one message was received.
     */
    private Optional<Message> receiveMessage() {
        // One message at most per request. The poll timeout becomes the wait time in whole
        // seconds, e.g. 20.7 s waits 20; toIntExact throws on int overflow.
        ReceiveMessageRequest request = new ReceiveMessageRequest(this.queueUrl).withMessageAttributeNames(this.messageAttributes)
                                                                                .withMaxNumberOfMessages(1)
                                                                                .withWaitTimeSeconds(Math.toIntExact(this.pollTimeout.getSeconds()));
        return SqsSdkHelpers.wrapSdkExceptions(() -> {
            List<Message> messages = this.sqsClient.receiveMessage(request)
                                                   .getMessages();
            int size = messages.size();
            if (size == 0) {
                return Optional.empty();
            } else if (size == 1) {
                return Optional.of(messages.get(0));
            } else {
                // Extra messages are made visible again before the exception, so other pollers can
                // take them at once. This blocks until every change finishes. If one fails, await
                // rethrows that error in place of the IllegalStateException.
                rejectImmediately(messages);
                throw new IllegalStateException(String.format(
                        "Received %s SQS messages but expected none or just one, aborting receive attempt",
                        size));
            }
        });
    }

    /**
     * Returns the provided messages back to the SQS queue, without waiting for their visibility
     * timeouts to expire.
     *
     * @param messages The messages to return to the queue; must not be {@code null}.
     */
    private void rejectImmediately(Collection<Message> messages) {
        //Reset the visibility timeout of the returned messages, to allow other pollers
        //to immediately pick them up
        messages.stream()
                .peek(msg -> log.debug("Returning message '{}' with receipt handle '{}' back to the queue",
                                       msg.getMessageId(),
                                       msg.getReceiptHandle()))
                .map(message -> changeVisibilityTimeout(message.getReceiptHandle(), Duration.ZERO))
                .reduce((first, second) -> Completable.mergeDelayError(first, second))
                .ifPresent(Completable::await);
    }

}
