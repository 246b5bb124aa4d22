/*
 * Installs a scripted probe on one method of this class and drives the probe chain's enter and
 * exit by hand. It then returns the name that the probe's script gave to the single recorded call.
 */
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

    /**
     * These methods are not called. They give the method entries a real method of this class, with
     * descriptor (Ljava/lang/String;)V, to name.
     */
    public void order(String item) {
    }

    public void refund(String item) {
    }

    @Test
    void scriptNamesTheInterceptedCall() throws Exception {
        assertEquals("order 42", nameOfCall("test.ScriptedOrders", "order", "\"order \" + values[0]"));
    }

    @Test
    void scriptWithTheWordReturnInAStringIsAnExpression() throws Exception {
        // The word return inside the string literal must not stop the script from being evaluated
        // as an expression, which yields "return 42".
        assertEquals("return 42", nameOfCall("test.ScriptedRefunds", "refund", "\"return \" + values[0]"));
    }

    private String nameOfCall(String probeName, String methodName, String scriptText) throws Exception {
        NativeBootstrap.start();
        // The config tree is probe, then method, then script, and install takes a list of such
        // probe nodes. The script text is the expression that names the call.
        TriggerConfig probe = new TriggerConfig("probe");
        probe.setAttribute("name", probeName);
        TriggerConfig method = new TriggerConfig("method");
        method.setAttribute("class", ScriptedProbeTest.class.getName());
        method.setAttribute("method", methodName);
        method.setAttribute("signature", "(Ljava/lang/String;)V");
        TriggerConfig script = new TriggerConfig("script");
        script.setText(scriptText);
        method.addChild(script);
        probe.addChild(method);
        Vector<TriggerConfig> scripts = new Vector<>();
        scripts.add(probe);
        ScriptedProbe.install(scripts);

        // The id is resolved from class, name and descriptor to match the installed method. The
        // argument array holds "42", so values[0] in the script gives "42".
        int id = MethodIds.resolve(new CallInfo(ScriptedProbeTest.class.getName(), methodName, "(Ljava/lang/String;)V"));
        ScriptedProbe.CHAIN.onEnter(ScriptedProbeTest.class, this, new Object[] {"42"}, id);
        ScriptedProbe.CHAIN.onExit(null, ScriptedProbeTest.class, id);

        ProbeContext context = ProbeControl.getState().findProbe(probeName);
        assertNotNull(context);
        List<CallRecord> calls = context.getConfig().getCalls();
        assertEquals(1, calls.size());
        return calls.get(0).getEntry().getName();
    }
}
