package org.bitbucket.cynotia;

/**
 * Indicates that a destination like a queue could not be resolved.
 */
class DestinationResolutionException extends SqsException {
    /**
     * A cause is always required, so the underlying lookup failure stays in the stack trace.
     */
    DestinationResolutionException(String description, Throwable cause) {
        super(description, cause);
    }
}
