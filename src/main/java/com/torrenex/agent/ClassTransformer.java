package com.torrenex.agent;

/**
 * Plug-in that maps a class name, for example an obfuscated one back to its original.
 */
public interface ClassTransformer {

	/**
	 * Returns the name to show for className, or className itself.
	 */
	String transform(String className) throws Exception;
}
