package com.torrenex.agent.config.base;

import java.beans.PropertyChangeListener;

/**
 * A configuration bean that reports property changes and remembers whether it was modified.
 */
public interface Bean {
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    boolean isModified();

    void resetModified();

    void modified();
}
