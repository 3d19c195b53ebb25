/*
 * Holds the settings for listening to SQS queues: how long to wait for termination, how many
 * worker threads to use, and an unmodifiable list of per-queue settings. Instances come only from
 * the nested Builder. Its withQueue hands a fresh per-queue builder to a caller-supplied function
 * and builds whatever that function returns. Each per-queue setting carries the queue, a
 * keep-alive flag, a handler and an optional setting for the queue's own dead letter queue.
 */
package org.bitbucket.cynotia;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class SqsConfiguration {

    private final Duration awaitTerminationTimeout;
    private final int workerThreadsNumber;
    private final List<SqsQueueConfiguration> queueConfigurations;

    private SqsConfiguration(Builder builder) {
        // Throws NullPointerException here if withAwaitTerminationTimeout was never called on the
        // builder.
        this.awaitTerminationTimeout = Objects
                .requireNonNull(builder.awaitTerminationTimeout, "builder.awaitTerminationTimeout");
        // Not range-checked; it is 0 when the builder never set it.
        this.workerThreadsNumber = builder.workerThreadsNumber;
        // The builder's list is wrapped, not copied, so queues added to the same builder after
        // build also show up in this list.
        this.queueConfigurations = Collections.unmodifiableList(builder.queueListeningConfigurations);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Duration getAwaitTerminationTimeout() {
        return awaitTerminationTimeout;
    }

    public int getWorkerThreadsNumber() {
        return workerThreadsNumber;
    }

    public List<SqsQueueConfiguration> getQueueConfigurations() {
        return queueConfigurations;
    }

    public static class Builder {

        private Duration awaitTerminationTimeout;

        /**
         * Defaults to 0 and accepts any value, including negative ones.
         */
        private int workerThreadsNumber;

        private List<SqsQueueConfiguration> queueListeningConfigurations = new ArrayList<>();

        private Builder() {
        }

        public Builder withAwaitTerminationTimeout(@Nonnull Duration awaitTerminationTimeout) {
            this.awaitTerminationTimeout = Objects.requireNonNull(awaitTerminationTimeout, "awaitTerminationTimeout");
            return this;
        }

        public Builder withWorkerThreadsNumber(int workerThreadsNumber) {
            this.workerThreadsNumber = workerThreadsNumber;
            return this;
        }

        /**
         * The function must return the builder that gets built, normally the one it was given
         * after setting a handler. If it sets no handler, build fails with NullPointerException. A
         * null queue fails inside the per-queue builder.
         */
        public Builder withQueue(@Nonnull SqsQueue queue,
                                 @Nonnull Function<SqsQueueConfiguration.Builder, SqsQueueConfiguration.Builder> configureQueue) {
            Objects.requireNonNull(configureQueue, "configureQueue");
            queueListeningConfigurations.add(
                    configureQueue.apply(SqsQueueConfiguration.builder(queue)).build());
            return this;
        }

        public SqsConfiguration build() {
            return new SqsConfiguration(this);
        }
    }

    public static class SqsQueueConfiguration {

        private final SqsQueue queue;

        private final boolean isKeepAlive;

        private final SqsInstructingMessageHandler messageHandler;

        /**
         * Empty unless withDeadLetterMessageHandler was called; never null.
         */
        private final Optional<SqsQueueConfiguration> deadLetterQueueConfiguration;

        private SqsQueueConfiguration(Builder builder) {
            this.queue = Objects.requireNonNull(builder.queue, "builder.queue");
            this.isKeepAlive = builder.isKeepAlive;
            this.messageHandler = Objects.requireNonNull(builder.messageHandler, "builder.messageHandler");
            this.deadLetterQueueConfiguration =
                    Objects.requireNonNull(builder.deadLetterQueueConfiguration, "builder.deadLetterQueueConfiguration");
        }

        public SqsQueue getQueue() {
            return queue;
        }

        public boolean isKeepAlive() {
            return isKeepAlive;
        }

        public SqsInstructingMessageHandler getMessageHandler() {
            return messageHandler;
        }

        public Optional<SqsQueueConfiguration> getDeadLetterQueueConfiguration() {
            return deadLetterQueueConfiguration;
        }

        /**
         * Private, so a per-queue builder can only be started through the outer Builder's
         * withQueue.
         */
        private static Builder builder(@Nonnull SqsQueue queue) {
            return new Builder(queue);
        }

        public static class Builder {
            private final SqsQueue queue;

            /**
             * False unless keepAlive(true) is called; the nested dead letter setting always keeps
             * false.
             */
            private boolean isKeepAlive;

            private SqsInstructingMessageHandler messageHandler;

            private Optional<SqsQueueConfiguration> deadLetterQueueConfiguration;

            private Builder(@Nonnull SqsQueue queue) {
                this.queue = Objects.requireNonNull(queue, "queue");
                this.deadLetterQueueConfiguration = Optional.empty();
            }

            public Builder keepAlive(boolean isKeepAlive) {
                this.isKeepAlive = isKeepAlive;
                return this;
            }

            public Builder withMessageHandler(@Nonnull SqsInstructingMessageHandler messageHandler) {
                this.messageHandler = Objects.requireNonNull(messageHandler, "messageHandler");
                return this;
            }

            /**
             * Wraps a plain handler in DefaultSqsInstructingMessageHandler, so both overloads end
             * up storing an instructing handler.
             */
            public Builder withMessageHandler(@Nonnull SqsMessageHandler messageHandler) {
                return withMessageHandler(new DefaultSqsInstructingMessageHandler(messageHandler));
            }

            /**
             * Builds a complete setting for the queue's dead letter queue with this handler,
             * keep-alive false and no dead letter queue of its own. It throws
             * IllegalStateException when the queue has no dead letter queue. A second call
             * replaces the first result.
             */
            public Builder withDeadLetterMessageHandler(@Nonnull SqsInstructingMessageHandler deadLetterMessageHandler) {
                Objects.requireNonNull(deadLetterMessageHandler, "deadLetterMessageHandler");
                SqsQueueConfiguration deadLetterQueueConfig = queue.getDeadLetterQueue().map(deadLetterQueue -> {
                    // A separate builder so the dead letter setting does not inherit this
                    // builder's keep-alive flag or handler.
                    Builder builder = new Builder(deadLetterQueue);
                    builder.messageHandler = deadLetterMessageHandler;
                    return builder.build();
                }).orElseThrow(() -> new IllegalStateException(
                        String.format("Dead letter queue not configured for queue '%s'", this.queue))
                );
                this.deadLetterQueueConfiguration = Optional.of(deadLetterQueueConfig);
                return this;
            }

            public Builder withDeadLetterMessageHandler(@Nonnull SqsMessageHandler deadLetterMessageHandler) {
                return withDeadLetterMessageHandler(new DefaultSqsInstructingMessageHandler(deadLetterMessageHandler));
            }

            /**
             * Private, so settings are only built by withQueue or withDeadLetterMessageHandler.
             */
            private SqsQueueConfiguration build() {
                return new SqsQueueConfiguration(this);
            }
        }
    }
}
