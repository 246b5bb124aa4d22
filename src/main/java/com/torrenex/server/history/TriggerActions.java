/*
 * Runs the actions of fired triggers. Log text goes to the data logger at a level set by the
 * category. Alerts go to the alert store. Inbox items are rows written to and read from the DATA
 * storage area through the inherited database runner. Mail is sent through the SMTP settings read
 * from the sampling configuration on each send. Snapshot actions find the agent connection of the
 * VM, name a file in the snapshot directory and send the request asynchronously; the callback
 * moves the result into that file and, if asked, adds an inbox item for it.
 */
package com.torrenex.server.history;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.io.SnapshotParameter;
import com.torrenex.agent.message.SnapshotResult;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.alert.trigger.AlertStore;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.connection.AgentServer;
import com.torrenex.connection.ProfilerConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.vm.VmRegistry;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Carries out what fired triggers ask the server for: log entries, dashboard alerts, inbox items
 * (rows of the table inbox) and e-mails. Heap dumps, thread dumps and JPS recordings are asked of
 * the VM's agent with the snapshot transfer command and stored gzipped in the snapshot directory
 * when the answer arrives.
 */
@Singleton
public class TriggerActions extends DatabaseRunner {

	/**
	 * An item of the inbox the clients show.
	 */
	public static class InboxItem {
		/**
		 * The four fields hold the values of one inbox row as getInbox reads them back.
		 */
		public final VmIdentifier vm;
		public final String title;
		public final String text;
		public final long time;

		InboxItem(VmIdentifier vm, String title, String text, long time) {
			this.vm = vm;
			this.title = title;
			this.text = text;
			this.time = time;
		}
	}

	@Inject
	private AlertStore alertStore;

	@Inject
	private SamplingSettings settings;

	@Inject
	private AgentServer agentServer;

	@Inject
	@Named("snapshotDirectory")
	private File snapshotDirectory;

	public void logEvent(VM vm, VM triggeringVm, LogCategory category, String text) {
		// Example: for vm "A", triggeringVm "B" and text "high CPU" the message is "A: high CPU
		// (B)". The suffix is added only when the triggering VM is set and differs from vm.
		String message = (vm != null ? vm.getVerbose() + ": " : "") + text
				+ (triggeringVm != null && !triggeringVm.equals(vm) ? " (" + triggeringVm.getVerbose() + ")" : "");
		// Categories other than ERROR and WARNING are logged at info level.
		if (category == LogCategory.ERROR) {
			VmRegistry.DATA_LOGGER.error(message);
		} else if (category == LogCategory.WARNING) {
			VmRegistry.DATA_LOGGER.warn(message);
		} else {
			VmRegistry.DATA_LOGGER.info(message);
		}
	}

	public void addAlert(Alert alert) {
		alertStore.insert(alert);
	}

	public void createInboxItem(final VmIdentifier vm, final String title, final String text, Object artifact, VM target) {
		// The timestamp is taken when the item is requested, not when the insert runs.
		final long time = System.currentTimeMillis();
		submit(StorageArea.DATA, new DatabaseAction("error inserting inbox item") {
			@Override
			public void run(Connection c) throws Exception {
				PreparedStatement stmt = c.prepareStatement("insert into inbox (inboxTime, vmPath, vmType, title, text) values (?,?,?,?,?)");
				try {
					stmt.setLong(1, time);
					stmt.setString(2, vm.getHierarchyPath());
					// The type is stored by its enum name so that getInbox can turn it back with
					// VmType.valueOf.
					stmt.setString(3, vm.getType().name());
					stmt.setString(4, title);
					stmt.setString(5, text);
					stmt.execute();
				} finally {
					stmt.close();
				}
			}
		});
	}

	public List<InboxItem> getInbox() {
		final List<InboxItem> inbox = new ArrayList<InboxItem>();
		execute(StorageArea.DATA, new DatabaseAction("error reading inbox") {
			@Override
			public void run(Connection c) throws Exception {
				// Rows come back oldest first, and the result set and statement are closed in
				// finally blocks even when reading fails.
				PreparedStatement stmt = c.prepareStatement("select vmPath, vmType, title, text, inboxTime from inbox order by inboxTime");
				try {
					ResultSet resultSet = stmt.executeQuery();
					try {
						while (resultSet.next()) {
							// A vmType value that names no VmType constant makes valueOf throw,
							// and no further rows are read.
							inbox.add(new InboxItem(new VmIdentifier(resultSet.getString(1), VmType.valueOf(resultSet.getString(2))),
									resultSet.getString(3), resultSet.getString(4), resultSet.getLong(5)));
						}
					} finally {
						resultSet.close();
					}
				} finally {
					stmt.close();
				}
			}
		});
		return inbox;
	}

