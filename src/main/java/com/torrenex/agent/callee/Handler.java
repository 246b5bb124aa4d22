package com.torrenex.agent.callee;

/**
 * Names the transactions of the methods that a type probe instruments.
 */
public interface Handler {
    /**
     * How the transaction name is built at run time.
     */
    interface Naming {
        /**
         * Positive when the name is fixed at instrumentation time, 0 or less when it is computed
         * from the call.
         */
        int namingIdentifier();
    }

    Naming getNaming();

    String calculateStaticTransactionName(String group, String methodName);
}
