package com.torrenex.agent.callee;

/**
 * Handler of a transaction definition for plain classes and methods.
 */
public interface PojoHandler extends Handler {
}
