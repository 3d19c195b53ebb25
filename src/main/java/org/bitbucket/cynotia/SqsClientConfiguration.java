/*
 * Builds SQS queue handles for injection points marked with the Sqs annotation. One shared
 * SqsQueueFactory creates every queue from the client, a destination resolver and the qualified
 * poll timeout. The prototype-scoped sqsQueue bean builds any dead-letter queue before the main
 * queue. The reader and writer beans reuse sqsQueue, and the listening pool's start and stop are
 * managed by Spring.
 */
package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.AmazonSQS;

import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.InjectionPoint;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.util.StringUtils;

@Configuration
public class SqsClientConfiguration {

	@Bean
	public SqsQueueFactory sqsQueueFactory(AmazonSQS sqsClient,
			DestinationResolver destinationResolver,
			@Qualifier("sqsPollTimeout") Duration pollTimeout) {
		return new SqsQueueFactory(sqsClient, destinationResolver, pollTimeout);
	}

	/**
	 * Prototype scope makes each injection point get its own queue, because that point's
	 * annotations choose the queue; an injection point without Sqs fails with
	 * IllegalStateException.
	 */
	@Bean
	@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public SqsQueue sqsQueue(ConfigurableBeanFactory beanFactory, InjectionPoint injectionPoint,
	                         SqsQueueFactory sqsQueueFactory) {
		return Arrays.stream(injectionPoint.getAnnotations())
				.filter(Sqs.class::isInstance).findFirst().map(Sqs.class::cast).map(annotation -> {
					// A blank or whitespace-only deadLetterQueue means no dead-letter queue.
					// Otherwise the trimmed name has its placeholders resolved and is built with
					// its own attributes and no further dead-letter queue.
					final Optional<SqsQueue> maybeDeadLetterQueue = Optional.of(annotation.deadLetterQueue().trim())
							.filter(dlq -> !StringUtils.isEmpty(dlq))
							.map(beanFactory::resolveEmbeddedValue)
							.map(dlqIdentifier -> sqsQueueFactory.createQueue(dlqIdentifier,
									Arrays.asList(annotation.deadLetterQueueMessageAttributes()), Optional.empty()));
					final String queueIdentifier = beanFactory.resolveEmbeddedValue(annotation.queue());
					return sqsQueueFactory.createQueue(queueIdentifier, Arrays.asList(annotation.messageAttributes()),
							maybeDeadLetterQueue);
				}).orElseThrow(() -> new IllegalStateException(
						"Attempted to create an SQS queue not annotated with 'Sqs' annotation"));
	}

	@Bean
	@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public SqsQueueReader sqsQueueReader(ConfigurableBeanFactory beanFactory, InjectionPoint injectionPoint,
	                                     SqsQueueFactory sqsQueueFactory) {
		// Each injection builds a fresh queue through sqsQueue and keeps only its reader.
		return sqsQueue(beanFactory, injectionPoint, sqsQueueFactory).getReader();
	}

	@Bean
	@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public SqsQueueWriter sqsQueueWriter(ConfigurableBeanFactory beanFactory, InjectionPoint injectionPoint,
	                                     SqsQueueFactory sqsQueueFactory) {
		return sqsQueue(beanFactory, injectionPoint, sqsQueueFactory).getWriter();
	}

	/**
	 * Spring calls startListening after creation and shutdown when the context closes.
	 */
	@Bean(initMethod = "startListening", destroyMethod = "shutdown")
	public SqsListeningPool sqsListenersPool(SqsConfiguration sqsConfiguration, MessageProcessor messageProcessor) {
		return new SqsListeningPool(sqsConfiguration, messageProcessor);
	}

	@Bean
	public MessageProcessor messageProcessor() {
		return new MessageProcessor();
	}

	@Bean
	public SqsQueueUrlDestinationResolver destinationResolver(AmazonSQS sqsClient) {
		return new SqsQueueUrlDestinationResolver(sqsClient);
	}
}
