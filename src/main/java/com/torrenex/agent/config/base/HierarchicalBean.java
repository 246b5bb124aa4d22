package com.torrenex.agent.config.base;

/**
 * A bean that belongs to a place in the VM group hierarchy, given as a path like "group/sub".
 */
public interface HierarchicalBean {
    String getHierarchyPath();

    void setHierarchyPath(String hierarchyPath);
}
