/*
 * Tests SqsListeningPool against the local ElasticMQ server. Each test builds an SqsConfiguration
 * whose handlers record payloads into the handled queue, starts, stops or shuts down the pool, and
 * reads queue counters through LocalSqs.attribute to see which messages were deleted and which are
 * still in flight. Handlers run on the pool's worker threads, so the test thread waits on the
 * blocking queue with a time limit instead of asserting at once. The server is shared by the whole
 * class, so each test uses its own queue names.
 */
package org.bitbucket.cynotia;

import static org.bitbucket.cynotia.LocalSqs.attribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import rx.Completable;
import rx.Single;

public class SqsListeningPoolTest {

    @ClassRule
    public static final LocalSqs sqs = new LocalSqs();

    /**
     * An instance field, so each test method, which JUnit runs on a fresh instance, starts with an
     * empty record.
     */
    private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

    /**
     * Base for every test: two worker threads, and up to five seconds for shutdown to wait on
     * running work.
     */
    private static SqsConfiguration.Builder configuration() {
        return SqsConfiguration.builder().withAwaitTerminationTimeout(Duration.ofSeconds(5)).withWorkerThreadsNumber(2);
    }

    /**
     * Returns null when nothing arrives within ten seconds, which then fails the assertEquals
     * against the expected payload.
     */
    private String nextHandled() throws InterruptedException {
        return handled.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void handledMessagesAreAcknowledgedFailedOnesStayAndDiscardedOnesReachTheDeadLetterHandler()
            throws InterruptedException {
        // The dead letter queue names DISCARD_REASON as its message attribute, because dequeue
        // returns only the attributes named when the queue is built; without it the dead letter
        // handler would see no reason.
        SqsQueue queue = sqs.queue("handled", Optional.of(sqs.queue("handled-dead", Optional.empty(),
                                                                        SqsMessage.Attributes.DISCARD_REASON)));
        // The payload picks the outcome: "ok" completes, so it is acknowledged; "fail" errors, so
        // it stays on the queue; "discard" moves to the dead letter queue with the reason
        // "unwanted".
        SqsMessageHandler handler = message -> {
            handled.add(message.getPayload());
            switch (message.getPayload()) {
                case "fail":
                    return Completable.error(new IllegalArgumentException("fail"));
                case "discard":
                    return message.discard("unwanted");
                default:
                    return Completable.complete();
            }
        };
        SqsMessageHandler deadLetterHandler = message -> {
            handled.add("dead " + message.getPayload() + " "
                                + message.getMessageAttributes().get(SqsMessage.Attributes.DISCARD_REASON));
            return Completable.complete();
        };
        SqsListeningPool pool = new SqsListeningPool(configuration().withQueue(queue, queueConfiguration ->
                queueConfiguration.withMessageHandler(handler).withDeadLetterMessageHandler(deadLetterHandler))
                                                                    .build(), new MessageProcessor());
        pool.startListening();
        // Each payload is sent only after the previous one was handled, which fixes the order of
        // records; the dead letter record comes last, once the discarded copy is polled from the
        // dead letter queue.
        for (String payload : new String[] {"ok", "fail", "discard"}) {
            queue.getWriter().enqueueMessage(payload).await();
            assertEquals(payload, nextHandled());
        }
        assertEquals("dead discard unwanted", nextHandled());
        pool.shutdown();
        // Nothing is visible after shutdown: "ok" and "discard" are gone from the queue, and
        // "fail" was received but not deleted, so it is the one message still hidden by its
        // visibility timeout.
        assertEquals("0", attribute(queue, "ApproximateNumberOfMessages"));
        assertEquals("1", attribute(queue, "ApproximateNumberOfMessagesNotVisible"));
    }

    @Test
    public void doNotAcknowledgeLeavesTheMessageOnTheQueue() throws InterruptedException {
        SqsQueue queue = sqs.queue("unacknowledged", Optional.empty());
        // DO_NOT_ACKNOWLEDGE completes handling without deleting, so the message stays in flight
        // and is counted as not visible after shutdown.
        SqsInstructingMessageHandler handler = message -> {
            handled.add(message.getPayload());
            return Single.just(SqsInstructingMessageHandler.Instruction.DO_NOT_ACKNOWLEDGE);
        };
        SqsListeningPool pool = new SqsListeningPool(
                configuration().withQueue(queue, queueConfiguration -> queueConfiguration.withMessageHandler(handler))
                               .build(), new MessageProcessor());
        pool.startListening();
        queue.getWriter().enqueueMessage("kept").await();
        assertEquals("kept", nextHandled());
        pool.shutdown();
        assertEquals("1", attribute(queue, "ApproximateNumberOfMessagesNotVisible"));
    }

    @Test
    public void onlyKeepAliveTasksPollWhileNotListening() throws InterruptedException {
        SqsQueue parked = sqs.queue("parked", Optional.empty());
        SqsQueue keptAlive = sqs.queue("kept-alive", Optional.empty());
        SqsMessageHandler handler = message -> Completable.fromAction(() -> handled.add(message.getPayload()));
        // Only the second queue sets keepAlive(true), and the pool is not started here, so only
        // its task should poll before startListening.
        SqsListeningPool pool = new SqsListeningPool(configuration()
                .withQueue(parked, queueConfiguration -> queueConfiguration.withMessageHandler(handler))
                .withQueue(keptAlive, queueConfiguration -> queueConfiguration.withMessageHandler(handler)
                                                                              .keepAlive(true))
                .build(), new MessageProcessor());
        // Both queues get a message before listening starts; only the kept-alive one is handled,
        // and the parked one is still counted as visible.
        parked.getWriter().enqueueMessage("parked 1").await();
        keptAlive.getWriter().enqueueMessage("kept alive").await();
        assertEquals("kept alive", nextHandled());
        assertEquals("1", attribute(parked, "ApproximateNumberOfMessages"));

        // startListening lets the parked task run, and it picks up "parked 1", which waited on the
        // queue.
        pool.startListening();
        assertEquals("parked 1", nextHandled());
        pool.stopListening();
        // Lets the poll that runs while listening stops end, so the task parks.
        Thread.sleep(1500);
        // Sent after the task parked, "parked 2" is not handled for 1.5 seconds, then is handled
        // once listening starts again.
        parked.getWriter().enqueueMessage("parked 2").await();
        assertNull(handled.poll(1500, TimeUnit.MILLISECONDS));
        pool.startListening();
        assertEquals("parked 2", nextHandled());

        pool.shutdown();
        // After shutdown the pool cannot be restarted, unlike after stopListening.
        assertThrows(IllegalStateException.class, pool::startListening);
    }

    @Test
    public void aTaskParkingWhileListeningStartsIsStillRun() throws InterruptedException {
        SqsMessageHandler handler = message -> Completable.complete();
        SqsConfiguration configuration = configuration().withQueue(sqs.queue("racing", Optional.empty()),
                queueConfiguration -> queueConfiguration.withMessageHandler(handler)).build();
        SqsListeningPool pool = new SqsListeningPool(configuration, new MessageProcessor());
        // isKeepAlive is read after the listening flag, so listening starts between the check and the parking.
        pool.scheduleListeningTask(new SqsListeningTask(configuration.getQueueConfigurations().get(0),
                                                        new MessageProcessor(), task -> { }) {
            @Override
            public boolean isKeepAlive() {
                // startListening runs on another thread joined for at most 500 ms, so the override
                // returns even if that call is still waiting; returning false then sends the task
                // to park after listening has begun, and it must still run.
                Thread starting = new Thread(pool::startListening);
                starting.start();
                try {
                    starting.join(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return false;
            }

            // run only records, so the test shows that the pool ran the task at all, without any
            // SQS traffic.
            @Override
            public void run() {
                handled.add("run");
            }
        });
        assertEquals("run", nextHandled());
        pool.shutdown();
    }

    @Test
    public void deadLetterHandlerNeedsADeadLetterQueue() {
        SqsQueue queue = sqs.queue("lonely", Optional.empty());
        SqsMessageHandler handler = message -> Completable.complete();
        // The queue was built with no dead letter queue, so withQueue itself refuses the dead
        // letter handler, before build is called.
        assertThrows(IllegalStateException.class, () -> configuration().withQueue(
                queue, queueConfiguration -> queueConfiguration.withDeadLetterMessageHandler(handler)));
    }
}
