package com.torrenex.server.history;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.alert.trigger.AlertStore;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.data.config.SmtpConfig;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Carries out what fired triggers ask the server for: log entries, dashboard alerts, inbox items
 * and e-mails. Dumps and recordings of an agent's VM need commands the agent connection does not
 * have yet; they are logged as not done.
 */
@Singleton
public class TriggerActions {

	/**
	 * An item of the inbox the clients show.
	 */
	public static class InboxItem {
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

	private final List<InboxItem> inbox = Collections.synchronizedList(new ArrayList<InboxItem>());

	public void logEvent(VM vm, VM triggeringVm, LogCategory category, String text) {
		String message = (vm != null ? vm.getVerbose() + ": " : "") + text
				+ (triggeringVm != null && !triggeringVm.equals(vm) ? " (" + triggeringVm.getVerbose() + ")" : "");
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

	public void createInboxItem(VmIdentifier vm, String title, String text, Object artifact, VM target) {
		inbox.add(new InboxItem(vm, title, text, System.currentTimeMillis()));
	}

	public List<InboxItem> getInbox() {
		synchronized (inbox) {
			return new ArrayList<InboxItem>(inbox);
		}
	}

	/**
	 * Sends through the SMTP server of the global configuration; without a host nothing is sent.
	 */
	public void sendEmail(String to, String subject, String text) {
		SmtpConfig smtp = settings.getConfig(false).getSmtpConfig();
		if (smtp == null || smtp.getHost() == null || smtp.getHost().isEmpty()) {
			VmRegistry.DATA_LOGGER.warn("no SMTP server configured, e-mail to " + to + " not sent: " + subject);
			return;
		}
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", smtp.getHost());
		properties.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			if (smtp.getSender() != null && !smtp.getSender().isEmpty()) {
				message.setFrom(new InternetAddress(smtp.getSender()));
			}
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
		return notAvailable(vm, name);
	}

	public Object createThreadDump(VM vm, Object options, boolean createInboxItem, String name) {
		return notAvailable(vm, name);
	}

	public Object recordJps(VM vm, Object options, Object action) {
		return notAvailable(vm, "JPS recording");
	}

	public void registerArtifacts(VM vm, List<?> artifacts) {
	}

	private static Object notAvailable(VM vm, String name) {
		VmRegistry.DATA_LOGGER.warn(name + " of " + vm.getVerbose() + " not made: the agent connection has no command for it");
		return null;
	}
}
