/*
 * Keeps a list of triggers, gives numeric ids to any that lack one from a running lastId counter,
 * and orders settings objects by how many of their triggers are enabled.
 */
package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.AbstractXmlBean;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TriggerSettings extends AbstractXmlBean implements Comparable<TriggerSettings> {
    public static final String PROPERTY_TRIGGERS = "triggers";
    public static final String PROPERTY_ACTIVE_TRIGGER_COUNT = "activeTriggerCount";
    private List<Trigger> triggers = new ArrayList<>();
    private long lastId;

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers;
        for (Trigger trigger : triggers) {
            if (trigger.getId() == null) {
                // Pre-increment: with lastId 4, two id-less triggers get 5 and 6 and lastId ends
                // at 6, so a restored lastId must be set before the list.
                trigger.setId(++lastId);
            }
        }
        firePropertyChange(PROPERTY_TRIGGERS, false, true);
    }

    public int getActiveTriggerCount() {
        int count = 0;
        for (Trigger trigger : this.triggers) {
            if (trigger.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    @Override
    public int compareTo(@NotNull TriggerSettings o) {
        // Positive when this holds more enabled triggers, e.g. 3 versus 1 gives 2.
        return getActiveTriggerCount() - o.getActiveTriggerCount();
    }


}
