/*
 * Agent method-name hook that resolves a method name through ProguardMapping from its owner and
 * descriptor, or returns it unchanged.
 */
package com.torrenex.server.transform;

import com.torrenex.agent.MethodTransformer;
import com.torrenex.common.AgentComponent;

@AgentComponent
public class ServerMethodTransformer implements MethodTransformer {

	@Override
	public String transformMethod(String owner, String name, String desc) throws Exception {
		return ProguardMapping.deobfuscateMethod(owner, name, desc);
	}

}
