package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The agent's answer to the first command on each of its connections: which role the connection
 * has, the agent's address (the id that its connections share) and what the server shows for the
 * agent's VM.
 */
public class ConnectionInfo extends Response {
	private ConfigContext.Role role = ConfigContext.Role.PRIMARY;
	private String address = "";
	private String vmName = "";
	private String hostName = "";
	private long pid;

	public ConnectionInfo() {
	}

	public ConnectionInfo(ConfigContext.Role role, String address, String vmName, String hostName, long pid) {
		this.role = role;
		this.address = address;
		this.vmName = vmName;
		this.hostName = hostName;
		this.pid = pid;
	}

	public ConfigContext.Role getRole() {
		return role;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * @return the hierarchy path the agent's VM is shown under ("group/name")
	 */
	public String getVmName() {
		return vmName;
	}

	public String getHostName() {
		return hostName;
	}

	public long getPid() {
		return pid;
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		role = ConfigContext.Role.valueOf(dis.readUTF());
		address = dis.readUTF();
		vmName = dis.readUTF();
		hostName = dis.readUTF();
		pid = dis.readLong();
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		dos.writeUTF(role.name());
		dos.writeUTF(address);
		dos.writeUTF(vmName);
		dos.writeUTF(hostName);
		dos.writeLong(pid);
	}

	@Override
	public String toString() {
		return "ConnectionInfo{role=" + role + ", address='" + address + "', vmName='" + vmName + "', hostName='" + hostName + "', pid=" + pid + '}';
	}
}
