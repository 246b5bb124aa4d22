package com.torrenex.server.api;

import com.torrenex.data.vmdata.TelemetryType;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * What a client session may ask the server about itself.
 */
public interface ServerAccess extends Remote {

    boolean isDemo() throws RemoteException;

    boolean isLicensed() throws RemoteException;

    boolean isEvaluation() throws RemoteException;

    Map<String, TelemetryType> getTelemetryTypes() throws RemoteException;
}
