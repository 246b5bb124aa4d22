package com.torrenex.agent.config.base;

import java.io.Serializable;

/**
 * Base class of the configuration beans that are stored as XML. The stored properties are the
 * ones whose accessors carry {@link BeanAccessor}; a constructor with {@link BeanConstructor} is
 * the one used to create the bean when it is read.
 */
public abstract class AbstractXmlBean extends AbstractBean implements Serializable {

    protected AbstractXmlBean() {
    }

    /**
     * The copy gets its own listener list (with only itself on it), so that changes of the copy
     * neither reach the original's listeners nor mark the original modified.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        AbstractXmlBean clone = (AbstractXmlBean)super.clone();
        clone.init();
        return clone;
    }
}
