package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The agent's answer on launching another profiler's native agent in its VM: whether that agent's
 * library was found, and the installation and JVM directories that were searched.
 */
public class LaunchConfig extends Response {
	private boolean agentFound;
	private String installDir;
	private String jvmDir;

	public LaunchConfig() {
	}

	public LaunchConfig(boolean agentFound, String installDir, String jvmDir) {
		this.agentFound = agentFound;
		this.installDir = installDir;
		this.jvmDir = jvmDir;
	}

	public boolean isAgentFound() {
		return agentFound;
	}

	public String getInstallDir() {
		return installDir;
	}

	public String getJvmDir() {
		return jvmDir;
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		dos.writeBoolean(agentFound);
		dos.writeUTF(installDir);
		dos.writeUTF(jvmDir);
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		agentFound = dis.readBoolean();
		installDir = dis.readUTF();
		jvmDir = dis.readUTF();
	}
}
