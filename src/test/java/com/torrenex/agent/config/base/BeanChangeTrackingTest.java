/*
 * Checks that SamplingOptions setters fire a property change event and set the modified flag only
 * when a value changes. It also checks that after resetModified and removing all listeners, a
 * further setter leaves the flag off and adds no event.
 */
package com.torrenex.agent.config.base;

import com.torrenex.agent.config.recording.SamplingOptions;
import org.junit.jupiter.api.Test;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeanChangeTrackingTest {

    @Test
    void settersFireEventsAndMarkTheBeanModified() {
        SamplingOptions options = new SamplingOptions();
        List<PropertyChangeEvent> events = new ArrayList<>();
        options.addPropertyChangeListener(events::add);
        assertFalse(options.isModified());

        // The first event's old value, 60, shows that this is already the current value.
        options.setOverdueMinimumSamplingSeconds(60); // unchanged: no event
        assertFalse(options.isModified());
        assertTrue(events.isEmpty());

        options.setOverdueMinimumSamplingSeconds(30);
        options.setUsed(true);
        assertTrue(options.isModified());
        // Events arrive in setter order: the seconds change first, then used.
        assertEquals(2, events.size());
        assertEquals(SamplingOptions.PROPERTY_OVERDUE_MINIMUM_SAMPLING_SECONDS, events.get(0).getPropertyName());
        assertEquals(60, events.get(0).getOldValue());
        assertEquals(30, events.get(0).getNewValue());
        assertEquals(OptionalXmlBean.PROPERTY_USED, events.get(1).getPropertyName());

        options.resetModified();
        assertFalse(options.isModified());
        options.removeAllPropertyChangeListeners();
        options.setCrossVmSampling(false);
        assertFalse(options.isModified());
        assertEquals(2, events.size());
    }
}
