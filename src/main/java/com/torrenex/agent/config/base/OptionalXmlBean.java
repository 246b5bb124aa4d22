package com.torrenex.agent.config.base;

/**
 * Represents an optional XML bean. On this bean it can be determined if the content of this bean
 * should be used or not.
 */
public class OptionalXmlBean extends AbstractXmlBean {
    public static final String PROPERTY_USED = "used";
    
    /**
     * A new bean is not used until setUsed(true).
     */
    private boolean used = false;

    public OptionalXmlBean() {
    }

    /**
     * Returns the same constant as PROPERTY_USED.
     */
    public static String getPropertyUsed() {
        return PROPERTY_USED;
    }

    /**
     * Getter for property 'used'
     *
     * @return the 'used'
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Setter for property 'used'
     *
     * @param used the 'used' to set
     */
    public void setUsed(boolean used) {
        boolean oldValue = this.used;
        this.used = used;
        // Fires with the old and the new value under PROPERTY_USED.
        firePropertyChange(PROPERTY_USED, oldValue, used);
    }
}
