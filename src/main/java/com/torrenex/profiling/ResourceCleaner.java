package com.torrenex.profiling;

import com.google.inject.Singleton;

/**
 * Empties the server's caches of stored data on request (REST "clear cache").
 */
@Singleton
public class ResourceCleaner {

    /**
     * A failed cleanup; its message reaches the REST caller.
     */
    public static class CleanupException extends Exception {
        public CleanupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The server holds no cache of stored data yet, so there is nothing to empty.
     */
    public void cleanUp() throws CleanupException {
    }
}
