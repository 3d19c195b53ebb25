/*
 * Tests SqsQueue and the factory that creates it directly against the local ElasticMQ server: name
 * resolution, attribute counters, sending with attributes and delay, receiving, acknowledging,
 * changing visibility, discarding to a dead letter queue and mapping server errors. Each test
 * makes its own queue through LocalSqs.queue, naming the message attributes that dequeue should
 * return, and reads results through the blocking helpers. Counts come from the server's
 * ApproximateNumberOfMessages attributes, which are read as strings.
 */
package org.bitbucket.cynotia;

import static org.bitbucket.cynotia.LocalSqs.attribute;
import static org.bitbucket.cynotia.LocalSqs.dequeue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.ClassRule;
import org.junit.Test;

public class SqsQueueTest {

    @ClassRule
    public static final LocalSqs sqs = new LocalSqs();

    /**
     * Receives {@code count} messages, polling a few times at most, as payload to attributes.
     */
    private static Map<String, Map<String, String>> receive(SqsQueue queue, int count) {
        // dequeue returns at most one message and can come back empty, so up to five polls are
        // made, stopping once count payloads are in; with count 2 that is at least two polls, and
        // keying by payload counts a repeated payload once.
        Map<String, Map<String, String>> received = new HashMap<>();
        for (int poll = 0; poll < 5 && received.size() < count; poll++) {
            dequeue(queue).ifPresent(message -> received.put(message.getPayload(), message.getMessageAttributes()));
        }
        return received;
    }

    @Test
    public void createQueueResolvesNamesAndKeepsUrls() {
        // A plain name is resolved to the URL the server returned, a full URL is kept without
        // lookup, and an unknown name fails already in createQueue with
        // DestinationResolutionException.
        String url = sqs.client.createQueue("resolved").getQueueUrl();
        assertEquals(url, sqs.factory.createQueue("resolved", Collections.emptyList(), Optional.empty()).getUrl());
        String given = "https://sqs.example.invalid/000000000000/given";
        assertEquals(given, sqs.factory.createQueue(given, Collections.emptyList(), Optional.empty()).getUrl());
        assertThrows(DestinationResolutionException.class,
                     () -> sqs.factory.createQueue("missing", Collections.emptyList(), Optional.empty()));
    }

    @Test
    public void attributesCountSentMessages() {
        SqsQueue queue = sqs.queue("counted", Optional.empty());
        queue.getWriter().enqueueMessage("one").await();
        assertEquals("1", attribute(queue, "ApproximateNumberOfMessages"));
    }

    @Test
    public void enqueueSendsPayloadAttributesAndDelay() {
        // "kind" is named here; otherwise dequeue would drop it from the tagged messages.
        SqsQueue queue = sqs.queue("sent", Optional.empty(), "kind");
        SqsQueueWriter writer = queue.getWriter();
        writer.enqueueMessage("plain").await();
        writer.enqueueMessage("tagged", ImmutableMap.of("kind", "now")).await();
        // The two delayed messages are held for three seconds, so the first receive gets only
        // "plain" and "tagged", and the dequeue right after finds nothing; the second receive's
        // five one-second polls outlast the delay.
        writer.enqueueMessage("late", Duration.ofSeconds(3)).await();
        writer.enqueueMessage("late tagged", Duration.ofSeconds(3), ImmutableMap.of("kind", "later")).await();
        // A message sent without attributes comes back with an empty map, not null.
        assertEquals(ImmutableMap.of("plain", ImmutableMap.of(), "tagged", ImmutableMap.of("kind", "now")),
                     receive(queue, 2));
        assertFalse(dequeue(queue).isPresent());
        assertEquals(ImmutableMap.of("late", ImmutableMap.of(), "late tagged", ImmutableMap.of("kind", "later")),
                     receive(queue, 2));
    }

