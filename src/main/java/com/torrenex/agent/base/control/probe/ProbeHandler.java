/*
 * Adds no behaviour of its own: every constructor argument goes unchanged to ProbeRecorder, which
 * holds target, meta data, payload id and context.
 */
package com.torrenex.agent.base.control.probe;

import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.snapshot.ProbeReader;

/**
 * The recorder of a scripted probe.
 */
public class ProbeHandler extends ProbeRecorder {
    public ProbeHandler(Target target, ProbeReader metaData, int payloadId, ProbeContext context) {
        super(target, metaData, payloadId, context);
    }
}
