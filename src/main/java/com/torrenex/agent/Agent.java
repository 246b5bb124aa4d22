package com.torrenex.agent;

import com.torrenex.agent.base.NativeBootstrap;
import com.torrenex.agent.base.ProbeRegistry;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.callee.CalleeClasses;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.instrument.ClassTransformer;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.integration.ModuleExporter;
import com.torrenex.agent.integration.Technology;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The agent in the monitored VM. It is started by the VM before the program's main method:
 * {@code java -javaagent:<agent jar>[=options] ...}, options as {@code key=value} pairs separated by
 * commas:
 * <ul>
 * <li>{@code verbose=N}: log level of the agent's messages on standard error (0 by default)</li>
 * <li>{@code logdir=DIR}: directory of the agent's files</li>
 * <li>{@code triggers=FILE}: the trigger configuration (TriggerConfig)</li>
 * <li>{@code transactions=FILE}: the transaction definitions (a list as java.beans.XMLEncoder writes it)</li>
 * <li>{@code technologies=a+b}: labels of the technologies whose built-in probes are registered
 * (all by default)</li>
 * <li>{@code host}, {@code port}, {@code ssl}, {@code name}: the server to connect to (see
 * AgentConnection.start)</li>
 * </ul>
 */
public class Agent {
    private static volatile Agent instance;

    private final Instrumentation instrumentation;
    private final Map<String, String> options;
    private volatile boolean stopped;

    private Agent(Instrumentation instrumentation, Map<String, String> options) {
        this.instrumentation = instrumentation;
        this.options = options;
    }

    /**
     * The started agent, null before the start.
     */
    public static Agent getInstance() {
        return instance;
    }

    private final com.torrenex.agent.recording.TransactionRecorder recorder = new com.torrenex.agent.recording.TransactionRecorder();
    private final com.torrenex.agent.recording.LogRecorder logRecorder = new com.torrenex.agent.recording.LogRecorder();

    /**
     * The recorder of the transactions, their payloads and policy events.
     */
    public com.torrenex.agent.recording.TransactionRecorder getRecorder() {
        return recorder;
    }

    /**
     * The counters of the warnings and errors the program logs.
     */
    public com.torrenex.agent.recording.LogRecorder getLogRecorder() {
        return logRecorder;
    }

    /**
     * Adds the sampling states of the threads that run transactions, for the sampler's scan.
     */
    public void collectProbeContexts(java.util.List<com.torrenex.agent.probe.ProbeContext> list) {
        com.torrenex.agent.probe.ProbeContext.collect(list);
    }

