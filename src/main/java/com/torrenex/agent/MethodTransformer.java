package com.torrenex.agent;

/**
 * Plug-in that maps a method name, for example an obfuscated one back to its original. owner is
 * the class name as it is in the VM, desc the method descriptor (null for a sampled frame).
 */
public interface MethodTransformer {

	/**
	 * Returns the name to show for the method, or name itself.
	 */
	String transformMethod(String owner, String name, String desc) throws Exception;
}
