/*
 * Runs the library end to end. main starts the server and a client, creates both queues, then
 * refreshes a Spring context in which Listening builds the listening configuration and Example
 * gets its writer and queue through @Sqs injection. The latch is counted down by handlers on the
 * pool's threads and awaited by main, so main sends every argument, waits for all handling, prints
 * the visible count and then closes the context, the client and the server in that order.
 */
package org.bitbucket.cynotia.example;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bitbucket.cynotia.Sqs;
import org.bitbucket.cynotia.SqsClientConfiguration;
import org.bitbucket.cynotia.SqsConfiguration;
import org.bitbucket.cynotia.SqsMessage;
import org.bitbucket.cynotia.SqsMessageHandler;
import org.bitbucket.cynotia.SqsQueue;
import org.bitbucket.cynotia.SqsQueueWriter;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import rx.Completable;

/**
 * Example application: sends each program argument to a queue on a local ElasticMQ server (standing
 * in for Amazon SQS) and lets the library's listening pool hand every message to a handler, which
 * discards those that begin with '!' to the dead letter queue.
 */
public class Example {

    private static final String QUEUE = "example";

    private static final String DEAD_LETTER_QUEUE = "example-dead-letters";

    private final SqsQueue queue;

    private final SqsQueueWriter writer;

    public Example(@Sqs(queue = QUEUE) SqsQueue queue, @Sqs(queue = QUEUE) SqsQueueWriter writer) {
        this.queue = queue;
        this.writer = writer;
    }

    public static void main(String[] args) throws InterruptedException {
        // The port is dynamic, so the client's endpoint is built only after waitUntilStarted
        // yields the bound address.
        SQSRestServer server = SQSRestServerBuilder.withInterface("localhost").withDynamicPort().start();
        AmazonSQS sqsClient = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        "http://localhost:" + server.waitUntilStarted().localAddress().getPort(), "elasticmq"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "x")))
                .build();
        // Both queues exist before refresh, because the context resolves them by name while
        // creating its beans.
        sqsClient.createQueue(QUEUE);
        sqsClient.createQueue(DEAD_LETTER_QUEUE);
        // Every message is handled once, and each discarded one once more as a dead letter.
        CountDownLatch handled = new CountDownLatch(
                args.length + (int) Arrays.stream(args).filter(arg -> arg.startsWith("!")).count());

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registering the latch as a bean lets the sqsConfiguration bean method take it as a
        // parameter.
        context.registerBean(AmazonSQS.class, () -> sqsClient);
        context.registerBean(CountDownLatch.class, () -> handled);
        context.register(Listening.class, Example.class);
        context.refresh();

        Example example = context.getBean(Example.class);
        for (String arg : args) {
            example.writer.enqueueMessage(arg).await();
        }
        // If the latch does not reach zero within 30 seconds, main goes on and prints the count as
        // it stands.
        handled.await(30, TimeUnit.SECONDS);
        System.out.println("ApproximateNumberOfMessages: "
                + example.queue.getAttributes().toBlocking().value().get("ApproximateNumberOfMessages"));

        // The context is closed first, so the pool is stopped while the client it polls with is
        // still open.
        context.close();
        sqsClient.shutdown();
        server.stopAndWait();
    }

    @Configuration
    @Import(SqsClientConfiguration.class)
    static class Listening {

        @Bean
        Duration sqsPollTimeout() {
            return Duration.ofSeconds(1);
        }

        @Bean
        SqsConfiguration sqsConfiguration(@Sqs(queue = QUEUE, deadLetterQueue = DEAD_LETTER_QUEUE) SqsQueue queue,
                                          CountDownLatch handled) {
            // A payload beginning with '!' returns the discard Completable, moving the message to
            // the dead letter queue with a reason; any other payload completes and is
            // acknowledged. With arguments "a" and "!b" the latch starts at 3: one count for each
            // handled message and one for the dead letter "!b".
            SqsMessageHandler handler = message -> {
                System.out.println("received: " + message.getPayload());
                handled.countDown();
                return message.getPayload().startsWith("!")
                        ? message.discard("begins with '!'")
                        : Completable.complete();
            };
            SqsMessageHandler deadLetterHandler = message -> {
                System.out.println("dead letter: " + message.getPayload() + " (discard.reason: "
                        + message.getMessageAttributes().get(SqsMessage.Attributes.DISCARD_REASON) + ")");
                handled.countDown();
                return Completable.complete();
            };
            return SqsConfiguration.builder()
                    .withAwaitTerminationTimeout(Duration.ofSeconds(5))
                    .withWorkerThreadsNumber(2)
                    .withQueue(queue, queueConfiguration -> queueConfiguration.withMessageHandler(handler)
                            .withDeadLetterMessageHandler(deadLetterHandler))
                    .build();
        }
    }
}