    @Test
    public void dequeueReturnsOneMessageWithNamedAttributesOrNothing() {
        SqsQueue queue = sqs.queue("received", Optional.empty(), "wanted");
        // Only "wanted" was named when the queue was built, so "unwanted" is sent but left out on
        // dequeue.
        queue.getWriter().enqueueMessage("body", ImmutableMap.of("wanted", "yes", "unwanted", "no")).await();
        SqsMessage message = dequeue(queue).get();
        assertEquals("body", message.getPayload());
        assertEquals(ImmutableMap.of("wanted", "yes"), message.getMessageAttributes());
        assertFalse(message.getId().isEmpty());
        assertFalse(message.getReceiptHandle().isEmpty());
        // The received message is in flight and not deleted, so it is hidden and the next dequeue
        // is empty.
        assertFalse(dequeue(queue).isPresent());
    }

    @Test
    public void acknowledgeDeletesTheMessage() {
        SqsQueue queue = sqs.queue("acknowledged", Optional.empty());
        queue.getWriter().enqueueMessage("done").await();
        // acknowledge deletes the message, so both the visible and the in-flight counts drop to
        // zero.
        dequeue(queue).get().acknowledge().await();
        assertEquals("0", attribute(queue, "ApproximateNumberOfMessages"));
        assertEquals("0", attribute(queue, "ApproximateNumberOfMessagesNotVisible"));
    }

    @Test
    public void zeroVisibilityTimeoutReturnsTheMessageAtOnce() {
        SqsQueue queue = sqs.queue("returned", Optional.empty());
        queue.getWriter().enqueueMessage("again").await();
        SqsMessage message = dequeue(queue).get();
        // A zero visibility timeout makes the received message visible again at once, so the next
        // dequeue returns it, with the same id.
        message.changeVisibilityTimeout(Duration.ZERO).await();
        assertEquals(message.getId(), dequeue(queue).get().getId());
    }

    @Test
    public void discardSendsThePayloadToTheDeadLetterQueue() {
        // The dead letter queue is built first, because the other queue takes it as an argument,
        // and it names DISCARD_REASON so the reason can be read back.
        SqsQueue deadLetterQueue = sqs.queue("discarded-dead", Optional.empty(), SqsMessage.Attributes.DISCARD_REASON);
        SqsQueue queue = sqs.queue("discarded", Optional.of(deadLetterQueue));
        queue.getWriter().enqueueMessage("first").await();
        queue.getWriter().enqueueMessage("second").await();
        Map<String, SqsMessage> received = new HashMap<>();
        // Messages are keyed by payload, so the test does not depend on the order of delivery.
        dequeue(queue).ifPresent(message -> received.put(message.getPayload(), message));
        dequeue(queue).ifPresent(message -> received.put(message.getPayload(), message));
        // discard() sends the payload with no attributes, while discard("broken") adds
        // DISCARD_REASON with that text.
        received.get("first").discard().await();
        received.get("second").discard("broken").await();
        assertEquals(ImmutableMap.of("first", ImmutableMap.of(),
                                     "second", ImmutableMap.of(SqsMessage.Attributes.DISCARD_REASON, "broken")),
                     receive(deadLetterQueue, 2));

        SqsQueue withoutDeadLetterQueue = sqs.queue("undiscarded", Optional.empty());
        withoutDeadLetterQueue.getWriter().enqueueMessage("kept").await();
        // Without a dead letter queue, the Completable from discard fails with
        // IllegalStateException; get() returns that error instead of throwing it.
        assertTrue(dequeue(withoutDeadLetterQueue).get().discard().get() instanceof IllegalStateException);
    }

    @Test
    public void serverErrorsReachTheCallerAsSqsException() {
        // The queue is deleted after creation, so the factory takes the URL as given while the
        // server refuses it: the attribute read throws SqsException through toBlocking, and the
        // write's Completable fails with it.
        String missing = sqs.client.createQueue("deleted").getQueueUrl();
        sqs.client.deleteQueue(missing);
        SqsQueue queue = sqs.factory.createQueue(missing, Collections.emptyList(), Optional.empty());
        assertThrows(SqsException.class, () -> queue.getAttributes().toBlocking().value());
        assertTrue(queue.getWriter().enqueueMessage("lost").get() instanceof SqsException);
    }
}
