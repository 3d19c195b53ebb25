/*
 * Turns a queue identifier into a queue URL. An identifier that is already an http or https URL is
 * returned unchanged; any other identifier is looked up through the SQS client. Results are cached
 * per identifier, so each distinct identifier is resolved at most once after a success. Client
 * failures surface as DestinationResolutionException.
 */
package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

class SqsQueueUrlDestinationResolver implements DestinationResolver {

    private final AmazonSQS sqsClient;
    private final Map<String, String> cache;

    public SqsQueueUrlDestinationResolver(@Nonnull AmazonSQS sqsClient) {
        this.sqsClient = Objects.requireNonNull(sqsClient, "sqsClient");
        // Initial capacity 4; the map grows as more identifiers are resolved.
        cache = new ConcurrentHashMap<>(4);
    }

    @Nonnull
    @Override
    public String resolveDestination(String name) throws DestinationResolutionException {
        // If resolution throws, computeIfAbsent stores nothing, so a later call for the same
        // identifier tries again. A null identifier throws NullPointerException from the map
        // itself.
        return cache.computeIfAbsent(name, (k) -> resolveQueueUrl(name));
    }

    @Nonnull
    private String resolveQueueUrl(String queue) throws DestinationResolutionException {
        if (isValidQueueUrl(queue)) {
            return queue;
        }

        try {
            GetQueueUrlResult getQueueUrlResult = sqsClient.getQueueUrl(queue);
            // A null URL raises NullPointerException here, which the catch below rewraps like any
            // client failure.
            return Objects.requireNonNull(getQueueUrlResult.getQueueUrl(), "resolved queue URL");
        } catch (RuntimeException e) {
            throw new DestinationResolutionException(e.getMessage(), e);
        }
    }

    private static boolean isValidQueueUrl(String name) {
        try {
            URI candidate = new URI(name);
            // The scheme check is case-sensitive. A bare name such as orders has no scheme, so
            // getScheme returns null and the name goes to the client.
            return "http".equals(candidate.getScheme()) || "https".equals(candidate.getScheme());
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
