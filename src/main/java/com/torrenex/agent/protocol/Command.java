package com.torrenex.agent.protocol;

import com.torrenex.agent.io.Payload;
import com.torrenex.agent.message.Response;

import java.lang.reflect.InvocationTargetException;

/**
 * The commands between server and agent, each with the message class that answers it and the
 * payload class it carries. The server sends a command on the agent's primary connection as its
 * id, name and payload. The agent answers at once with the command's message; for a command that
 * expects a response it answers at once with an empty acknowledgement, and the message follows
 * later on its secondary connection under the command's id. Commands the agent sends on its own
 * (sample data, transaction data, telemetry data) travel on the secondary connection with id -1.
 * <p>
 * The classes are named rather than referenced, so that each side loads only the messages it uses.
 */
public enum Command {
	CONNECTION_INFO("ConnectionInfo", null, false, ProtocolVersion.V1),
	HOST_INFO("HostInfoResult", "HostInfoParameter", false, ProtocolVersion.V1),
	PROBE_META_DATA("ProbeMetaDataResult", null, false, ProtocolVersion.V1),
	TEMP_FILE_TRANSFER("TempFileTransferResult", "TempFileTransferParameter", false, ProtocolVersion.V1),
	SNAPSHOT_TRANSFER("SnapshotResult", "SnapshotParameter", true, ProtocolVersion.V1),
	SAMPLE_DATA("SampleResultBatch", null, false, ProtocolVersion.V1),
	TRANSACTION_DATA("TransactionResult", null, false, ProtocolVersion.V1),
	TELEMETRY_DATA("TelemetryResult", null, false, ProtocolVersion.V1);

	private static final String MESSAGE_PACKAGE = "com.torrenex.agent.message.";
	private static final String PAYLOAD_PACKAGE = "com.torrenex.agent.io.";

	private final String responseClass;
	private final String payloadClass;
	private final boolean expectsResponse;
	private final ProtocolVersion protocol;

	Command(String responseClass, String payloadClass, boolean expectsResponse, ProtocolVersion protocol) {
		this.responseClass = MESSAGE_PACKAGE + responseClass;
		this.payloadClass = payloadClass == null ? null : PAYLOAD_PACKAGE + payloadClass;
		this.expectsResponse = expectsResponse;
		this.protocol = protocol;
	}

	/**
	 * @return whether the answer comes later on the secondary connection
	 */
	public boolean expectsResponse() {
		return expectsResponse;
	}

	/**
	 * @return the lowest protocol version that knows this command
	 */
	public ProtocolVersion getProtocol() {
		return protocol;
	}

	public Response createResponse() {
		return (Response)create(responseClass);
	}

	public Payload createPayload() {
		return payloadClass == null ? new Payload() : (Payload)create(payloadClass);
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
