/*
 * An artifact action typed as a thread dump. Its default artifact name is the fixed thread-dump
 * label, and both constructor arguments go straight to ArtifactAction.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

public class ThreadDumpAction extends ArtifactAction {

    public static final String ARTIFACT_NAME = "Thread dump";

    @BeanConstructor
    public ThreadDumpAction() {
        super();
    }

    public ThreadDumpAction(String directory, boolean openAfterCompletion) {
        super(directory, openAfterCompletion);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.THREAD_DUMP;
    }

    @Override
    protected String createDefaultArtifactName() {
        return ARTIFACT_NAME;
    }

}
