/*
 * Holds the list of tracked kind numbers and moves it to and from configuration elements and
 * trigger configs. ExecutorInterceptor.setConfiguration reads getIds to choose which kinds it
 * records. Each id is stored as a child "id" element with a "value" attribute, and reading drops
 * entries that do not parse as integers. Equality and hash depend only on the list.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackingConfig extends ConfigurationElement
{
    private static final String ID_KEY = "id";

    private static final String VALUE_KEY = "value";

    /**
     * List of tracked kinds.
     */
    private List<Integer> ids = new ArrayList<Integer>();

    /**
     * Returns the live list, so changes made by a caller alter this config and its equality.
     */
    public List<Integer> getIds()
    {
        return ids;
    }

    /**
     * Stores the given reference. Null is allowed: writeTo then writes nothing, and equals and
     * hashCode handle it.
     */
    public void setIds(List<Integer> kinds)
    {
        ids = kinds;
    }

    @Override
    public void writeTo(Object element) 
    {
        if (ids != null)
        {
            // Example: ids [2, 3] give two id children with values "2" and "3", and a null element
            // would be written as "null".
            for (Integer id : ids)
            {
                Object idElement = createElement(ID_KEY);
                setAttribute(idElement, VALUE_KEY, String.valueOf(id));
                addChild(element, idElement);
            }
        }
    }

    @Override
    public void readFrom(Object element) 
    {
        List<?> children = getChildren(element, ID_KEY);
        // A fresh list replaces the earlier ids. A missing value attribute defaults to "", which
        // parseInt rejects, so that child is skipped.
        ids = new ArrayList<Integer>();
        for (Object idElement : children)
        {
            try
            {
                ids.add(Integer.parseInt(getAttribute(idElement, VALUE_KEY, "")));
            }
            catch (NumberFormatException ex)
            {
                // Swallow
            }
        }
    }
    
    @Override
    public void readTrigger(final TriggerConfig trigger) throws IOException
    {
        super.readTrigger(trigger);
        Vector<TriggerConfig> children = trigger.getChildElements();
        ids = new ArrayList<Integer>();
        for (int i = 0; i < children.size(); i++)
        {
            final TriggerConfig config = children.get(i);
            // Tags are matched case-insensitively, and values that fail to parse are dropped as in
            // readFrom.
            if (config.getTagName().equalsIgnoreCase(ID_KEY))
            {
                try
                {
                    ids.add(Integer.parseInt(config.getAttributeValue(VALUE_KEY)));
                }
                catch (NumberFormatException ex)
                {
                    // Swallow
                }
            }
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        final TrackingConfig other = (TrackingConfig) obj;
        // This is list equality, so order and duplicates matter: [2, 3] differs from [3, 2].
        if (ids == null ? other.ids != null : !ids.equals(other.ids))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, and a null list hashes to 0.
        return (ids != null) ? ids.hashCode() : 0;
    }
}
