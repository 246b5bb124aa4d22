package com.torrenex.agent.base.sampler;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The agent's sampler thread: it keeps the agent clock and hands submitted event records to the
 * listener, if one is set.
 */
public class EventWriter extends Thread {
    public interface Listener {
        void onEvent(TriggerConfig record);
    }

    private static final BlockingQueue<TriggerConfig> queue = new LinkedBlockingQueue<>();
    private static final long start = System.nanoTime();
    private static volatile Listener listener;

    public EventWriter(String name) {
        super(name);
        setDaemon(true);
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void submit(TriggerConfig record) {
        if (record != null) {
            queue.offer(record);
        }
    }

    /**
     * Milliseconds since the agent's clock started.
     */
    public static long currentTime() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                TriggerConfig record = queue.poll(100, TimeUnit.MILLISECONDS);
                Listener l = listener;
                if (record != null && l != null) {
                    l.onEvent(record);
                }
            }
        } catch (InterruptedException e) {
            // stop
        }
    }
}
