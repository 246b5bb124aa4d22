/*
 * Lists the three hook phases; toString returns the display name that generated hook method names
 * append to the target name, and getHookPrefix returns a separate per-phase prefix.
 */
package com.torrenex.agent.base.instrument.hook;

public enum HookPhase {
	ENTER("Enter", "__ejt_i_enter_"), EXIT("Exit", "__ejt_i_exit_"), EXCEPTION("Exception",
			"__ejt_i_exception_");
	private final String displayName;
	private final String hookPrefix;

	HookPhase(String displayName, String hintPrefix) {
		this.displayName = displayName;
		this.hookPrefix = hintPrefix;
	}

	public String getHookPrefix() {
		return hookPrefix;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
