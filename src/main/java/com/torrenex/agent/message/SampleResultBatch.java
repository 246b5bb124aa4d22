/*
 * A response that holds a list of SampleResultEntry objects plus a send-time stamp. write first
 * clears the sampler thread's pending samples. It then writes the entry count, each entry, and
 * System.nanoTime(). read reverses these steps.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.sampling.SamplerThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Result containing one batch of samples.
 * 
 * 
 */
public class SampleResultBatch extends Response {

	private long timestamp;
	private List<SampleResultEntry> entries = new ArrayList<SampleResultEntry>();

	/**
	 * @return time in nanoseconds (System.nanoTime()) written by the sending side.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public List<SampleResultEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<SampleResultEntry> entries) {
		this.entries = entries;
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		// Entries are appended, so reading into a batch that already holds entries keeps the old
		// ones.
		int size = dis.readInt();
		for (int i = 0; i < size; i++) {
			SampleResultEntry entry = new SampleResultEntry();
			entry.read(config, dis);
			entries.add(entry);
		}
		timestamp = dis.readLong();
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		SamplerThread.getInstance().clearPending();
		dos.writeInt(entries.size());
		for (SampleResultEntry entry : entries) {
			entry.write(config, dos);
		}
		// The timestamp comes after the entries, so read must parse every entry before it can
		// reach the timestamp.
		dos.writeLong(System.nanoTime());
	}

}
