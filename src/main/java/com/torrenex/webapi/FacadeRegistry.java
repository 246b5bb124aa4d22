/*
 * Holds one shared MonitoringFacade reference and supplies the Guice singleton implementation that
 * answers web API queries. Each data query first turns a VM name, a group name or neither into a
 * directory node through resolveVm. It then asks a loader for the data and wraps the result with
 * ResultEnricher, which attaches the cursor, the time range or the VM. Unknown VMs or groups raise
 * ApiException with NOT_FOUND, and cleanup failures raise it with INTERNAL_SERVER_ERROR.
 * getInstance returns null until setInstance has been called.
 */
package com.torrenex.webapi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.backend.store.TelemetryDataLoader;
import com.torrenex.backend.store.VmDirectory;
import com.torrenex.backend.stats.VmStatsLoader;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.alert.trigger.AlertStore;
import com.torrenex.shared.result.EndUserResult;
import com.torrenex.shared.result.GroupDataResult;
import com.torrenex.shared.result.ProbeTreeResult;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.shared.result.TransactionTreeResult;
import com.torrenex.shared.result.TransactionTreeResult.TreeKind;
import com.torrenex.shared.result.VmDataResult;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.webapi.ResultEnricher;
import com.torrenex.webapi.model.TelemetryDescriptor;
import com.torrenex.webapi.model.VmGroupInfo;
import com.torrenex.webapi.error.ApiException;
import com.torrenex.profiling.ResourceCleaner;
import com.torrenex.profiling.ResourceCleaner.CleanupException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Keeps track of the {@link MonitoringFacade} instance. 
 */ 
public class FacadeRegistry {
	
	/**
	 * Null until setInstance runs; each later setInstance call replaces the reference for every
	 * caller of getInstance.
	 */
	private static MonitoringFacade instance;
	
	/**
	 * Return the current facade instance. 
	 * 
	 * @return the current facade instance.
	 */
	public static MonitoringFacade getInstance() {
		return instance;
	}

	/**
	 * Register a {@link MonitoringFacade} instance. 
	 * 
	 * @param instance the instance to register.
	 */
	public static void setInstance(MonitoringFacade instance) {
		FacadeRegistry.instance = instance;
	}

	/**
	 * {@link MonitoringFacade} implementation.
	 */
	@Singleton
	public static class MonitoringFacadeImpl implements MonitoringFacade {

		@Inject
		UserManager userManager;

		@Inject
		VmDirectory vmDirectory;
		
		@Inject
		TelemetryFacade telemetryService;
		
		@Inject
		TelemetryDataLoader telemetryDataLoader;
		
		@Inject
		CursorProvider vmDataLoader;
		
		@Inject
		VmStatsLoader vmStatsLoader;
		
		/**
		 * Used only by groupData, which asks it for the alerts of a group node within the
		 * start..end range.
		 */
		@Inject
		AlertStore transactionLoader;
		
		@Inject
		ResourceCleaner resourceCleaner;

		@Override
		public AccessLevel authenticate(String loginName, String password) {
			// An unknown login and a wrong password both yield null, so the caller cannot tell the
			// two cases apart.
			User user = userManager.getByLoginName(loginName);
			if (user != null && PasswordHasher.verify(password, user.getPasswordHash())) {
				return user.getAccessLevel();
			} else {
				return null;
			}
		}

		@Override
		public List<VmGroupInfo> listVmGroups() {
			List<VmGroupInfo> result = new ArrayList<>();
			for (VM node : vmDirectory.getAllNodes()) {
				VmIdentifier gid = node.getQualifiedIdentifier();
				// Only group nodes count, and the root group is left out. A group whose identifier
				// type is POOL is flagged as a pool.
				if (node.isGroupNode() && !gid.equals(VmIdentifier.ROOT_GROUP_IDENTIFIER)) {
					result.add(new VmGroupInfo(gid.toString(), gid.getType() == VmType.POOL));
				}
				
			}
			result.sort(Comparator.comparing(aid -> aid.name));
			return result;
		}

