/*
 * Holds a hierarchy path string on top of the inherited XML bean; the setter trims it and reports
 * each change.
 */
package com.torrenex.data.base;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.HierarchicalBean;

public abstract class AbstractHierarchicalXmlBean extends AbstractXmlBean implements HierarchicalBean {

	private String hierarchyPath;
	
	protected AbstractHierarchicalXmlBean() {
		this("");
	}
	
	public AbstractHierarchicalXmlBean(String hierarchyPath) {
		this.hierarchyPath = hierarchyPath;
	}

	@Override
	public String getHierarchyPath() {
		return hierarchyPath;
	}

	@Override
	public void setHierarchyPath(String pHierarchyPath) {
		// A null argument fails here on trim; " a/b " is stored and reported as "a/b".
		pHierarchyPath = pHierarchyPath.trim();
		String oldHierarchyPath = hierarchyPath;
		hierarchyPath = pHierarchyPath;
		firePropertyChange("hierarchyPath", oldHierarchyPath, pHierarchyPath);
	}

}