	/**
	 * Sends through the SMTP server of the global configuration; without a host nothing is sent.
	 */
	public void sendEmail(String to, String subject, String text) {
		SmtpConfig smtp = settings.getConfig(false).getSmtpConfig();
		// Example: a configuration with host "" logs the warning and returns, so nothing is sent.
		if (smtp == null || smtp.getHost() == null || smtp.getHost().isEmpty()) {
			VmRegistry.DATA_LOGGER.warn("no SMTP server configured, e-mail to " + to + " not sent: " + subject);
			return;
		}
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", smtp.getHost());
		// The properties of a JavaMail session hold strings, so the port is converted.
		properties.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			if (smtp.getSender() != null && !smtp.getSender().isEmpty()) {
				message.setFrom(new InternetAddress(smtp.getSender()));
			}
			// InternetAddress.parse accepts a comma-separated list, so one call can mail several
			// recipients. A malformed address throws an AddressException, which the catch below
			// logs as a MessagingException.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setText(text);
			message.setSentDate(new Date());
			Transport.send(message);
		} catch (MessagingException e) {
			VmRegistry.DATA_LOGGER.error("could not send e-mail to " + to, e);
		}
	}

	public Object createHeapDump(VM vm, Object options, boolean createInboxItem, String name) {
		return requestSnapshot(vm, new SnapshotParameter(SnapshotParameter.HEAP_DUMP, 0), createInboxItem, name, ".hpz");
	}

	public Object createThreadDump(VM vm, Object options, boolean createInboxItem, String name) {
		return requestSnapshot(vm, new SnapshotParameter(SnapshotParameter.THREAD_DUMP, 0), createInboxItem, name, ".txt.gz");
	}

	public Object recordJps(VM vm, Object options, Object action) {
		RecordJpsAction jps = (RecordJpsAction)action;
		// The time is converted to seconds. Example: time 2 with HOURS gives 7200, with MINUTES
		// 120, and with any other unit 2.
		int seconds = jps.getTime() * (jps.getTimeUnit() == com.torrenex.data.config.triggers.TimeUnit.HOURS ? 3600
				: jps.getTimeUnit() == com.torrenex.data.config.triggers.TimeUnit.MINUTES ? 60 : 1);
		return requestSnapshot(vm, new SnapshotParameter(SnapshotParameter.JPS_RECORDING, seconds), jps.isCreateInboxItem(), jps.getArtifactName(), ".jps.gz");
	}

	/**
	 * Sends the request and returns the file that the agent's snapshot is stored in, gzipped in the
	 * snapshot directory as "name_time" with the extension, when the answer arrives (on the thread
	 * that reads the agent's messages, so nothing waits for it); null if the VM is not connected.
	 */
	private Object requestSnapshot(final VM vm, SnapshotParameter parameter, final boolean createInboxItem, final String name, String extension) {
		ProfilerConfig connection = null;
		// The loop does not stop at a match, so if several connections carry the VM's name, the
		// last one in the pool wins.
		for (ProfilerConfig candidate : agentServer.getPool().getConnections()) {
			// Only the VM name is compared, always as a NAMED identifier.
			if (new VmIdentifier(candidate.getInfo().getVmName(), VmType.NAMED).equals(vm.getQualifiedIdentifier())) {
				connection = candidate;
			}
		}
		if (connection == null) {
			VmRegistry.DATA_LOGGER.warn(name + " of " + vm.getVerbose() + " not made: the VM is not connected");
			return null;
		}
		// The name is fixed before the request is sent. Example: name "heap" with extension ".hpz"
		// gives "heap_" followed by the current milliseconds and ".hpz".
		final File file = new File(snapshotDirectory, name + "_" + System.currentTimeMillis() + extension);
		connection.sendAsync(Command.SNAPSHOT_TRANSFER, parameter, new ProfilerConfig.Callback<SnapshotResult>() {
			@Override
			public void onResult(SnapshotResult result) {
				// A result with an error message leaves no file behind and creates no inbox item.
				if (result.getErrorMessage() != null) {
					VmRegistry.DATA_LOGGER.warn(name + " of " + vm.getVerbose() + " not made: " + result.getErrorMessage());
					return;
				}
				try {
					result.moveTo(file);
					VmRegistry.DATA_LOGGER.info(vm.getVerbose() + ": " + file + " saved");
					if (createInboxItem) {
						// The inbox item takes the artifact name as its title and the file name as
						// its text.
						createInboxItem(vm.getQualifiedIdentifier(), name, file.getName(), file, vm);
					}
				} catch (IOException e) {
					VmRegistry.DATA_LOGGER.error(name + " of " + vm.getVerbose() + " not stored", e);
				}
			}

			@Override
			public void onError(Throwable throwable) {
				VmRegistry.DATA_LOGGER.warn(name + " of " + vm.getVerbose() + " not made: " + throwable);
			}
		});
		// The file is returned before the agent answers, so it may not exist yet and never will if
		// the snapshot fails.
		return file;
	}

	/**
	 * The artifacts are the files in the snapshot directory; the ones requested are logged.
	 */
	public void registerArtifacts(VM vm, List<?> artifacts) {
		// Null entries are skipped; every other artifact is logged by its string form.
		for (Object artifact : artifacts) {
			if (artifact != null) {
				VmRegistry.DATA_LOGGER.info(vm.getVerbose() + ": " + artifact + " requested");
			}
		}
	}
}
