package com.torrenex.agent.base.util;

import com.torrenex.agent.base.callback.MethodDescriber;

/**
 * A compiled user script that names a call.
 */
public interface LoadedScript extends MethodDescriber {
}
