/*
 * Sets the agent up during class initialization and then serves as the static hub that the agent's
 * other parts call into. Setup runs native bootstrap, RMI package registration, probe lookup
 * setup, session id generation, synchronizer registration, property publishing and VM warnings in
 * one guarded sequence. Recording is governed by two switches: the profiling flag kept in
 * AgentBridge and the attach flag kept here. Turning either one off disables HookCore and
 * AgentBridge only when the other is also off. Probe settings arrive by id and are resolved
 * against the probes of ProbeControl's current state. Each matching probe records the data, and
 * ids with no match, as well as the builtin.AllCustom group, also go to Tracker.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.event.ArgumentCopier;
import com.torrenex.agent.base.event.EventRecord;
import com.torrenex.agent.base.server.ServerRegistry;
import com.torrenex.agent.base.concurrent.ExecutorInterceptor;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.ProbeLookup;
import com.torrenex.agent.base.probe.classes.ClassRegistry;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.snapshot.ProbeData;
import com.torrenex.agent.base.probe.tracking.Tracker;
import com.torrenex.agent.base.sampler.EventWriter;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.PropertyPublisher;
import com.torrenex.agent.base.util.ServerHooks;
import com.torrenex.agent.base.util.output.MessageWriter;
import com.torrenex.agent.base.util.output.ConsoleWriter;
import com.torrenex.agent.base.control.ProbeState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the profiling agent: loads the native part, publishes the agent properties and
 * dispatches probe settings.
 */
public class ProfilerAgent {
    public static final int BUFFER_SIZE = 448 * 1024;

    private static final String SAMPLER_THREAD_NAME = "_jprofiler_sampler";
    private static final String COMM_THREAD_NAME = "_jprofiler_comm_java";
    public static final String CONNECTED_BUFFER_CLASS_PROPERTY = "jprofiler.connectedBufferClass";
    /**
     * Zero means no id has been generated yet. generateSessionId only assigns nonzero values, so
     * the id stays 0 only when initialization was skipped or failed before that step.
     */
    public static long sessionId;
    /**
     * Set by setAttachState. While it is true, turning the profiling flag off leaves HookCore and
     * AgentBridge enabled.
     */
    private static boolean attachEnabled = false;
    public static final String NO_LOAD_PROPERTY = "jprofiler.noload";
    /**
     * Resolved on the first publishConnection call and reused afterwards. getConnectedBuffer
     * returns null until that resolution has succeeded.
     */
    private static Object connectedBuffer;
    /**
     * Built lazily by getAnnotationKind and only read afterwards.
     */
    private static Map<String, Integer> annotationTypes;
    /**
     * Ids collected by queueOrFlushId. It is null before the first call and again after each
     * flush.
     */
    private static List<Integer> pendingIds;
    /**
     * Cached version string from the native side; setAgentVersion replaces it.
     */
    private static String agentVersion;

    static {
        // Only initialize when the class still carries its original name
        if (ProfilerAgent.class.getName().contains("jprofiler")) {
            // Setup runs only when this class's fully qualified name contains the checked
            // substring and the no-load system property is not true. Otherwise nothing is set up
            // here, and sessionId stays 0 until generateSessionId is called.
            if (!Boolean.getBoolean(NO_LOAD_PROPERTY)) {
                initAgent();
            }
        }
    }

    /**
     * Shared empty result, so findProbes can always return a non-null array without allocating one
     * for each miss.
     */
    private static final ProbeContext[] NO_PROBES = new ProbeContext[0];

    private static native void b(Object obj, int index);

    public static native void a(Class thread, String name, int index);

    public static native void a(Class aClass, String name, String signature, int index);

    static native void a(String outFile);

    public static native void a(Thread thread, String name);

    public static native boolean a();

    public static native void a(String[] sessionId);

    public static native void a(int flags);

    public static native long b();

    private static native void e(int agentFlags);

    private static native void v();

    private static native boolean w();

    private static native int x();

    public static native boolean c();

    public static native void a(Object host, String tagId);

    public static native long a(Object obj);

    public static native boolean d();

