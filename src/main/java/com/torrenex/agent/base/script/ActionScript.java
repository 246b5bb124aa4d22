package com.torrenex.agent.base.script;

import com.torrenex.agent.base.callback.Action;

/**
 * A script that a trigger action runs.
 */
public interface ActionScript extends Action {
}