		@Override
		public List<String> listGroupMembers(String groupName, boolean poolSubgroups) {
			Collection<VM> nodes = vmDirectory.getAllNodes();
			VM groupNode = null;
			// A null or empty name selects the root group. Otherwise the first group node whose
			// hierarchy path equals the name exactly is used.
			if (groupName == null || groupName.isEmpty()) {
				groupNode = vmDirectory.getRootGroup();
			} else {
				for (VM node : nodes) {
					if (node.isGroupNode() && node.getHierarchyPath().equals(groupName)) {
						groupNode = node;
						break;
					}
				}
			}
			if (groupNode == null) {
				throw new ApiException("group " + groupName + " not found", Response.Status.NOT_FOUND);
			}
			VmIdentifier gid = groupNode.getQualifiedIdentifier();
			List<String> result = new ArrayList<>();
			// Three modes. A pool lists its members. With poolSubgroups, only NAMED VMs that have
			// a current connection and lie in the group are listed. Otherwise every non-group node
			// included in the group is listed.
			if (groupNode.getType() == VmType.POOL) {
				// pool -> list all pool members
				for (VM node : vmDirectory.getPoolMembers(groupNode)) {
					// The path followed by the formatted instance id is the same name that
					// resolveVm matches when it looks up a pool member.
					result.add(node.getHierarchyPath() + node.getFormattedInstanceId());
				}
			} else if (poolSubgroups) {
				// named VMs of the group with a current connection
				for (Connection conn : vmDirectory.getConnections()) {
					// The list is built from connections, so a named VM that is in the directory
					// but has no connection is left out.
					if (conn.getVm().getType() == VmType.NAMED && conn.getVm().isIncluded(gid)) {
						result.add(conn.getVm().getHierarchyPath());
					}
				}
			} else {
				// all VMs of the group in the directory tree
				for (VM node : vmDirectory.getAllNodes()) {
					if (!node.isGroupNode() && node.isIncluded(gid)) {
						result.add(node.getHierarchyPath());
					}
				}
			}
			Collections.sort(result);
			return result;
		}

		@Override
		public TransactionTreeResult callTreeData(String vm, String group, TransactionTreeInterval interval, long time, boolean collapseMode, boolean groupingMode) {
			// One cursor is built per request. It selects the data that is loaded and is also
			// attached to the result, so the response carries the position it came from.
			TransactionCursor cursor = vmDataLoader.getCursor(resolveVm(vm, group), interval, TransactionDataType.TRANSACTION, time, TimeRequirement.NEAREST_START_TIME);
			return ResultEnricher.withCursor(
					new TransactionTreeResult(TreeKind.CALL_TREE, vmDataLoader.loadCallTree(cursor, collapseMode, groupingMode).getTransactionTree()),
					cursor);
		}

		@Override
		public TransactionTreeResult hotSpotData(String vm, String group, TransactionTreeInterval interval, long time, boolean fractionMode) {
			TransactionCursor cursor = vmDataLoader.getCursor(resolveVm(vm, group), interval, TransactionDataType.TRANSACTION, time, TimeRequirement.NEAREST_START_TIME);
			return ResultEnricher.withCursor(
					new TransactionTreeResult(TreeKind.HOT_SPOTS, vmDataLoader.loadHotSpots(cursor, false, fractionMode).getTransactionTree()),
					cursor);
		}

		@Override
		public TransactionTreeResult overdueData(String vm, String group, TransactionTreeInterval interval, long time) {
			// Overdue data is read with the OVERDUE data type but is shaped by the hot spot
			// loader, with both of its flags false.
			TransactionCursor cursor = vmDataLoader.getCursor(resolveVm(vm, group), interval, TransactionDataType.OVERDUE, time, TimeRequirement.NEAREST_START_TIME);
			return ResultEnricher.withCursor(
					new TransactionTreeResult(TreeKind.OVERDUE, vmDataLoader.loadHotSpots(cursor, false, false).getTransactionTree()), 
					cursor);
		}

		@Override
		public EndUserResult endUserData(String vm, String group, TransactionTreeInterval interval, long time) {
			TransactionCursor cursor = vmDataLoader.getCursor(resolveVm(vm, group), interval, TransactionDataType.END_USER, time, TimeRequirement.NEAREST_START_TIME);
			return ResultEnricher.withCursor(
					new EndUserResult(vmDataLoader.loadEndUserData(cursor)), 
					cursor);
		}

