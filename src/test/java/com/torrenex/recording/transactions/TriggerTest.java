/*
 * Exercises triggers on a running server: policy triggers fed by stored transaction results, inbox
 * items and SMTP setup kept across a restart, and a threshold trigger that raises a dashboard
 * alert and sends mail to a local GreenMail SMTP server. Alerts and inbox items arrive
 * asynchronously, so the tests poll up to 100 times at 50 ms, about five seconds, before
 * asserting. The restart tests close the first server before opening a second one on the same
 * directory.
 */
package com.torrenex.recording.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.alert.trigger.AlertStore;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.DashboardAlertAction;
import com.torrenex.data.config.triggers.actions.EmailAction;
import com.torrenex.data.config.triggers.actions.InboxAction;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.server.api.ServerSession;
import com.torrenex.server.core.ServerFacade;
import com.torrenex.server.history.TriggerActions;
import java.rmi.registry.LocateRegistry;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.TestServer;
import com.torrenex.server.history.LiveHistory;
import com.torrenex.server.vm.VmRegistry;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriggerTest {

	@Test
	void policyTriggerCountsStoredTransactionsOfMatchingName(@TempDir File data) throws Exception {
		try (TestServer server = new TestServer(data)) {
			LiveHistory history = server.injector.getInstance(LiveHistory.class);
			// The trailing star lets the pattern match both GET /cart with 2 slow calls and GET
			// /cart/items with 1, together 3. That equals the count of 3 given to this trigger.
			PolicyTrigger trigger = new PolicyTrigger("GET /cart*", PolicyEventType.SLOW, Trigger.Interval.NONE, 3, Trigger.Interval.MINUTE, 1);
			trigger.setId(2);
			trigger.setTriggerActions(Collections.singletonList(new DashboardAlertAction(LogCategory.ERROR, "slow cart")));
			// slow transactions are no errors
			PolicyTrigger errors = new PolicyTrigger("GET /home", PolicyEventType.ERROR, Trigger.Interval.NONE, 1, Trigger.Interval.MINUTE, 1);
			errors.setId(3);
			errors.setTriggerActions(Collections.singletonList(new DashboardAlertAction(LogCategory.ERROR, "home errors")));
			// The triggers are installed straight into the live history rather than through stored
			// configuration.
			history.setTriggers(Arrays.asList(trigger, errors));
			VM vm = server.injector.getInstance(VmRegistry.class).register("shop/checkout");
			// Floors the current time to the start of its minute.
			long slot = System.currentTimeMillis() / 60000 * 60000;
			TransactionResults results = new TransactionResults();
			results.add(results.root, "GET /cart", TransactionType.WEB, "slow", 2, 900);
			results.add(results.root, "GET /cart/items", TransactionType.WEB, "slow", 1, 300);
			// Five calls of GET /home exceed the errors trigger's count of 1, so only their status
			// keeps that trigger from firing.
			results.add(results.root, "GET /home", TransactionType.WEB, "slow", 5, 900);
			results.history = history.getStore(vm);
			results.store(server.injector.getInstance(StatementFactory.class), vm, slot);

			AlertStore alerts = server.injector.getInstance(AlertStore.class);
			List<Alert> found = Collections.emptyList();
			for (int i = 0; i < 100 && found.isEmpty(); i++) {
				Thread.sleep(50);
				found = alerts.findAlerts(slot, System.currentTimeMillis(), null);
			}
			// Waiting longer and reading again means a second alert raised late would also be
			// counted, so the single result also shows that the errors trigger stayed silent.
			Thread.sleep(200);
			found = alerts.findAlerts(slot, System.currentTimeMillis(), null);
			assertEquals(1, found.size());
			assertEquals("slow cart", found.get(0).getDescription());
		}
	}

	@Test
	void inboxItemIsKeptOverRestart(@TempDir File data) throws Exception {
		try (TestServer server = new TestServer(data)) {
			LiveHistory history = server.injector.getInstance(LiveHistory.class);
			PolicyTrigger trigger = new PolicyTrigger("GET /cart", PolicyEventType.SLOW, Trigger.Interval.NONE, 1, Trigger.Interval.MINUTE, 1);
			trigger.setId(2);
			trigger.setTriggerActions(Collections.singletonList(new InboxAction("slow cart")));
			history.setTriggers(Collections.singletonList(trigger));
			VM vm = server.injector.getInstance(VmRegistry.class).register("shop/checkout");
			TransactionResults results = new TransactionResults();
			results.add(results.root, "GET /cart", TransactionType.WEB, "slow", 1, 900);
			results.history = history.getStore(vm);
			results.store(server.injector.getInstance(StatementFactory.class), vm, System.currentTimeMillis() / 60000 * 60000);
			// There is no assertion here. The loop only waits until the inbox has an item, and the
			// second server's check shows it was persisted.
			for (int i = 0; i < 100 && server.injector.getInstance(TriggerActions.class).getInbox().isEmpty(); i++) {
				Thread.sleep(50);
			}
		}
		try (TestServer server = new TestServer(data)) {
			List<TriggerActions.InboxItem> inbox = server.injector.getInstance(TriggerActions.class).getInbox();
			assertEquals(1, inbox.size());
			assertEquals("slow cart", inbox.get(0).text);
		}
	}

	@Test
	void smtpSettingsOfSetupAreKeptOverRestart(@TempDir File data) throws Exception {
		SmtpConfig smtp = new SmtpConfig();
		smtp.setHost("mail.example.com");
		smtp.setPort(2525);
		try (TestServer server = new TestServer(data)) {
			// Looks up the server's remote facade in the RMI registry on the port the test server
			// exposes.
			ServerSession session = (ServerSession) LocateRegistry.getRegistry("localhost", server.remoteServerPort).lookup(ServerFacade.NAME);
			// The password is hashed on the caller's side before setupAdmin receives it, together
			// with the SMTP settings to keep.
			session.setupAdmin("admin", "Admin", "", PasswordHasher.hash("secret"), Collections.emptyList(), smtp, new GroupConfig());
		}
		try (TestServer server = new TestServer(data)) {
			// Reading the settings through a new server on the same directory shows they were
			// written to disk, not just held in memory.
			SmtpConfig kept = server.injector.getInstance(SamplingSettings.class).getConfig(false).getSmtpConfig();
			assertEquals("mail.example.com:2525", kept.getHost() + ":" + kept.getPort());
		}
	}

	@Test
	void thresholdFiresOncePerInhibitionPeriod(@TempDir File data) throws Exception {
		// A free port keeps the GreenMail SMTP server from clashing with anything already
		// listening.
		int smtpPort = TestServer.freePort();
		GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The telemetry uses the custom main id with the sub id "Queue size", and the threshold's
		// upper bound is 10.
		PersistentTelemetryIdentifier queue = new PersistentTelemetryIdentifier(Telemetry.CUSTOM.getMainId(), "Queue size");
		Threshold threshold = new Threshold();
		threshold.setTelemetryIdentifier(queue);
		threshold.setUpperBound(10L);
		// fires at the first violation, then is silent for one minute
		ThresholdTrigger trigger = new ThresholdTrigger(new ThresholdIdentifier(queue, null), Trigger.Interval.NONE, 1, Trigger.Interval.MINUTE, 1);
		trigger.setTriggerActions(new ArrayList<>(Arrays.asList(new DashboardAlertAction(LogCategory.WARNING, "queue too long"),
				new EmailAction("ops@localhost", "Queue", "queue too long"))));
		TriggerSettings settings = new TriggerSettings();
		settings.getTriggers().add(trigger);
		// the server reads both files of data/config at its start
		File config = new File(data, "config");
		config.mkdirs();
		// Each pair holds a file name and the object to encode into it with java.beans.XMLEncoder.
		for (Object[] file : new Object[][] {{"thresholds.xml", new ArrayList<>(Collections.singletonList(threshold))}, {"triggers.xml", settings}}) {
			try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(new File(config, (String)file[0])))) {
				// DefaultPersistenceDelegate makes the encoder write PersistentTelemetryIdentifier
				// as a constructor call with its mainId and subId property values, instead of the
				// default no-argument constructor plus setters.
				encoder.setPersistenceDelegate(PersistentTelemetryIdentifier.class, new DefaultPersistenceDelegate(new String[] {"mainId", "subId"}));
				encoder.writeObject(file[1]);
			}
		}
		try (TestServer server = new TestServer(data)) {
			// The SMTP settings are changed on the live configuration object after start and
			// before any value is recorded, so the mail goes to the local GreenMail.
			SmtpConfig smtp = server.injector.getInstance(SamplingSettings.class).getConfig(false).getSmtpConfig();
			smtp.setHost("127.0.0.1");
			smtp.setPort(smtpPort);
			smtp.setSender("torrenex@localhost");
			LiveHistory history = server.injector.getInstance(LiveHistory.class);

			long start = System.currentTimeMillis();
			VM vm = server.injector.getInstance(VmRegistry.class).register("shop/checkout");
			// Against the bound of 10, the value 5 is within it, 20 is the first violation and
			// fires, and 30 falls inside the one-minute silence, so one alert and one mail are
			// expected.
			history.record(vm, queue, 5);
			history.record(vm, queue, 20);
			history.record(vm, queue, 30);

			AlertStore alerts = server.injector.getInstance(AlertStore.class);
			List<Alert> found = Collections.emptyList();
			for (int i = 0; i < 100 && found.isEmpty(); i++) {
				Thread.sleep(50);
				found = alerts.findAlerts(start, System.currentTimeMillis(), LogCategory.WARNING);
			}
			assertEquals(1, found.size());
			assertEquals("queue too long", found.get(0).getDescription());
			assertEquals("shop/checkout", found.get(0).getLastVM().getHierarchyPath());
			// the violation is recorded at the wall clock (VmHistory:207 passed the sample time)
			long recorded = server.injector.getInstance(VmRegistry.class).getThresholdRecorder().getLastRecordedTime(new ThresholdIdentifier(queue, null), vm);
			// The recorded time must lie between the test start and now.
			assertTrue(recorded >= start && recorded <= System.currentTimeMillis(), String.valueOf(recorded));
			// Waits up to 5000 ms for one message to arrive.
			mail.waitForIncomingEmail(5000, 1);
			jakarta.mail.internet.MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals(1, messages.length);
			// The subject combines the action's subject "Queue" with the root group and the VM's
			// hierarchy path.
			assertEquals("Queue on group (root) (last event on VM shop/checkout)", messages[0].getSubject());
			assertEquals("queue too long", GreenMailUtil.getBody(messages[0]).trim());
		} finally {
			// Stopping GreenMail in finally frees its port even when an assertion fails.
			mail.stop();
		}
	}
}
