/*
 * Handles a message asynchronously and says whether to acknowledge it.
 */
package org.bitbucket.cynotia;

import rx.Single;

public interface SqsInstructingMessageHandler {

    Single<Instruction> handleMessage(SqsMessage message);

    enum Instruction {
        ACKNOWLEDGE, DO_NOT_ACKNOWLEDGE
    }
}
