package org.bitbucket.cynotia;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Completable;

/**
 * Helper class responsible for processing individual SQS messages.
 */
class MessageProcessor {

    private static final Logger log = LoggerFactory.getLogger(MessageProcessor.class);

    /**
     * Handles an SQS message for processing, and acknowledges the message when
     * the processing has finished successfully, as instructed by {@code messageHandler}.
     * <p/>
     * In case of processing error, the returned {@link Completable} instance will complete
     * normally, as the underlying error is logged but not propagated to the caller.
     *
     * @param message        The message to process; must not be {@code null}.
     * @param messageHandler The handler to use to process the message; must not be {@code null}.
     *
     * @return A {@link Completable} that completes when the processing has completed or has
     * failed, but never fails, as the underlying error is logged rather than propagated,
     * and never {@code null}.
     */
    Completable processMessage(SqsMessage message, SqsInstructingMessageHandler messageHandler) {
        // handleMessage is called right away to build the Single; only work it defers runs after
        // the log line. Errors from the handler, from acknowledge, or from an unknown instruction
        // are logged once and then swallowed.
        return Completable.fromAction(() -> logMessageReceived(message))
                          .andThen(messageHandler.handleMessage(message))
                          .flatMapCompletable(instruction -> {
                              switch (instruction) {
                                  case ACKNOWLEDGE:
                                      return message.acknowledge();
                                  case DO_NOT_ACKNOWLEDGE:
                                      // The message stays on the queue and can be received again
                                      // once its visibility timeout runs out.
                                      return Completable.complete();
                                  // This is reached only if Instruction has a constant not handled
                                  // above.
                                  default:
                                      return Completable.error(new IllegalStateException(String.format(
                                              "Unknown instruction '%s' from message handler",
                                              instruction)));
                              }
                          })
                          .doOnError(error -> logError(message, error))
                          .onErrorComplete();
    }

    private void logMessageReceived(SqsMessage message) {
        // The guard skips building the structured arguments when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Processing message '{}' with receipt handle '{}'",
                      StructuredArguments.value("message_id", message.getId()),
                      StructuredArguments.value("message_receipt_handle", message.getReceiptHandle()));
        }
    }

    private void logError(SqsMessage message, Throwable error) {
        log.error("Failed to process message '{}' with receipt handle '{}'",
                  StructuredArguments.value("message_id", message.getId()),
                  StructuredArguments.value("message_receipt_handle", message.getReceiptHandle()),
                  error);
    }
}
