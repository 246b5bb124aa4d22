package com.torrenex.profiling;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.sampling.store.SampleStore;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.CallSiteCache;

/**
 * Empties the server's caches of stored data on request (REST "clear cache").
 */
@Singleton
public class ResourceCleaner {

    @Inject
    private StatementFactory transactionStore;

    @Inject
    private SampleStore sampleStore;

    @Inject
    private CallSiteCache callSiteCache;

    /**
     * A failed cleanup; its message reaches the REST caller.
     */
    public static class CleanupException extends Exception {
        public CleanupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Empties the caches of stored rows: the transaction and sampling dictionaries and the resolved
     * call sites; they are read from the database again when next needed. (A VmCache lives for one
     * query only.)
     */
    public void cleanUp() throws CleanupException {
        transactionStore.statementCache().clear();
        sampleStore.getDictionary().clear();
        callSiteCache.clearResolvedSites();
    }
}
