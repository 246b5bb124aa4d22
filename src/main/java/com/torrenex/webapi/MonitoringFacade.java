package com.torrenex.webapi;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.shared.result.EndUserResult;
import com.torrenex.shared.result.GroupDataResult;
import com.torrenex.shared.result.ProbeTreeResult;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.shared.result.TransactionTreeResult;
import com.torrenex.shared.result.VmDataResult;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.webapi.model.TelemetryDescriptor;
import com.torrenex.webapi.model.VmGroupInfo;

import java.util.List;

/**
 * Facade for the monitoring service.
 */
public interface MonitoringFacade {

	/**
	 * Verify a login name/password combination against the user store.
	 * 
	 * @param loginName the login name of a user.
	 * @param password cleartext password of the user.
	 * @return the {@link AccessLevel} granted to the user, if the user exists
	 *         and the password is valid, otherwise <code>null</code>.
	 */
	public AccessLevel authenticate(String loginName, String password);

	/**
	 * Collect all VM groups and pools.
	 * 
	 * <p>For internal purposes the toplevel group is also a group, but it's 
	 * not included in the result.
	 * 
	 * @return the VM groups, sorted by name.
	 */
	public List<VmGroupInfo> listVmGroups();

	/**
	 * Collect all VMs of the given group. For a pool, the pool members are
	 * listed. The empty group name stands for the root group.
	 * 
	 * @param groupName the group to list the members for.
	 * @param poolSubgroups if <code>true</code> and the group is not a pool,
	 *                      only named VMs with a current connection are
	 *                      included. 
	 * @return the sorted names of the member VMs of the given group.
	 */
	public List<String> listGroupMembers(String groupName, boolean poolSubgroups);

	/**
	 * Collect available telemetry data types.
	 * 
	 * @return a list of current telemetry descriptors.
	 */
	public List<TelemetryDescriptor> listTelemetryTypes();

	/**
	 * Retrieve telemetry data for the given VM or group.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param selector describes the requested telemetry.
	 * @param interval provides the time interval to take into consideration.
	 * @param time the ending point of the interval.
	 * @return the requested telemetry data.
	 */
	public TelemetryResult telemetryData(String vm, String group, String selector, TelemetryInterval interval, long time);

	/**
	 * Collect call tree data.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param interval provides the time interval to take into consideration.
	 * @param time the reference time.
	 * @return The requested call tree data.
	 */
	public TransactionTreeResult callTreeData(String vm, String group, TransactionTreeInterval interval, long time, boolean collapseMode, boolean groupingMode);

	/**
	 * Collect hot spot data.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param interval provides the time interval to take into consideration.
	 * @param time the reference time.
	 * @return The requested hot spot data.
	 */
	public TransactionTreeResult hotSpotData(String vm, String group, TransactionTreeInterval interval, long time, boolean fractionMode);

	/**
	 * Collect overdue data.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param interval provides the time interval to take into consideration.
	 * @param time the reference time.
	 * @return The requested overdue data.
	 */
	public TransactionTreeResult overdueData(String vm, String group, TransactionTreeInterval interval, long time);

	/**
	 * Collect end user data.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param interval provides the time interval to take into consideration.
	 * @param time the reference time.
	 * @return The requested end user data.
	 */
	public EndUserResult endUserData(String vm, String group, TransactionTreeInterval interval, long time);

	/**
	 * Compose per-probe tree data.
	 * 
	 * @param vm is the VM to retrieve the data for.
	 * @param group is the group to retrieve the data for.
	 * @param interval is the reference time interval.
	 * @param time the reference time.
	 * @param selectedProbe is the probe to retrieve the data for.
	 * @return a structure with the probe and the requested data.
	 */
	public ProbeTreeResult probeData(String vm, String group, TransactionTreeInterval interval, long time, boolean fractionMode, TorrenexProbe selectedProbe);
	
	/**
	 * Collect recorded VM data for the given interval.
	 * 
	 * @param vm the name of the VM to retrieve the data for.
	 * @param group the name of the group to retrieve the data for.
	 * @param start begin time (epoch).
	 * @param end end time (epoch).
	 * @return the recorded VM data.
	 */
	public VmDataResult vmData(String vm, String group, long start, long end);

	/**
	 * Collect group data for the given interval.
	 * 
	 * @param group the name of the group to retrieve the data for.
	 * @param start begin time (epoch).
	 * @param end end time (epoch).
	 * @return the requested group data.
	 */
	public GroupDataResult groupData(String group, long start, long end);

	/**
	 * Purge all cached data.
	 */
	public void clearCache();

}
