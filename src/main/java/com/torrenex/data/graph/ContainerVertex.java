package com.torrenex.data.graph;

import com.torrenex.agent.config.recording.TorrenexProbe;

import java.io.Serializable;
import java.util.Objects;

/**
 * A vertex of the transaction graph. Its id says what it stands for: "w" for the world, "v" with
 * the VM id, "g" with the group's VM id, or "p" with the probe's graph char and, if the payload has
 * a description, the description's id. Vertices are equal by id.
 */
public class ContainerVertex implements Serializable {
	public String id;
	public String description;
	public String groupId;
	public boolean outgoingToVm;
	public boolean incomingFromVm;

	public ContainerVertex() {
	}

	public ContainerVertex(String id) {
		this.id = id;
	}

	public ContainerVertex initWorld() {
		id = "w";
		return this;
	}

	public ContainerVertex initVM(long vmId) {
		id = "v" + vmId;
		return this;
	}

	public ContainerVertex initGroup(long vmId) {
		id = "g" + vmId;
		return this;
	}

	public ContainerVertex initPayload(TorrenexProbe probe, String descriptionId) {
		id = "p" + probe.getGraphChar() + (descriptionId == null ? "" : descriptionId);
		return this;
	}

	public ContainerVertexType getVertexType() {
		switch (id.charAt(0)) {
			case 'v':
				return ContainerVertexType.VM;
			case 'g':
				return ContainerVertexType.GROUP;
			case 'p':
				return ContainerVertexType.PROBE;
			default:
				return ContainerVertexType.WORLD;
		}
	}

	/**
	 * The id of the VM (or group) of a VM or group vertex, 0 otherwise.
	 */
	public long getVMId() {
		ContainerVertexType type = getVertexType();
		return type.containsVms() ? Long.parseLong(id.substring(1)) : 0;
	}

	/**
	 * The probe of a probe vertex, null otherwise.
	 */
	public TorrenexProbe getProbeType() {
		return getVertexType() == ContainerVertexType.PROBE ? TorrenexProbe.getByGraphChar(id.charAt(1)) : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContainerVertex && Objects.equals(id, ((ContainerVertex) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id + (description == null ? "" : " " + description);
	}
}
