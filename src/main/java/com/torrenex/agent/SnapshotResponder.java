package com.torrenex.agent;

import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.integration.JvmtiSampler;
import com.torrenex.agent.integration.VmDiagnostics;
import com.torrenex.agent.io.Payload;
import com.torrenex.agent.io.ProfileSampler;
import com.torrenex.agent.io.SnapshotParameter;
import com.torrenex.agent.message.Response;
import com.torrenex.agent.message.SnapshotResult;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Answers the server's snapshot transfer command with the snapshot its parameter names: a heap
 * dump or a thread dump of this VM written into the agent's temp directory, or a JPS recording of
 * the given seconds. The file is sent back as the command's snapshot. Other commands get their
 * default answers.
 */
public class SnapshotResponder implements AgentConnection.Responder {

    @Override
    public Response respond(Command command, Payload parameter, ConfigContext context) throws IOException {
        if (command != Command.SNAPSHOT_TRANSFER) {
            return null;
        }
        SnapshotParameter snapshot = (SnapshotParameter)parameter;
        if (snapshot.getKind() == SnapshotParameter.THREAD_DUMP) {
            File file = File.createTempFile("torrenex", ".txt", AgentFiles.getTempDir());
            try (OutputStream out = new FileOutputStream(file)) {
                VmDiagnostics.threadDump().writeTo(out);
            }
            return new SnapshotResult(file, null);
        }
        if (snapshot.getKind() == SnapshotParameter.JPS_RECORDING) {
            ProfileSampler sampler = new ProfileSampler(snapshot.getSeconds(), true);
            sampler.setCpuEnabled(true);
            sampler.setThreadsEnabled(true);
            try {
                return new SnapshotResult(JvmtiSampler.sample(sampler).get(), null);
            } catch (Exception e) {
                return new SnapshotResult(null, "the JPS recording failed: " + e);
            }
        }
        File file = File.createTempFile("torrenex", HeapDumpAction.extension(false), AgentFiles.getTempDir());
        String written = HeapDumpAction.saveHeapDump(AgentLog::log, file.getPath(), false, false, false);
        return written != null ? new SnapshotResult(new File(written), null) : new SnapshotResult(null, "the heap dump failed");
    }
}
