/*
 * Builds one TriggerConfig per reported event and also keeps every built record in a shared list
 * until flush clears it. getPending returns that live list rather than a copy.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the config record of an event the native part reports: type "event", the event id, the
 * message and the event data as attributes.
 */
public class EventRecord {
    /**
     * A copy-on-write list lets readers iterate pending records while create adds new ones without
     * locking.
     */
    private static final List<TriggerConfig> pending = new CopyOnWriteArrayList<>();

    public static TriggerConfig create(int eventId, byte[] data, String message, int[] ints1, int[] ints2) {
        TriggerConfig record = new TriggerConfig("event");
        record.setAttribute("type", "event");
        record.setAttribute("id", String.valueOf(eventId));
        if (message != null) {
            record.setAttribute("message", message);
        }
        // The event bytes are decoded as UTF-8 and become the record's text, while a null array
        // leaves the text unset.
        if (data != null) {
            record.setText(new String(data, StandardCharsets.UTF_8));
        }
        // Each array is comma-joined and the two are separated by a semicolon; for example {1,2}
        // and null give "1,2;", and two null arrays give ";".
        record.setAttribute("values", join(ints1) + ";" + join(ints2));
        pending.add(record);
        return record;
    }

    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    public static List<TriggerConfig> getPending() {
        return pending;
    }

    public static void flush() {
        pending.clear();
    }
}
