package com.torrenex.agent.recording;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentThreads;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.message.TelemetryResult;
import com.torrenex.agent.message.TransactionResult;
import com.torrenex.agent.payload.RmiTransactionRegistry;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.recorders.WebTransactionRecorder;
import com.torrenex.agent.sampling.SamplerThread;
import com.torrenex.agent.telemetry.CustomTelemetries;
import com.torrenex.agent.transaction.TransactionContext;
import com.torrenex.agent.AgentLog;

import java.beans.XMLDecoder;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Starts what the agent records besides the probes' call data, after the probes are registered:
 * the web and RMI transaction definitions of the option transactions=FILE, else the default web
 * transaction definition (each URL named by its first three segments), payload
 * recording of the built-in probes, the sampler (registered threads every 5 ms, batches about
 * every 5 s) and the periodic scan for the program's @Metric methods. Every period the finished
 * transactions and end-user counters go to the server as TRANSACTION_DATA, the custom telemetry
 * values and the probes' telemetry as TELEMETRY_DATA, and the counts are
 * written to the agent log (verbosity 1).
 */
public class DataRecording {
    /** Period of the telemetry scan and of the log summary. */
    public static final long PERIOD_MILLIS = 5000;

    private static Thread collector;
    private static long lastSent = System.currentTimeMillis();

    public static synchronized void start(final Agent agent) {
        if (collector != null) {
            return;
        }
        List<WebTransactionDef> webDefs = new ArrayList<WebTransactionDef>();
        List<RmiTransactionDef> rmiDefs = new ArrayList<RmiTransactionDef>();
        if (agent.getOptions().containsKey("transactions")) {
            // the option transactions=FILE: a list of transaction definitions as java.beans.XMLEncoder writes it
            try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(agent.getOptions().get("transactions")))) {
                for (Object def : (List<?>) decoder.readObject()) {
                    if (def instanceof WebTransactionDef) {
                        webDefs.add((WebTransactionDef) def);
                    } else if (def instanceof RmiTransactionDef) {
                        rmiDefs.add((RmiTransactionDef) def);
                    }
                }
            } catch (Exception e) {
                AgentLog.error(e);
            }
        } else {
            WebTransactionDef web = new WebTransactionDef();
            web.setUrl("/*");
            web.initDefault();
            webDefs.add(web);
        }
        WebTransactionRecorder.getInstance().setTransactions(webDefs);
        RmiTransactionRegistry.getInstance().setTransactionDefs(rmiDefs);
        ProbeContext[] contexts = TorrenexProbeCallee.getProbeContexts();
        if (contexts != null) {
            for (ProbeContext c : contexts) {
                if (c.getRecorder() instanceof TelemetryProbe) {
                    ((TelemetryProbe) c.getRecorder()).setPayloadEnabled(true);
                }
            }
        }
        TransactionContext.setListener(agent.getRecorder());
        if (agent.getInstrumentation() != null) {
            // the sampler reads the stacks of threads through java.lang's Thread.dumpThreads
            agent.getInstrumentation().redefineModule(Thread.class.getModule(), Collections.<Module>emptySet(),
                    Collections.<String, java.util.Set<Module>>emptyMap(),
                    Collections.singletonMap("java.lang", Collections.singleton(DataRecording.class.getModule())),
                    Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
        }
        SamplerThread sampler = SamplerThread.getInstance();
        sampler.configure(new SamplingOptions().initDefault(), true);
        if (!sampler.isAlive()) {
            sampler.start();
        }
        collector = new Thread(AgentThreads.threadGroup, new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(PERIOD_MILLIS);
                        try {
                            if (agent.getInstrumentation() != null) {
                                CustomTelemetries.getInstance().scan(agent.getInstrumentation().getAllLoadedClasses());
                            }
                            logSummary(agent);
                        } catch (Exception e) {
                            // logged; the next period goes on
                            AgentLog.error(e);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "_torrenex_data");
        collector.setDaemon(true);
        collector.start();
    }

    static void logSummary(Agent agent) {
        List<TransactionContext.Transaction> finished = agent.getRecorder().takeFinished();
        long[] log = agent.getLogRecorder().takeCounts();
        long now = System.currentTimeMillis();
        TransactionResult result = TransactionResult.of(finished, agent.getRecorder().takeEndUserResults(), now - lastSent);
        lastSent = now;
        if (!result.isEmpty()) {
            ProtocolConstants.getInstance().send(Command.TRANSACTION_DATA, null, result, null, 0L);
        }
        if (CustomTelemetries.getInstance().size() > 0 || TorrenexProbeCallee.getProbeContexts() != null) {
            ProtocolConstants.getInstance().send(Command.TELEMETRY_DATA, null, new TelemetryResult(), null, 0L);
        }
        for (TransactionContext.Transaction t : finished) {
            AgentLog.log(MetricCategory.COMMON, 1, false, "transaction %s %d ms %s statements %d/%d payloads %s\n", t.name,
                    t.duration / 1000000, t.event == null ? "" : t.event, t.data[0], t.data[1], t.payloads.getChildren());
        }
        Map<PolicyEventType, Long> events = agent.getRecorder().getEventCounts();
        AgentLog.log(MetricCategory.COMMON, 1, false, "transactions %s, warnings %d, errors %d, custom telemetries %d\n", events, log[0],
                log[1], CustomTelemetries.getInstance().size());
    }
}
