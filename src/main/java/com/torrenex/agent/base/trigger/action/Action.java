/*
 * Base type of every trigger action: subclasses supply execute, and runsImmediately defaults to
 * false. readFrom and writeTo only forward to dumpHeader and dumpData, which do nothing here, so
 * any serialized data comes from overrides.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.io.DataWriter;

import java.io.IOException;

public abstract class Action {

	public abstract void execute();

	public boolean runsImmediately() {
		return false;
	}

	/**
	 * Reads the action's own data, as writeTo wrote it.
	 */
	public void readFrom(DataReader dataIn) throws IOException {
		dumpHeader(dataIn);
	}

	public void writeTo(DataWriter dataOut, int version) throws IOException {
		dumpData(dataOut, version);
	}

	public void dumpHeader(DataReader dataIn) throws IOException {
	}

	public void dumpData(DataWriter dataOut, int version) throws IOException {
	}

}
