/*
 * Asynchronously takes at most one message; an empty Optional means none.
 */
package org.bitbucket.cynotia;

import java.util.Optional;

import javax.annotation.Nonnull;

import rx.Single;

public interface SqsQueueReader {

    @Nonnull
    Single<Optional<SqsMessage>> dequeueMessage();
}
