/*
 * Base for configuration beans that tracks whether any property changed. It registers itself as a
 * listener on its own PropertyChangeSupport, so every fired event sets the modified flag;
 * isModified reads the flag and resetModified clears it. The typed firePropertyChange overloads
 * skip firing when the old and new values are equal. Both fields are transient: readObject
 * rebuilds the support and the self-registration, and after deserialization the flag is false.
 */
package com.torrenex.agent.config.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Use {@link PropertyChangeSupport} to inform listeners about changes of properties. Registers as
 * listener at itself to determine a modification.
 */
public abstract class AbstractBean implements Bean, PropertyChangeListener {
    /**
     * Transient, so listeners are not serialized; init recreates it both in the constructor and
     * after deserialization.
     */
    private transient PropertyChangeSupport propertyChangeSupport;
    private transient boolean modified = false;
    
    protected AbstractBean() {
        init();
    }
    
    /**
     * The bean adds itself first, so it is among the listeners of every event fired through this
     * support.
     */
    void init() {
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        this.propertyChangeSupport.addPropertyChangeListener(this);
    }
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(property, listener);
    }
    
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
    
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
    
    /**
     * This also removes the bean's own listener, so after the call fired changes no longer set the
     * modified flag.
     */
    public void removeAllPropertyChangeListeners() {
        PropertyChangeListener[] propertyChangeListeners = propertyChangeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
            removePropertyChangeListener(propertyChangeListener);
        }
    }
    
    protected void firePropertyChange(PropertyChangeEvent event) {
        propertyChangeSupport.firePropertyChange(event);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Besides the equal non-null values PropertyChangeSupport already ignores, this also
     * suppresses the both-null case. For example, (null, null) and ("a", "a") return early, while
     * (null, "a") fires.
     */
    protected void firePropertyChange(String propertyName, String oldValue, String newValue) {
        if ((oldValue == null) == (newValue == null)) {
            // Reached only when both values are null or both are non-null. With both null, the
            // identity test succeeds first, so equals is never called on null.
            if ((oldValue == newValue) || oldValue.equals(newValue)) {
                return;
            }
        }
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    /**
     * Compares the primitives before they are boxed, so an unchanged value fires nothing.
     */
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    
    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        if (oldValue != newValue) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Serialization hook: default fields are read first, then init restores the transient support
     * and the self-listener.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        init();
    }
    
    @Override
    public boolean isModified() {
        return modified;
    }
    
    @Override
    public void resetModified() {
        modified = false;
    }
    
    @Override
    public void modified() {
        modified = true;
    }
    
    /**
     * Every event marks the bean modified, whatever the property or values. The event itself is
     * not inspected.
     */
    @Override
    public void propertyChange(PropertyChangeEvent arg0) {
        modified();
    }
}
