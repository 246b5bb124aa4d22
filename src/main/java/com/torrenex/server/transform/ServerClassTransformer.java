/*
 * Agent class-name hook that returns the ProguardMapping name for a class, or the input when it is
 * unknown.
 */
package com.torrenex.server.transform;

import com.torrenex.agent.ClassTransformer;
import com.torrenex.common.AgentComponent;

@AgentComponent
public class ServerClassTransformer implements ClassTransformer {

	@Override
	public String transform(String className) throws Exception {
		return ProguardMapping.deobfuscateClass(className);
	}

}
