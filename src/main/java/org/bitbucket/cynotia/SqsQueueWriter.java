/*
 * Sends a text payload to a queue asynchronously. Overloads add an optional delay and message
 * attributes, and each returns a Completable for the send.
 */
package org.bitbucket.cynotia;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import rx.Completable;

public interface SqsQueueWriter {

    @Nonnull
    Completable enqueueMessage(@Nonnull String payload);

    @Nonnull
    Completable enqueueMessage(@Nonnull String payload, @Nonnull Map<String, String> messageAttributes);

    @Nonnull
    Completable enqueueMessage(@Nonnull String payload, @Nonnull Duration delay);

    @Nonnull
    Completable enqueueMessage(@Nonnull String payload, @Nonnull Duration delay,
                               @Nonnull Map<String, String> messageAttributes);
}
