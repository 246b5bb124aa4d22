package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.NativeBootstrap;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.runtime.MethodIds;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class ScriptedProbeTest {

    public void order(String item) {
    }

    @Test
    void scriptNamesTheInterceptedCall() throws Exception {
        NativeBootstrap.start();
        TriggerConfig probe = new TriggerConfig("probe");
        probe.setAttribute("name", "test.ScriptedOrders");
        TriggerConfig method = new TriggerConfig("method");
        method.setAttribute("class", ScriptedProbeTest.class.getName());
        method.setAttribute("method", "order");
        method.setAttribute("signature", "(Ljava/lang/String;)V");
        TriggerConfig script = new TriggerConfig("script");
        script.setText("\"order \" + values[0]");
        method.addChild(script);
        probe.addChild(method);
        Vector<TriggerConfig> scripts = new Vector<>();
        scripts.add(probe);
        ScriptedProbe.install(scripts);

        int id = MethodIds.resolve(new CallInfo(ScriptedProbeTest.class.getName(), "order", "(Ljava/lang/String;)V"));
        ScriptedProbe.CHAIN.onEnter(ScriptedProbeTest.class, this, new Object[] {"42"}, id);
        ScriptedProbe.CHAIN.onExit(null, ScriptedProbeTest.class, id);

        ProbeContext context = ProbeControl.getState().findProbe("test.ScriptedOrders");
        assertNotNull(context);
        List<CallRecord> calls = context.getConfig().getCalls();
        assertEquals(1, calls.size());
        assertEquals("order 42", calls.get(0).getEntry().getName());
    }
}
