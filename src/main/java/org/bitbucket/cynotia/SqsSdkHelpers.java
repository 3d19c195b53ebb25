/*
 * Runs a Callable and makes every failure unchecked: SQS service errors become SqsException, other
 * runtime exceptions pass through unchanged, and checked exceptions are wrapped in
 * RuntimeException.
 */
package org.bitbucket.cynotia;

import com.amazonaws.services.sqs.model.AmazonSQSException;

import java.util.Objects;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public class SqsSdkHelpers {

    private SqsSdkHelpers() {
    }

    public static <T> T wrapSdkExceptions(@Nonnull Callable<? extends T> callable) {
        Objects.requireNonNull(callable, "callable");
        try {
            return callable.call();
        } catch (AmazonSQSException e) {
            throw new SqsException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
