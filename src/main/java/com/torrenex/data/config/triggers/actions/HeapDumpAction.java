/*
 * An artifact action typed as a heap dump, whose default artifact name is the fixed
 * memory-snapshot label.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

public class HeapDumpAction extends ArtifactAction
{

	public static final String ARTIFACT_NAME = "Memory snapshot";

	@BeanConstructor
	public HeapDumpAction()
	{
		super();
	}

	/**
	 * Both arguments are passed to ArtifactAction unchanged.
	 */
	public HeapDumpAction(String directory, boolean openAfterEncompletion)
	{
		super(directory, openAfterEncompletion);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.HEAP_DUMP;
	}

	@Override
	protected String createDefaultArtifactName()
	{
		return ARTIFACT_NAME;
	}

}