    public static native void a(boolean b);

    public static native CallContext[] e();

    private static native String y();

    public static native boolean b(boolean b);

    private static void printVmWarnings() {
        // Prints the two warning lines only when the platform reports at least one dangerous VM
        // parameter.
        List warnings = PlatformSelector.getPlatform().getVmWarnings();
        if (warnings.size() > 0) {
            System.err.println("JProfiler> WARNING: Dangerous VM parameters detected: " + warnings);
            System.err.println("JProfiler> The profiling interface of the JVM might crash for certain operations");
        }
    }

    /**
     * Returns a unique id for this profiling session.
     *
     * @return a unique id
     */
    public static long getSessionId() {
        // Returns 0 when generateSessionId has not run, for example when the no-load property
        // suppressed setup.
        return sessionId;
    }

    /**
     * Updates the agent flags.
     *
     * @param agentFlags new flags
     */
    public static void setAgentFlags(int agentFlags) {
        // The flags go straight to the native side; nothing is kept on the Java side.
        e(agentFlags);
    }

    /**
     * Initializes the native part of the agent.
     */
    public static void initNative() {
        v();
    }

    /**
     * Cleanup the profiler.
     */
    static void cleanup() {
        TriggerManager.fireStopTriggers();
        ProfilerController.ensureSnapshotFile();
    }

    /**
     * Creates an event record and hands it to the probe control and the event writer.
     *
     * @param eventId  id of the event
     * @param stacktrace the event data
     * @param msg  the message
     * @param aInt1    first int values
     * @param aInt2    second int values
     * @param aObjects list of objects
     */
    static void recordEvent(int eventId, byte[] stacktrace, String msg, int[] aInt1, int[] aInt2, Object[] aObjects) {
        // aObjects goes only to the copier. The record is built from the id, the stack trace
        // bytes, the message and the two int arrays.
        ArgumentCopier.copy(aObjects);

        TriggerConfig record = EventRecord.create(eventId, stacktrace, msg,  aInt1, aInt2);
        // ProbeControl applies its configuration to the record before EventWriter receives it.
        ProbeControl.applyConfig(record);
        EventWriter.submit(record);
    }

    /**
     * Flushes pending event records.
    */
    static void flushEvents() {
        EventRecord.flush();
    }

    /**
     * Queues an id, or for -1 passes all queued ids on and clears the queue.
     *
     * @param probeId id
     */
    static void queueOrFlushId(int probeId) {
        // The list is created on demand, so a flush with nothing queued still passes an empty
        // list. Example: calls with 3, then 5, then -1 hand [3, 5] to
        // ExecutorInterceptor.enableKinds and reset the queue to null, so the next id starts a new
        // list.
        if (pendingIds == null) {
            pendingIds = new ArrayList<Integer>();
        }
        if (probeId == -1) {
            ExecutorInterceptor.enableKinds(pendingIds);
            pendingIds = null;
        } else {
            pendingIds.add(probeId);
        }
    }

    static long getTimestamp() {
        return EventWriter.currentTime();
    }

