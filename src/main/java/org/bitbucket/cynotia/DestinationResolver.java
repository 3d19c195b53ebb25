package org.bitbucket.cynotia;

import javax.annotation.Nonnull;

/**
 * Resolves an arbitrary destination into a URL, as expected by the AWS SDK.
 */
interface DestinationResolver {

    /**
     * Attempts to resolve a destination into a URL.
     *
     * @param destination The destination to resolve; must not be {@code null}.
     *
     * @return The resolved URL, never {@code null}.
     *
     * @throws DestinationResolutionException     If the destination could not be resolved.
     */
    @Nonnull
    String resolveDestination(String destination) throws DestinationResolutionException;
}
