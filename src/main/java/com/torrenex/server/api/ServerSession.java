/*
 * Because ServerSession extends ServerAccess, the demo, license and telemetry-type queries are
 * available on it before any login. ServerMain.getServer returns the ServerFacade as this type.
 */
package com.torrenex.server.api;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;

import java.rmi.RemoteException;
import java.util.List;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

/**
 * The server object that clients reach over RMI: the first setup and the login.
 */
public interface ServerSession extends ServerAccess {

    boolean hasNoUsers() throws RemoteException;

    /**
     * The password arrives already hashed, as it does for login.
     */
    void setupAdmin(String loginName, String fullName, String email, String passwordHash, List<String> licenseKeys, SmtpConfig smtpConfig, GroupConfig groupConfig) throws RemoteException, CredentialException;

    ClientConnection login(String login, String passwordHash, boolean demo) throws RemoteException, FailedLoginException;
}
