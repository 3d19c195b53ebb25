/*
 * Handle to one queue: its URL, asynchronously fetched attributes, a reader, a writer and an
 * optional dead letter queue.
 */
package org.bitbucket.cynotia;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import rx.Single;

public interface SqsQueue {

    @Nonnull
    Single<Map<String, String>> getAttributes();

    @Nonnull
    String getUrl();

    @Nonnull
    SqsQueueReader getReader();

    @Nonnull
    SqsQueueWriter getWriter();

    @Nonnull
    Optional<SqsQueue> getDeadLetterQueue();
}
