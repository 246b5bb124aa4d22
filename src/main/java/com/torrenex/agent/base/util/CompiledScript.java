package com.torrenex.agent.base.util;

import com.torrenex.agent.base.callback.ArgsHandler;
import com.torrenex.agent.base.callback.ExceptionHandler;
import com.torrenex.agent.base.callback.ValueHandler;
import com.torrenex.agent.base.script.ActionScript;

/**
 * A compiled user script run by a trigger action.
 */
public interface CompiledScript extends ArgsHandler, ValueHandler, ExceptionHandler, ActionScript {
}
