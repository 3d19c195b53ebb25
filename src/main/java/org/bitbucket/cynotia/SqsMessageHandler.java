/*
 * Processes one message asynchronously and returns no acknowledgement instruction.
 */
package org.bitbucket.cynotia;

import rx.Completable;

public interface SqsMessageHandler {

    Completable handleMessage(SqsMessage message);
}
