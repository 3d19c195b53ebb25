package org.bitbucket.cynotia;

import java.util.Objects;

import javax.annotation.Nonnull;

import rx.Single;

/**
 * Default implementation of {@link SqsInstructingMessageHandler}.
 * <p/>
 * This implementation simply assumes that any message that has been handled was meant to be
 * acknowledged, and as such always returns {@link Instruction#ACKNOWLEDGE}.
 */
class DefaultSqsInstructingMessageHandler implements SqsInstructingMessageHandler {

    private final SqsMessageHandler messageHandler;

    DefaultSqsInstructingMessageHandler(@Nonnull SqsMessageHandler messageHandler) {
        this.messageHandler = Objects.requireNonNull(messageHandler, "messageHandler");
    }

    @Override
    public Single<Instruction> handleMessage(SqsMessage message) {
        // The Single fails if the wrapped handler's Completable fails, so ACKNOWLEDGE is emitted
        // only after normal completion.
        return this.messageHandler.handleMessage(message)
                                  .toSingleDefault(Instruction.ACKNOWLEDGE);
    }
}
