package com.torrenex.server.core;

import com.welneria.framework.listener.PropertyCopier;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.common.settings.AgentSettings;
import com.torrenex.backend.util.ChangeSet;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerAccess;
import com.torrenex.server.api.ServerSession;
import com.torrenex.server.api.SessionManager;
import com.torrenex.server.core.demo.SessionFactory;
import com.torrenex.backend.store.TelemetryDataLoader;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

/**
 * Server entry point for the initial setup and the login of users.
 */
@Singleton
public abstract class AbstractServerFacade implements ServerAccess, ServerSession {
	
	@Inject
	private SessionManager sessionManager;
	
	@Inject
	private SessionFactory demoSessionFactory;
	
	@Inject
	private AgentSettings licenseManager;
	
	@Inject
	private SamplingSettings configManager;
	
	@Inject
	private TelemetryDataLoader telemetryRegistry;
	
	@Inject
	private UserManager userManager;
	
	@Inject
	@Named("demo")
	private boolean demoMode;
	
	@Override
	public boolean hasNoUsers() throws RemoteException {
		return userManager.getAllUsers().isEmpty();
	}
	
	@Override
	public boolean isDemo() throws RemoteException {
		return demoMode;
	}
	
	@Override
	public boolean isLicensed() throws RemoteException {
		return licenseManager.hasValidLicense();
	}
	
	@Override
	public void setupAdmin(String loginName, String fullName, String email, String passwordHash, List<String> licenseKeys, SmtpConfig smtpConfig, GroupConfig groupConfig) throws RemoteException, CredentialException {
		// Setup is only allowed while no user exists. After the admin below is stored, every
		// further call fails here.
		if ( ! hasNoUsers()) {
			throw new CredentialException("The server has already been set up.");
		}
		
		// Configuration.
		if (smtpConfig != null) {
			configManager.getConfig(false).setSmtpConfig(smtpConfig);
		}
		GroupConfig rootConfig = configManager.getGroupConfig(VmIdentifier.ROOT_GROUP_IDENTIFIER);
		// All properties except "id" are copied, so the root group keeps its own identifier.
		PropertyCopier.copy(groupConfig, rootConfig, Arrays.asList("id"));
		ChangeSet request = new ChangeSet<>(Collections.singletonList(rootConfig), Collections.emptyList(), Collections.emptyList(), GroupConfig.class);
		// The root group update is applied as a single change with admin access level.
		configManager.applyChanges(request, AccessLevel.ADMIN, Collections.emptyList());
		
		// Admin user.
		User admin = new User();
		List<String> groupNames = Lists.newArrayList();
		groupNames.add("");
		admin.setGroupNames(groupNames);
		admin.setLoginName(loginName);
		admin.setFullName(fullName);
		admin.setPasswordHash(passwordHash);
		admin.setEmail(email);
		admin.setAccessLevel(AccessLevel.ADMIN);
		// The admin is stored before the license keys are handled. If the key step throws, the
		// server already counts as set up.
		userManager.store(admin);
		
		// License keys.
		List<String> keyForms = new ArrayList<>();
		for (String keyText: licenseKeys) {
			LicenseKey key = new LicenseKey();
			key.setKeyText(keyText);
			keyForms.add(key.toStringForm());
		}
		// Nothing is removed and every given key is added. An empty key list adds nothing.
		licenseManager.updateLicenseKeys(Collections.emptyList(), keyForms);
	}
	
	@Override
	public ClientConnection login(String login, String passwordHash, boolean demo) throws RemoteException, FailedLoginException {
		// Time to log in. Phase 1: locate and authenticate the user.
		if (passwordHash.isEmpty()) {
			throw new FailedLoginException("The password cannot be empty.");
		}
		User user = userManager.getByLoginName(login);
		// An unknown login and a wrong password produce the same message.
		if ( ! (user != null && PasswordHasher.verifyHash(passwordHash, user.getPasswordHash()))) {
			throw new FailedLoginException("The combination of user and password is incorrect.");
		}
		user.setLastLogin(new Date());
		// A failure to persist the last-login time is only printed and does not block the login.
		try {
			userManager.store(user);
		}
		catch (CredentialException ex) {
			ex.printStackTrace();
		}
		
		// Phase 2: log in.
		if (demo) {
			return demoSessionFactory.createSession(user, this);
		}
		return sessionManager.openSession(user, this);
	}
	
	@Override
	public boolean isEvaluation() throws RemoteException {
		return licenseManager.isEvaluationLicense();
	}
	
	@Override
	public Map<String, TelemetryType> getTelemetryTypes() throws RemoteException {
		return telemetryRegistry.getTelemetrySettings();
	}
	

}
