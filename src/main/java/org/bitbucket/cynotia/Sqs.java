/*
 * Declares a parameter annotation, kept at runtime for reflection, that names a queue and its
 * message attributes, plus an optionally specified dead-letter queue and attributes.
 */
package org.bitbucket.cynotia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Sqs {
	@Nonnull
	String queue();
	@Nonnull
	String[] messageAttributes() default {};
	@Nonnull
	String deadLetterQueue() default "";
	// Defaults to the single SqsMessage.Attributes.DISCARD_REASON entry.
	@Nonnull
	String[] deadLetterQueueMessageAttributes() default {SqsMessage.Attributes.DISCARD_REASON};
}
