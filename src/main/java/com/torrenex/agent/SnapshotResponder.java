package com.torrenex.agent;

import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.trigger.action.HeapDumpAction2;
import com.torrenex.agent.io.Payload;
import com.torrenex.agent.message.Response2;
import com.torrenex.agent.message.SnapshotResult;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.File;
import java.io.IOException;

/**
 * Answers the server's snapshot transfer command with a heap dump of this VM, written into the
 * agent's temp directory and sent back as the command's snapshot. The command carries no
 * parameters, so it can ask for nothing else. Other commands get their default answers.
 */
public class SnapshotResponder implements AgentConnection.Responder {

    @Override
    public Response2 respond(Command command, Payload parameter, ConfigContext context) throws IOException {
        if (command != Command.SNAPSHOT_TRANSFER) {
            return null;
        }
        File file = File.createTempFile("torrenex", HeapDumpAction2.extension(false), AgentFiles.getTempDir());
        String written = HeapDumpAction2.saveHeapDump(AgentLog::log, file.getPath(), false, false, false);
        return written != null ? new SnapshotResult(new File(written), null) : new SnapshotResult(null, "the heap dump failed");
    }
}
