package org.bitbucket.cynotia;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.rules.ExternalResource;

/**
 * Test helper: an ElasticMQ server on localhost for one test class, with a client and a queue
 * factory (poll timeout of one second) pointed at it.
 */
class LocalSqs extends ExternalResource {

    private SQSRestServer server;

    AmazonSQS client;

    SqsQueueFactory factory;

    @Override
    protected void before() {
        server = SQSRestServerBuilder.withInterface("localhost").withDynamicPort().start();
        client = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        "http://localhost:" + server.waitUntilStarted().localAddress().getPort(), "elasticmq"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "x")))
                .build();
        factory = new SqsQueueFactory(client, new SqsQueueUrlDestinationResolver(client), Duration.ofSeconds(1));
    }

    @Override
    protected void after() {
        client.shutdown();
        server.stopAndWait();
    }

    /**
     * Creates the queue on the server and returns it as the library's factory builds it.
     */
    SqsQueue queue(String name, Optional<SqsQueue> deadLetterQueue, String... messageAttributes) {
        client.createQueue(name);
        return factory.createQueue(name, Arrays.asList(messageAttributes), deadLetterQueue);
    }

    static String attribute(SqsQueue queue, String name) {
        return queue.getAttributes().toBlocking().value().get(name);
    }

    static Optional<SqsMessage> dequeue(SqsQueue queue) {
        return queue.getReader().dequeueMessage().toBlocking().value();
    }
}