    /**
     * Start the comm thread.
     */
    public static void startCommThread(final int withHandles) {
        // The thread is a daemon, so it never keeps the JVM alive. Its run method hands the
        // current probe state and the withHandles value to b, and the thread ends when that call
        // returns.
        Thread thread = new Thread(COMM_THREAD_NAME) {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                b(ProbeControl.getState(), withHandles);
            }
        };
        thread.start();
    }

    /**
     * Set the profiling flag.
     *
     * @param flag true, if the profiling flag should be set
     * @return whether recording is active afterwards
     */
    static boolean setProfilingEnabled(boolean flag, boolean callAgent) {
        // Records the flag in AgentBridge first in every case. Turning on always enables HookCore,
        // but enables AgentBridge only when callAgent is true. Turning off disables both only when
        // attach mode is off. Example: flag false while attached leaves recording as it was, so
        // the returned value can still be true.
        AgentBridge.setCallAgentFlag(flag);
        if (flag) {
            HookCore.setEnabled(true);
            if (callAgent) {
                AgentBridge.setEnabled(true);
            }
        } else {
            if (!attachEnabled) {
                AgentBridge.setEnabled(false);
                HookCore.setEnabled(false);
            }
        }
        return AgentBridge.isEnabled();
    }

    /**
     * Counterpart of setProfilingEnabled for attach mode. Measures are reset only on the
     * transition from detached to attached with enable set, so repeated enable calls keep
     * collected data. Turning attach off disables AgentBridge and HookCore only when the
     * call-agent flag is not set.
     */
    static boolean setAttachState(boolean flag, boolean enable) {
        boolean oldVal = attachEnabled;
        attachEnabled = flag;
        if (flag) {
            HookCore.setEnabled(true);
            if (enable) {
                if (!oldVal) {
                    ProbeControl.resetMeasures();
                }
                AgentBridge.setEnabled(true);
            }
        } else {
            if (!AgentBridge.getCallAgentFlag()) {
                AgentBridge.setEnabled(false);
                HookCore.setEnabled(false);
            }
        }
        return AgentBridge.isEnabled();
    }

    /**
     * Does JProfiler currently record data.
     * @return whether JP recording is active
     */
    public static void setProfiling(boolean flag) {
        // Always passes callAgent as true, so enabling also turns on AgentBridge. The resulting
        // state is discarded; isRecording reads it.
        setProfilingEnabled(flag, true);
    }

    public static boolean isRecording() {
        return AgentBridge.isEnabled();
    }

    public static boolean isAttached() {
        return attachEnabled;
    }

    /**
     * Allocate the snapshot file.
     *
     * @param fileName  path to the snapshot file
     * @param overwrite whether the given path is used, otherwise a temporary file is created
     * @param release   passed on to the snapshot writer
     * @param cleanup   passed on to the snapshot writer
     * @return the path to the written snapshot or null
     */
    public static String prepareFile(String fileName, boolean overwrite, boolean release, boolean cleanup) {
        // Without overwrite the name is dropped, and writeSnapshot creates a temporary file
        // instead.
        if (!overwrite) {
            fileName = null;
        } else {
            // check the file is writable
            try {
                // Writability probe: the path is opened read-write, grown to one byte, closed and
                // deleted, so any file already at that path is removed. Any Throwable along the
                // way falls back to a temporary file.
                RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
                raf.setLength(1);
                raf.close();
                new File(fileName).delete();
            } catch (Throwable e) {
                fileName = null;
            }
        }
        return writeSnapshot(ConsoleWriter.instance, fileName, release, cleanup);
    }

    public static String writeSnapshot(MessageWriter type, String fileName, boolean release, boolean cleanup) {
        try {
            File file;
            if (fileName == null) {
                // Temporary files get the prefix jdm and an extension that HeapDumpAction chooses
                // from cleanup, and they are created in the agent temp directory.
                file = File.createTempFile("jdm", HeapDumpAction.extension(cleanup), AgentFiles.tempDir());
            } else {
                file = new File(fileName);
            }
            return HeapDumpAction.saveHeapDump(type, file.getAbsolutePath(), release, false, cleanup);
        } catch (IOException e) {
            // An IOException, whether from creating the temporary file or from saving, is printed
            // and makes the method return null.
            e.printStackTrace();
            return null;
        }
    }

    static ProbeContext findProbe(String id) {
        ProbeState state = ProbeControl.getState();
        // Returns null when the current state has no probe with this id; findProbes relies on that
        // to detect misses.
        return state.findProbe(id);
    }


    /**
     * Query the version of the native agent part.
     * @return version string
     */
    public static String getAgentVersion() {
        // Queried from the native side on first use. A null answer is not cached, so the query
        // repeats until a value arrives or setAgentVersion supplies one.
        if (agentVersion == null) {
            agentVersion = y();
        }
        return agentVersion;
    }

    /**
     * Overrides the reported agent version.
     * @param agentVersion new value
     */
    public static void setAgentVersion(String agentVersion) {
        ProfilerAgent.agentVersion = agentVersion;
    }

    /**
     * Initialize the agent.
     */
    private static void initAgent() {
        // All steps share one try block, so a Throwable in any step skips every later step and is
        // only printed; class initialization still completes.
        try {
            // Set before NativeBootstrap.init, so the property is already present when native
            // bootstrap runs.
            System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
            NativeBootstrap.init();
            registerRmiModules();
            ProbeLookup.initialize();
            generateSessionId();
            ThreadOwnerTracker.registerSynchronizers();
            publishProperties(false);
            printVmWarnings();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void generateSessionId() {
        SecureRandom secureRandom = new SecureRandom();
        // Loops because 0 is reserved for no session id. An id that is already nonzero is kept, so
        // repeated calls change nothing.
        while (sessionId == 0) {
            sessionId = secureRandom.nextLong();
        }
    }

    /**
     * Has no body, but calling it still triggers this class's static initialization if that has
     * not happened yet.
     */
    public static void noOp() {
    }

    /**
     * Synchronized, so concurrent attach initializations run one after another. Interceptors and
     * dispatching are enabled first. Failures of the server hooks and of ServerRegistry.start are
     * swallowed, so the remaining steps still run.
     */
    public static synchronized void initializeAttach(boolean wasAttached) {
        InterceptorRegistry.setEnabled(true);
        HookDispatcher.setEnabled(true);

        try {
            ServerHooks.install(wasAttached);
        } catch (Throwable t) {
            // ignored
        }

        // ServerRegistry is started only when wasAttached is true.
        if (wasAttached) {
            try {
                ServerRegistry.start();
            } catch (Throwable t) {
                // ignored
            }
        }

        resetCounters();

        if (wasAttached) {
            // Attach mode
            startSampler();

            System.err.println("JProfiler> Attach mode initialized");
        }
    }

    public static void startSampler() {
        // Each call creates and starts a new EventWriter thread under the fixed sampler name.
        EventWriter sampler = new EventWriter(SAMPLER_THREAD_NAME);
        sampler.start();
    }

    public static void publishConnection(boolean connected) {
        // Debug output depends on the same system property that publishProperties reads. Without
        // it, every failure is silent, including a configured class that cannot be loaded or a
        // field that does not hold a ByteBuffer.
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            boolean published = false;
            // The buffer is resolved only on the first call. It comes either from the public
            // static connectedBuffer field of the class named by CONNECTED_BUFFER_CLASS_PROPERTY,
            // or from publishing the property, which already writes the current value.
            if (connectedBuffer == null) {
                String bufferClassProp = System.getProperty(CONNECTED_BUFFER_CLASS_PROPERTY);
                if (bufferClassProp != null) {
                    // The buffer is taken from a static field of the configured class
                    Class bufferClass = Class.forName(bufferClassProp);
                    connectedBuffer = bufferClass.getField("connectedBuffer").get(null);
                } else {
                    connectedBuffer = PropertyPublisher.publish("jprofiler.guiConnected", 3, 5,
                            String.valueOf(connected), 10);
                    published = true;
                }
            }
            // On later calls, and when the buffer came from the configured class, the value is
            // written in place from position 0 and ended with a zero byte. Example: true takes 4
            // bytes plus the terminator and false takes 5 plus the terminator. A shorter value
            // leaves older bytes after the terminator.
            if (!published) {
                ByteBuffer buffer = (ByteBuffer) connectedBuffer;
                buffer.position(0);
                buffer.put(String.valueOf(connected).getBytes());
                buffer.put((byte) 0);
            }


            if (debug) {
                System.err.println("Connection property published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    public static Object getConnectedBuffer() {
        return connectedBuffer;
    }

    public static void publishProperties(boolean isConnected) {
        // The loaded property has its own catch, so its failure does not stop the rest. Any later
        // failure skips the remaining publishes and is reported only in debug mode.
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            // Errors of this call are ignored
            try {
                PropertyPublisher.publish("jprofiler.loaded", 1, 5, "true");
            } catch (Throwable t) {
            }

            // When not connected, the protocol, port and offline state are published, and the port
            // and offline values come from native queries. When connected, only the connection
            // value is published, through publishConnection.
            if (!isConnected) {
                PropertyPublisher
                        .publish("jprofiler.protocol", 1, 5,
                                String.valueOf(59));
                PropertyPublisher
                        .publish("jprofiler.port", 1, 5,
                                String.valueOf(x()));
                PropertyPublisher.publish("jprofiler.offline", 1,
                        5, String.valueOf(w()));
            } else {
                publishConnection(true);
            }

            if (debug) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    private static void resetCounters() {
        for (int i = 0; i < 10; i++) {
            AgentBridge.recordEvent((short) 1, (short) 0, (short) 0);
            AgentBridge.stopEvent((short) 0 , (short) 0);
        }
    }

    /**
     * Check if the class carries an EJB or JPA entity annotation.
     * @param annotation the annotated class
     * @return the kind of the first known annotation, 0 otherwise
     */
    public static int getAnnotationKind(Class annotation) {
        // The lookup map is built on first use and is only read afterwards.
        if (annotationTypes == null) {
            Map<String, Integer> types = new HashMap<String, Integer>();
            types.put("javax.ejb.Stateful", 6);
            types.put("javax.ejb.Stateless", 7);
            types.put("javax.ejb.Singleton", 14);
            types.put("javax.ejb.MessageDriven", 8);
            types.put("javax.persistence.Entity", 9);
            annotationTypes = types;
        }
        try {
            // The parameter is the annotated class. The method returns the kind of the first
            // annotation, in getAnnotations order, whose type name is in the map. Example: a class
            // annotated with javax.ejb.Stateless yields 7, and a class with no listed annotation
            // yields 0. Any Throwable while reading annotations also yields 0.
            for (int i = 0; i < annotation.getAnnotations().length; i++) {
                Annotation ann = annotation.getAnnotations()[i];
                Integer integer = annotationTypes.get(ann.annotationType().getName());
                if (integer != null && integer > 0) {
                    return integer;
                }
            }
        } catch (Throwable t) {
        }

        return 0;
    }

    @NotNull
    private static ProbeContext[] findProbes(String id, boolean warning) {
        // builtin.AllCustom selects every probe of the current state whose recorder is custom or
        // instrumented. The list is allocated only on the first match, and no match at all returns
        // NO_PROBES.
        if ("builtin.AllCustom".equals(id)) {
            List<ProbeContext> probes = null;
            for (ProbeContext probe : ProbeControl.getState().probes) {
                ProbeRecorder recorder = probe.getConfig();
                if (recorder.isCustom() || recorder.isInstrumented()) {
                    if (probes == null) {
                        probes = new ArrayList<ProbeContext>();
                    }
                    probes.add(probe);
                }
            }
            return probes == null ? NO_PROBES : probes.toArray(new ProbeContext[0]);
        } else {
            ProbeContext probe = findProbe(id);
            // A miss on a builtin id always prints the enabled probe names. A miss on any other id
            // prints them only when warning is set and the showProbeNameMessage system property is
            // true. In both cases the result is empty, never null.
            if (probe == null) {
                if (id.startsWith("builtin.")) {
                    System.err.println("JProfiler> Probe " + id + " not found.");
                    System.err.println("JProfiler> Available probes are: ");
                    for (ProbeContext allProbe : ProbeControl.getState().probes) {
                        if (!allProbe.isDisabled()) {
                            System.err.println("JProfiler>   " + allProbe.getName());
                        }
                    }
                } else if (warning &&
                        Boolean.getBoolean("jprofiler.showProbeNameMessage")) {
                    System.err.println("JProfiler> Probe " + id + " not found. Setting stored for probes that are added in the future.");
                    System.err.println("JProfiler> Currently available probes are: ");
                    for (ProbeContext allProbe : ProbeControl.getState().probes) {
                        if (!allProbe.isDisabled()) {
                            System.err.println("JProfiler>   " + allProbe.getName());
                        }
                    }
                }

                return NO_PROBES;
            }
            return new ProbeContext[] {probe};
        }
    }

    public static void invokeProbes(String id, ProbeData data, boolean methodExit, boolean more) {
        // The id goes to Tracker when no probe matched or when it names the builtin.AllCustom
        // group; each matched probe then records the data itself.
        ProbeContext[] probes = findProbes(id, true);
        if (matchesAll(probes, id)) {
            Tracker.track(id, data, methodExit, more);
        }
        for (ProbeContext probe : probes) {
            probe.getConfig().record(data, methodExit, more);
        }
    }

    public static void invokeProbes(String id, boolean enter, boolean exit, boolean[] environment,
                                    boolean all) {
        ProbeContext[] probes = findProbes(id, true);
        if (matchesAll(probes, id)) {
            Tracker.track(id, enter, exit, true);
        }
        for (ProbeContext probe : probes) {
            // Only the first element of environment is used, and it counts as false when the array
            // is null or empty. Each probe gets the CallContext array returned by e(), which is
            // fetched again for every probe.
            invokeProbe(enter, exit, environment != null && environment.length > 0 ? environment[0] : false, all,
                    probe, e());
        }
    }

    static void resetProbes() {
        Tracker.reset();
    }


    /**
     * Variant with caller-supplied contexts. warning is false, so a miss on a non-builtin id
     * prints nothing, and Tracker receives false as its last argument.
     */
    static void invokeProbes(String id, boolean enter, boolean exit, boolean environment,
                             CallContext[] ctxs) {
        ProbeContext[] probes = findProbes(id, false);
        if (matchesAll(probes, id)) {
            Tracker.track(id, enter, exit, false);
        }
        for (ProbeContext probe : probes) {
            invokeProbe(enter, exit, environment, false, probe, ctxs);
        }
    }

    private static boolean matchesAll(ProbeContext[] probes, String id) {
        // True when nothing matched or the id is the builtin.AllCustom group; both cases route the
        // id to Tracker.
        return probes.length == 0 || "builtin.AllCustom".equals(id);
    }

    private static void invokeProbe(boolean enter, boolean exit, boolean environment, boolean all,
                                    ProbeContext probe, CallContext[] ctxs) {
        if (probe != null) {
            // The first entry into an inactive probe resets measures. Before that, the probe's
            // payload id is filed with ProbeControl when its metadata is pinned. Exits, and
            // entries into an active probe, go straight to recording.
            if (!probe.isActive() && enter) {
                if (probe.getMetaData() != null && probe.getMetaData().isPinned()) {
                    ProbeControl.fileId(String.valueOf(probe.getPayloadId()));
                }
                ProbeControl.resetMeasures();
            }
            probe.getConfig().record(enter, exit, environment, all, ctxs);
        }
    }

    static void registerClass(Class aClass, ClassLoader loader) {
        ClassRegistry.getInstance().register(aClass, loader);
    }

    public static void registerRmiModules() {
        // Both packages are registered against the same class. Failures, for example when that
        // class is absent on this JVM, are silent unless the debugModules system property is true.
        try {
            Class<?> cl = Class.forName("sun.rmi.transport.Connection");
            PlatformSelector.getPlatform().registerPackage(cl, "sun.rmi.transport");
            PlatformSelector.getPlatform().registerPackage(cl, "sun.rmi.transport.tcp");
        } catch (Throwable t) {
            if (Boolean.getBoolean("jprofiler.debugModules")) {
                t.printStackTrace();
            }
        }
    }

    public static boolean isSupportedJvm() {
        return c() && !isIbmJvm();
    }

    public static boolean isIbmJvm() {
        // Both vendor properties are lowercased and checked for either substring, so a match in
        // either one is enough. A missing property counts as empty.
        String vendor = System.getProperty("java.vm.vendor", "").toLowerCase();
        String javaVendor = System.getProperty("java.vendor", "").toLowerCase();
        return vendor.contains("ibm") || javaVendor.contains("ibm") || vendor.contains("openj9") || javaVendor.contains("openj9");
    }

    /**
     * Not instantiable; every member is static.
     */
    private ProfilerAgent() {
    }
}
