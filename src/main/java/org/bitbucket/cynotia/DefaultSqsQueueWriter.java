/*
 * Sends string payloads, with optional delay and string attributes, to one SQS queue. All four
 * public overloads funnel into enqueue, which takes the delay as an Optional. With no delay, no
 * delay field is set on the request. The send is lazy: nothing reaches SQS until the returned
 * Completable is subscribed, and each subscription sends the message again.
 */
package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import rx.Completable;

/**
 * Default implementation of {@link SqsQueueWriter}.
 */
class DefaultSqsQueueWriter implements SqsQueueWriter {

    private final AmazonSQS sqsClient;
    private final String queueUrl;

    DefaultSqsQueueWriter(@Nonnull AmazonSQS sqsClient, @Nonnull String queueUrl) {
        this.sqsClient = Objects.requireNonNull(sqsClient, "sqsClient");
        this.queueUrl = Objects.requireNonNull(queueUrl, "queueUrl");
    }

    @Override
    @Nonnull
    public Completable enqueueMessage(@Nonnull String payload) {
        // Delegates with an empty attribute map so that all paths end in enqueue.
        return enqueueMessage(payload, Collections.emptyMap());
    }

    @Override
    @Nonnull
    public Completable enqueueMessage(@Nonnull String payload,
                                      @Nonnull Map<String, String> messageAttributes) {
        return enqueue(payload, Optional.empty(), messageAttributes);
    }

    @Override
    @Nonnull
    public Completable enqueueMessage(@Nonnull String payload, @Nonnull Duration delay) {
        // Uses the overload that takes a delay, so the given delay is kept and only the attributes
        // default to empty.
        return enqueueMessage(payload, delay, Collections.emptyMap());
    }

    @Override
    @Nonnull
    public Completable enqueueMessage(@Nonnull String payload, @Nonnull Duration delay,
                                      @Nonnull Map<String, String> messageAttributes) {
        return enqueue(payload, Optional.of(delay), messageAttributes);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("DefaultSqsQueueWriter{")
                                  .append("queueUrl='").append(this.queueUrl).append('\'')
                                  .append('}')
                                  .toString();
    }

    private Completable enqueue(@Nonnull String payload, @Nonnull Optional<Duration> maybeDelay,
                                @Nonnull Map<String, String> messageAttributes) {
        // These checks run eagerly, so a null argument throws at call time rather than surfacing
        // as an error of the returned Completable.
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(maybeDelay, "maybeDelay");
        Objects.requireNonNull(messageAttributes, "messageAttributes");
        return Completable.fromAction(() -> {
            // The request is built inside the action, so each subscription builds and sends its
            // own request.
            SendMessageRequest request = new SendMessageRequest().withQueueUrl(this.queueUrl)
                                                                 .withMessageBody(payload);
            // The delay is cut to whole seconds, so Duration.ofMillis(1500) becomes 1. A value
            // beyond int range makes toIntExact throw, which becomes the Completable's error.
            maybeDelay.ifPresent(delay -> request.withDelaySeconds(Math.toIntExact(delay.getSeconds())));
            // Every attribute is sent with the "String" data type, which is the only type the
            // reader in this package keeps.
            messageAttributes.forEach(
                    (key, value) -> request.addMessageAttributesEntry(key, attribute(value)));
            SqsSdkHelpers.wrapSdkExceptions(() -> {
                return this.sqsClient.sendMessage(request);
            });
        });
    }

    private MessageAttributeValue attribute(String value) {
        return new MessageAttributeValue().withDataType("String")
                                          .withStringValue(value);
    }
}
