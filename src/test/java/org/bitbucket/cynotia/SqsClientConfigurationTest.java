/*
 * Checks the Spring wiring from SqsClientConfiguration against the local ElasticMQ server. A
 * context built with a property source and the class rule's client turns @Sqs-annotated
 * constructor and bean-method parameters into queues, readers and writers. A registered
 * SqsConfiguration runs a listening pool for as long as the context is open. The handled queue is
 * static so that the handler lambda inside the nested Application configuration can report to the
 * test method on the test thread.
 */
package org.bitbucket.cynotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.sqs.AmazonSQS;
import com.google.common.base.Throwables;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

import rx.Completable;

public class SqsClientConfigurationTest {

    @ClassRule
    public static final LocalSqs sqs = new LocalSqs();

    private static final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

    private static AnnotationConfigApplicationContext context(Class<?>... configurations) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("test", Collections.singletonMap("wired.queue", "wired")));
        context.registerBean(AmazonSQS.class, () -> sqs.client);
        context.register(configurations);
        return context;
    }

    @Test
    public void injectsQueuesAndListensWhileTheContextRuns() throws InterruptedException {
        // All three queues exist on the server before refresh, because the injected queues are
        // resolved by name while the context creates its beans.
        String url = sqs.client.createQueue("wired").getQueueUrl();
        String deadLetterUrl = sqs.client.createQueue("wired-dead").getQueueUrl();
        sqs.client.createQueue("side");
        AnnotationConfigApplicationContext context = context(Application.class, Client.class);
        context.refresh();
        Client client = context.getBean(Client.class);
        // The placeholder name is resolved to the URL the server returned at creation, and
        // deadLetterQueue becomes a queue of its own with its own URL.
        assertEquals(url, client.queue.getUrl());
        assertEquals(deadLetterUrl, client.queue.getDeadLetterQueue().get().getUrl());
        // The reader and writer for "side" are separate parameters but address one queue, so what
        // one writes the other reads; no handler is configured for "side", so the pool never takes
        // this message.
        client.writer.enqueueMessage("aside").await();
        assertEquals("aside", client.reader.dequeueMessage().toBlocking().value().get().getPayload());

        // This message goes to the queue bound to the handler, so the context's pool must poll it;
        // ten seconds leaves room for several one-second polls.
        client.queue.getWriter().enqueueMessage("heard").await();
        assertEquals("heard", handled.poll(10, TimeUnit.SECONDS));
        // The pool is fetched before close, because closing the context shuts it down and a shut
        // pool refuses startListening with IllegalStateException.
        SqsListeningPool pool = context.getBean(SqsListeningPool.class);
        context.close();
        assertThrows(IllegalStateException.class, pool::startListening);
    }

    @Test
    public void queueWithoutSqsAnnotationFails() {
        AnnotationConfigApplicationContext context = context(Unannotated.class);
        // An SqsQueue parameter without @Sqs names no queue, so refresh fails; the root cause is
        // checked because Spring wraps the IllegalStateException in bean creation errors.
        BeanCreationException error = assertThrows(BeanCreationException.class, context::refresh);
        assertTrue(Throwables.getRootCause(error) instanceof IllegalStateException);
    }

    @Configuration
    @Import(SqsClientConfiguration.class)
    static class Application {

        @Bean
        Duration sqsPollTimeout() {
            return Duration.ofSeconds(1);
        }

        @Bean
        SqsConfiguration sqsConfiguration(@Sqs(queue = "${wired.queue}", deadLetterQueue = "wired-dead") SqsQueue queue) {
            SqsMessageHandler handler = message -> Completable.fromAction(() -> handled.add(message.getPayload()));
            return SqsConfiguration.builder()
                                   .withAwaitTerminationTimeout(Duration.ofSeconds(5))
                                   .withWorkerThreadsNumber(2)
                                   .withQueue(queue, queueConfiguration -> queueConfiguration.withMessageHandler(handler))
                                   .build();
        }
    }

    /**
     * Registered as a plain class and built by constructor injection; the fields only expose what
     * the library injected, for the assertions.
     */
    static class Client {

        final SqsQueue queue;

        final SqsQueueReader reader;

        final SqsQueueWriter writer;

        Client(@Sqs(queue = "${wired.queue}", deadLetterQueue = "wired-dead") SqsQueue queue,
               @Sqs(queue = "side") SqsQueueReader reader,
               @Sqs(queue = "side") SqsQueueWriter writer) {
            this.queue = queue;
            this.reader = reader;
            this.writer = writer;
        }
    }

    @Configuration
    @Import(SqsClientConfiguration.class)
    static class Unannotated {

        @Bean
        Duration sqsPollTimeout() {
            return Duration.ofSeconds(1);
        }

        @Bean
        SqsConfiguration sqsConfiguration(SqsQueue queue) {
            return SqsConfiguration.builder().withAwaitTerminationTimeout(Duration.ofSeconds(1)).build();
        }
    }
}
