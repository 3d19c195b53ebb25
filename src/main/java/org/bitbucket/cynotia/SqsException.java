/*
 * Unchecked exception for SQS failures; only the constructor taking both a message and a cause is
 * package-private.
 */
package org.bitbucket.cynotia;

public class SqsException extends RuntimeException {

    public SqsException(Throwable cause) {
        super(cause);
    }

    public SqsException(String message) {
        super(message);
    }

    SqsException(String message, Throwable cause) {
        super(message, cause);
    }
}
