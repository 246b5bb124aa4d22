package com.torrenex.agent.config.base;

/**
 * Abstract subclass of {@link AbstractXmlBean} that provides a description.
 */
public abstract class AbstractXmlBeanWithDescription extends AbstractXmlBean {
    /**
     * Property name for the description, for use with listeners and firePropertyChange.
     */
    public static final String PROPERTY_DESCRIPTION = "description";

    /**
     * 
     * @return the description
     */
    public abstract String getDescription();

}