		@Override
		public ProbeTreeResult probeData(String vm, String group, TransactionTreeInterval interval, long time, boolean fractionMode, TorrenexProbe selectedProbe) {
			// selectedProbe is dereferenced here, so it must be non-null. Its probe type chooses
			// the data, and the probe itself is returned alongside that data.
			TransactionCursor cursor = vmDataLoader.getCursor(resolveVm(vm, group), interval, TransactionDataType.TRANSACTION, time, TimeRequirement.NEAREST_START_TIME);
			return ResultEnricher.withCursor(
					new ProbeTreeResult(vmDataLoader.loadProbeData(cursor, fractionMode, selectedProbe.getProbeType()), selectedProbe), 
					cursor);
		}

		@Override
		public List<TelemetryDescriptor> listTelemetryTypes() {
			return this.telemetryService.listTelemetryDescriptors();
		}

		@Override
		public TelemetryResult telemetryData(String vm, String group, String selector, TelemetryInterval interval, long time) {
			// Capping the time at the present, matching the selector and raising NOT_FOUND all
			// happen in TelemetryFacade.
			return this.telemetryService.getTelemetryData(resolveVm(vm, group), selector, interval, time);
		}
		
		@Override
		public VmDataResult vmData(String vm, String group, long start, long end) {
			VM node = resolveVm(vm, group);
			// Stats for start..end are combined with the current telemetry settings, then stamped
			// with the time range and the VM.
			return ResultEnricher.withVm(ResultEnricher.withTimeRange(new VmDataResult(vmStatsLoader.loadStats(node, start, end), telemetryDataLoader.getTelemetrySettings()), start, end), node);
		}
		
		@Override
		public GroupDataResult groupData(String group, long start, long end) {
			// A null vm makes resolveVm look up the group by path. If group is null too, it falls
			// back to the root group.
			VM node = resolveVm(null, group);
			return ResultEnricher.withVm(ResultEnricher.withTimeRange(new GroupDataResult(transactionLoader.findAlertsForVm(node, start, end)), start, end), node);
		}
		
		@Override
		public void clearCache() {
			try {
				resourceCleaner.cleanUp();
			} catch (CleanupException e) {
				// Only the message of the cleanup failure is carried into the API error.
				throw new ApiException(e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
			}
		}
		
		/**
		 * A vm name takes precedence over a group name. A VM is first matched by exact path among
		 * non-group nodes. Failing that, it is matched as a pool member whose path plus formatted
		 * instance id equals the name, and only pools whose path is a prefix of the name are
		 * searched.
		 */
		private VM resolveVm(String vm, String group) {
			VM node = null;
			if (vm != null) {
				Collection<VM> resources = vmDirectory.getAllNodes();
				for (VM res : resources) {
					if (!res.isGroupNode() && res.getHierarchyPath().equals(vm)) {
						node = res;
						break;
					}
				}
				if (node == null) {
					// try pool members
					for (VM res : resources) {
						// The break below leaves only the member loop, so scanning continues
						// through the remaining pools.
						if (res.getType() == VmType.POOL && vm.startsWith(res.getHierarchyPath())) {
							for (VM member : vmDirectory.getPoolMembers(res)) {
								if ((member.getHierarchyPath() + member.getFormattedInstanceId()).equals(vm)) {
									node = member;
									break;
								}
							}
						}
					}
				}
				if (node == null) {
					throw new ApiException("vm not found: " + vm, Response.Status.NOT_FOUND);
				}
			} else if (group != null) {
				for (VM res : vmDirectory.getAllNodes()) {
					// Groups are matched by exact hierarchy path, the same rule that
					// listGroupMembers uses.
					if (res.isGroupNode() && res.getHierarchyPath().equals(group)) {
						node = res;
						break;
					}
				}
				if (node == null) {
					throw new ApiException("group not found: " + group, Response.Status.NOT_FOUND);
				}
			} else {
				node = vmDirectory.getRootGroup();
			}
			return node;
		}

	}

}
