package com.torrenex.agent.base.sampler;

import com.torrenex.agent.base.trigger.ThresholdRegistry;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The agent's sampler thread: it keeps the agent clock, hands submitted event records to the
 * listener, if one is set, and once a second feeds the heap and CPU load (in percent) to the
 * threshold triggers.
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

    /**
     * Used heap in percent of the maximum (of the committed size if there is no maximum).
     */
    public static int heapPercent() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        return max > 0 ? (int) (heap.getUsed() * 100 / max) : -1;
    }

    /**
     * CPU load of this process in percent, -1 if the JVM does not tell.
     */
    public static int cpuPercent() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
            return load < 0 ? -1 : (int) Math.round(load * 100);
        }
        return -1;
    }

    @Override
    public void run() {
        long nextCheck = 0;
        try {
            while (!isInterrupted()) {
                long now = System.currentTimeMillis();
                if (now >= nextCheck) {
                    ThresholdRegistry.check(heapPercent(), cpuPercent());
                    nextCheck = now + 1000;
                }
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
