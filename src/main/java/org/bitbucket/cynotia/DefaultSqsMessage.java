package org.bitbucket.cynotia;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import rx.Completable;

/**
 * Default implementation of {@link SqsMessage}.
 */
class DefaultSqsMessage implements SqsMessage {
    private final String id;
    private final String receiptHandle;
    private final String payload;
    private final Map<String, String> messageAttributes;
    private final Supplier<Completable> onAcknowledge;
    private final Function<Optional<String>, Completable> onDiscard;
    private final Function<Duration, Completable> onChangeVisibilityTimeout;

    /**
     * No public constructor, use {@link #builder()} instead.
     *
     * @param builder The builder for the message to be created.
     */
    private DefaultSqsMessage(Builder builder) {
        // Builder setters already reject null, so these checks fail only for fields never set
        // before build().
        this.id = Objects.requireNonNull(builder.id, "builder.id");
        this.receiptHandle = Objects.requireNonNull(builder.receiptHandle, "builder.receiptHandle");
        this.payload = Objects.requireNonNull(builder.payload, "builder.payload");
        // The map is copied here, so later changes to the builder's map never reach this message.
        // ImmutableMap.copyOf also throws NullPointerException on a null key or value.
        this.messageAttributes = ImmutableMap.copyOf(Objects.requireNonNull(builder.messageAttributes,
                                                                            "builder.messageAttributes"));
        this.onAcknowledge = Objects.requireNonNull(builder.onAcknowledge, "builder.onAcknowledge");
        this.onDiscard = Objects.requireNonNull(builder.onDiscard, "builder.onDiscard");
        this.onChangeVisibilityTimeout = Objects.requireNonNull(builder.onChangeVisibilityTimeout,
                                                                "builder.onChangeVisibilityTimeout");
    }

    /**
     * Creates and returns a new builder for {@link DefaultSqsMessage}.
     *
     * @return The newly created builder instance, never {@code null}.
     */
    static Builder builder() {
        return new Builder();
    }

    @Override
    @Nonnull
    public String getId() {
        return this.id;
    }

    @Override
    @Nonnull
    public String getReceiptHandle() {
        return this.receiptHandle;
    }

    @Override
    @Nonnull
    public String getPayload() {
        return this.payload;
    }

    @Override
    @Nonnull
    public Map<String, String> getMessageAttributes() {
        return this.messageAttributes;
    }

    @Override
    @Nonnull
    public Completable changeVisibilityTimeout(@Nonnull Duration visibilityTimeout) {
        // Checked before the callback runs, so a null timeout fails at once with a named message.
        Objects.requireNonNull(visibilityTimeout, "visibilityTimeout");
        return this.onChangeVisibilityTimeout.apply(visibilityTimeout);
    }

    @Override
    @Nonnull
    public Completable acknowledge() {
        // Each call asks the supplier again and returns whatever Completable it gives back.
        return this.onAcknowledge.get();
    }

    @Override
    @Nonnull
    public Completable discard() {
        // An empty Optional lets the discard callback tell this overload apart from
        // discard(String).
        return this.onDiscard.apply(Optional.empty());
    }

    @Override
    @Nonnull
    public Completable discard(@Nonnull String reason) {
        // Optional.of would also reject null; the explicit check adds the "reason" name to the
        // exception.
        return this.onDiscard.apply(Optional.of(Objects.requireNonNull(reason, "reason")));
    }

    @Override
    public String toString() {
        // Only the id and receipt handle are printed; the payload and attributes are left out.
        return new StringBuilder().append("DefaultSqsMessage{")
                                  .append("id='")
                                  .append(this.id)
                                  .append('\'')
                                  .append(", receiptHandle='")
                                  .append(this.receiptHandle)
                                  .append('\'')
                                  .append('}')
                                  .toString();
    }

    /**
     * Builder to create new instances of {@link DefaultSqsMessage}.
     */
    static final class Builder {
        /**
         * All fields start as null, and build() throws NullPointerException for any that is still
         * unset.
         */
        private String id;
        private String receiptHandle;
        private String payload;
        private Map<String, String> messageAttributes;
        private Supplier<Completable> onAcknowledge;
        private Function<Optional<String>, Completable> onDiscard;
        private Function<Duration, Completable> onChangeVisibilityTimeout;

        /**
         * No public constructor, use {@link DefaultSqsMessage#builder()} to get an instance.
         */
        private Builder() {
        }

        /**
         * Sets the ID of the message being build.
         *
         * @param id The ID; must not be {@code null}.
         */
        @Nonnull
        Builder id(@Nonnull String id) {
            this.id = Objects.requireNonNull(id, "id");
            return this;
        }

        /**
         * Sets the receipt handle of the message being build.
         *
         * @param receiptHandle The handle; must not be {@code null}.
         */
        @Nonnull
        Builder receiptHandle(@Nonnull String receiptHandle) {
            this.receiptHandle = Objects.requireNonNull(receiptHandle, "receiptHandle");
            return this;
        }

        /**
         * Sets the payload of the message being build.
         *
         * @param payload The payload; must not be {@code null}.
         */
        @Nonnull
        Builder payload(@Nonnull String payload) {
            this.payload = Objects.requireNonNull(payload, "payload");
            return this;
        }

        /**
         * Sets the message attributes of the message being build.
         *
         * @param messageAttributes The attributes; must not be {@code null}.
         */
        @Nonnull
        Builder messageAttributes(@Nonnull Map<String, String> messageAttributes) {
            // The map is stored as given and copied only in build(), so changes made to it before
            // build() show up in the message.
            this.messageAttributes = Objects.requireNonNull(messageAttributes, "messageAttributes");
            return this;
        }

        /**
         * Sets the supplier for acknowledging a message, via {@link SqsMessage#acknowledge()}.
         *
         * @param onAcknowledge The supplier; must not be {@code null}.
         */
        @Nonnull
        Builder onAcknowledge(@Nonnull Supplier<Completable> onAcknowledge) {
            this.onAcknowledge = Objects.requireNonNull(onAcknowledge, "onAcknowledge");
            return this;
        }

        /**
         * Sets the handler for discarding a message, via {@link SqsMessage#discard()}
         * or {@link SqsMessage#discard(String)}.
         *
         * @param onDiscard The handler; must not be {@code null}.
         */
        @Nonnull
        Builder onDiscard(@Nonnull Function<Optional<String>, Completable> onDiscard) {
            this.onDiscard = Objects.requireNonNull(onDiscard, "onDiscard");
            return this;
        }

        /**
         * Sets the handler for changing a message's visibility timeout, via {@link SqsMessage#changeVisibilityTimeout(Duration)}.
         *
         * @param onChangeVisibilityTimeout The handler; must not be {@code null}.
         */
        @Nonnull
        Builder onChangeVisibilityTimeout(@Nonnull Function<Duration, Completable> onChangeVisibilityTimeout) {
            this.onChangeVisibilityTimeout = Objects.requireNonNull(onChangeVisibilityTimeout,
                                                                    "onChangeVisibilityTimeout");
            return this;
        }

        /**
         * Builds a new instance of {@link DefaultSqsMessage} with the current parameters of the builder.
         * <p/>
         * Note: after this method is called, modifying the state of the builder via any of its setter
         * methods won't have any effect on the message(s) created before.
         *
         * @return The newly created message instance, never {@code null}.
         * @throws NullPointerException If any of the parameters of the builder is {@code null}.
         */
        @Nonnull
        DefaultSqsMessage build() {
            // The builder is not reset, so it can build more messages; each build copies the
            // attribute map again.
            return new DefaultSqsMessage(this);
        }
    }
}
