/*
 * Carries a record id and one file across the agent protocol. write sends the id as a long and
 * then the file through FileTransfer. read consumes them in the same order and receives the file
 * into the agent cache directory. A sending instance uses the file field, while a receiving one
 * fills cacheData instead.
 */
package com.torrenex.agent.io;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.FileTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class SnapshotRecord extends Payload {
    private long recordId;
    private File file;
    private FileTransfer.Answer cacheData;

    public SnapshotRecord() {
    }

    public SnapshotRecord(long recordId, File file) {
        this.recordId = recordId;
        this.file = file;
    }

    @Override
    public void write(ConfigContext config, DataOutputStream dos) throws IOException {
        dos.writeLong(recordId);
        FileTransfer.send(config, dos, null, file, false);
    }

    @Override
    public void read(ConfigContext config, DataInputStream dis) throws IOException {
        this.recordId = dis.readLong();
        File path = AgentLog.getCacheDir();
        // The cache directory is created if it is absent, before receive writes into it.
        path.mkdirs();
        cacheData = FileTransfer.receive(config, dis, path);
    }

    public long getRecordId() {
        return recordId;
    }

    public FileTransfer.Answer getCacheData() {
        return cacheData;
    }
}
