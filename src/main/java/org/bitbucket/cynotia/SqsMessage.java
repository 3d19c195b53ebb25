/*
 * A message received from a queue: its id, receipt handle, payload and attributes. It also offers
 * asynchronous actions to acknowledge it, change its visibility timeout, or discard it with or
 * without a reason.
 */
package org.bitbucket.cynotia;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import rx.Completable;

public interface SqsMessage {

    @Nonnull
    String getId();

    @Nonnull
    String getReceiptHandle();

    @Nonnull
    String getPayload();

    @Nonnull
    Map<String, String> getMessageAttributes();

    @Nonnull
    Completable acknowledge();

    @Nonnull
    Completable changeVisibilityTimeout(@Nonnull Duration timeout);

    @Nonnull
    Completable discard();

    @Nonnull
    Completable discard(@Nonnull String reason);

    /**
     * Only holds constant attribute names and has no instance state.
     */
    class Attributes {
        /**
         * Message attribute name for the reason a message was discarded.
         */
        public static final String DISCARD_REASON = "discard.reason";
    }
}
