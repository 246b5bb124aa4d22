package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;

/**
 * A trigger action that creates an artifact (a snapshot or dump) under a name, optionally with an
 * inbox item that points to it.
 */
public abstract class ArtifactAction extends TriggerAction {
	public static final String PROPERTY_ARTIFACT_NAME = "artifactName";
	public static final String PROPERTY_CREATE_INBOX_ITEM = "createInboxItem";

	private String artifactName;
	private boolean createInboxItem = true;

	protected ArtifactAction() {
	}

	protected ArtifactAction(String artifactName, boolean createInboxItem) {
		this.artifactName = artifactName;
		this.createInboxItem = createInboxItem;
	}

	protected abstract String createDefaultArtifactName();

	/**
	 * @return the given name, or the default name if none was given
	 */
	public String getArtifactName() {
		return artifactName == null || artifactName.isEmpty() ? createDefaultArtifactName() : artifactName;
	}

	@BeanAccessor
	public void setArtifactName(String artifactName) {
		String old = this.artifactName;
		this.artifactName = artifactName;
		firePropertyChange(PROPERTY_ARTIFACT_NAME, old, artifactName);
	}

	@BeanAccessor
	public boolean isCreateInboxItem() {
		return createInboxItem;
	}

	@BeanAccessor
	public void setCreateInboxItem(boolean createInboxItem) {
		boolean old = this.createInboxItem;
		this.createInboxItem = createInboxItem;
		firePropertyChange(PROPERTY_CREATE_INBOX_ITEM, old, createInboxItem);
	}

	@Override
	protected String getParameterDescription() {
		return getArtifactName();
	}
}