    /**
     * The start, named in the jar manifest as Premain-Class.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        start(args, instrumentation);
    }

    static synchronized Agent start(String args, Instrumentation instrumentation) {
        if (instance == null) {
            Agent agent = new Agent(instrumentation, parseOptions(args));
            // set first: the threads that init starts (the sampler) ask for the instance
            instance = agent;
            agent.init();
        }
        return instance;
    }

    static Map<String, String> parseOptions(String args) {
        Map<String, String> options = new LinkedHashMap<>();
        if (args != null) {
            for (String option : args.split(",")) {
                int eq = option.indexOf('=');
                if (eq > 0)
                    options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
                else if (!option.trim().isEmpty())
                    options.put(option.trim(), "true");
            }
        }
        return options;
    }

    private void init() {
        if (options.containsKey("verbose"))
            AgentLog.setVerbosity(Integer.parseInt(options.get("verbose")));
        if (options.containsKey("logdir"))
            AgentLog.setDirectory(new File(options.get("logdir")));
        // packages of JPMS modules are opened to the agent when probes need them
        ProbeRegistry.setListener(new ModuleExporter(instrumentation));
        // the native library (the JNI stand-in) behind ProfilerAgent, ProbeControl and the others
        NativeBootstrap.start();
        // built-in probes of the enabled technologies, their callee classes and the transformer
        // that injects their hooks
        List<InterceptedClass> interceptions = TorrenexProbeCallee.registerProbes(getTechnologyFilter());
        // the probes as the controller (ProfilerController, the server's commands) finds them by name
        for (com.torrenex.agent.base.probe.ProbeContext probe : TorrenexProbeCallee.getProbeContexts())
            com.torrenex.agent.base.control.ProbeControl.getState().register(probe);
        CalleeClasses.define(interceptions);
        DefinitionManager.getInstance().setInterceptedClasses(interceptions);
        // the triggers of the trigger configuration; the methods of its method-call triggers get
        // calls of TriggerManager.instrumenter from the transformer
        if (options.containsKey("triggers"))
            loadTriggers(new File(options.get("triggers")));
        boolean wrapNative = instrumentation.isNativeMethodPrefixSupported();
        ClassTransformer transformer = new ClassTransformer(DefinitionManager.getInstance(), wrapNative);
        instrumentation.addTransformer(transformer, wrapNative);
        if (wrapNative)
            instrumentation.setNativeMethodPrefix(transformer, ClassTransformer.NATIVE_METHOD_PREFIX);
        // intercepted classes that were loaded before (ManagementFactory, by the agent's sampler) get their hooks too
        Set<String> targets = new HashSet<>();
        for (InterceptedClass c : interceptions)
            targets.add(c.getClassName().replace('/', '.'));
        for (Class<?> c : wrapNative ? instrumentation.getAllLoadedClasses() : new Class<?>[0]) {
            if (targets.contains(c.getName()) && instrumentation.isModifiableClass(c)) {
                try {
                    instrumentation.retransformClasses(c);
                } catch (Throwable t) {
                    AgentLog.error(t);
                }
            }
        }
        // RMI calls carry the caller's ticket when the RMI streams are in java.rmi (README)
        if (com.torrenex.agent.instrument.RmiTransformer.available())
            instrumentation.addTransformer(new com.torrenex.agent.instrument.RmiTransformer());
        TorrenexProbeCallee.setProbeRecording(true);
        // recording is on from the start; executor tasks carry the submitter's span (every kind)
        com.torrenex.agent.base.ProfilerAgent.setProfiling(true);
        com.torrenex.agent.base.concurrent.ExecutorInterceptor.enableKinds(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        com.torrenex.agent.recording.DataRecording.start(this);
        // the connection to the server's vmPort; the server's commands get their default answers
        AgentConnection.start(options, new SnapshotResponder());
        AgentLog.log(MetricCategory.COMMON, 1, false, "agent started, technologies %s\n",
                getTechnologyFilter().getEnabled());
    }

    private static void loadTriggers(File file) {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            com.torrenex.agent.base.trigger.TriggerManager.loadTriggers(
                    com.torrenex.agent.base.trigger.config.TriggerConfig.parse(in), false);
        } catch (Exception e) {
            AgentLog.error(e);
        }
    }

    /**
     * The technologies whose built-in probes are registered: those of the option
     * {@code technologies}, else all.
     */
    public Technology.TechnologyFilter getTechnologyFilter() {
        Set<String> labels = new HashSet<>();
        String value = options.get("technologies");
        if (value == null) {
            for (Technology t : Technology.values())
                labels.add(t.getLabel());
        } else {
            Collections.addAll(labels, value.split("\\+"));
        }
        return new Technology.TechnologyFilter(labels);
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * A new id for a request that injected code tags, unique across VMs.
     */
    public String getRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Injected code reports how long loading a class took.
     */
    public void loadTime(String className, long loadTime) {
        AgentLog.log(MetricCategory.INSTRUMENTATION, 2, false,
                "loaded %s in %d ms\n", className, loadTime);
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Stops the agent, as when another agent takes over the VM: the definitions are forgotten.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            DefinitionManager.getInstance().reset();
            AgentLog.info("agent stopped");
        }
    }
}
