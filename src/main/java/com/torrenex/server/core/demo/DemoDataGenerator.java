package com.torrenex.server.core.demo;

import com.welneria.framework.listener.Counter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.util.collection.primitive.SampleList;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * Builds the demo group tree, timelines and transactions once, in the constructor. Randomness
 * comes from the data source.
 */
public class DemoDataGenerator {
	
	private DemoDataSource dataSource;
	private Group<Map<ThresholdIdentifier, Counter>> rootGroup;
	private Map<SparkLineRange, DashboardTimeline> timelines = Maps.newHashMap();
	private Collection<DashboardTransaction> transactions = Lists.newArrayList();
	private Random random;

	public DemoDataGenerator(DemoDataSource dataSource) {
		this.dataSource = dataSource;
		this.random = dataSource.getRandom();
		buildGroups();
		generateTimelines();
		generateTransactions();
	}
	
	private void buildGroups() {
		rootGroup = new Group<Map<ThresholdIdentifier, Counter>>(HashMap.class, null);
		for (VM vm: getVms()) {
			// The group name is split on "/" to form the path, e.g. "a/b" gives [a, b]. A name
			// without "/" gives a single-element list.
			List<String> groupNames = Arrays.asList(vm.getGroupName().split("/"));
			Stack<Group<Map<ThresholdIdentifier, Counter>>> path = new Stack<>();
			path.add(rootGroup);
			addVmToGroups(groupNames, path, vm);
		}
	}
	
	private int randomVmIndex(Random random) {
		// Throws IllegalArgumentException when there are no VMs, because nextInt(0) is invalid.
		return random.nextInt(getVms().size());
	}
	
	private void addAlert(List<Alert> alerts, long time, Alert alert) {
		alert.setTime(time);
		alerts.add(alert);
	}

	/**
	 * The stack holds the path from the root to the current group. Each pushed child is popped
	 * again on return, so the stack is back to its entry state afterwards.
	 */
	private void addVmToGroups(List<String> groupNames, Stack<Group<Map<ThresholdIdentifier, Counter>>> groups, VM vm) {
		String groupName = groupNames.get(0);
		Group<Map<ThresholdIdentifier, Counter>> currentGroup = groups.peek();
		// An empty name stops the descent and attaches the VM to the current group.
		if ( ! groupName.isEmpty()) {
			VmIdentifier groupIdentifier = new VmIdentifier(groupName, VmType.GROUP);
			Group<Map<ThresholdIdentifier, Counter>> sub = currentGroup.getOrCreateGroupChild(groupIdentifier);
			groups.push(sub);
			if (groupNames.size() > 1) {
				addVmToGroups(groupNames.subList(1, groupNames.size()), groups, vm);
			}
			else {
				addVmData(groups, vm);
			}
			groups.pop();
		}
		else {
			addVmData(groups, vm);
		}
	}
	
	private void addVmData(Stack<Group<Map<ThresholdIdentifier, Counter>>> groups, VM vm) {
		List<TelemetryType> types = dataSource.getAvailableTelemetryTypes();
		Map<ThresholdIdentifier, Counter> vmData = Maps.newHashMap();
		// A telemetry type picked twice overwrites its earlier entry, so a VM may end up with
		// fewer than three alert types.
		final int numAlerts = 3;
		for (int i = 0; i < numAlerts; i++) {
			TelemetryType type = types.get(random.nextInt(types.size()));
			// The count is round(1 + |gaussian|) and is always at least 1. For example, a gaussian
			// of -0.7 gives round(1.7) = 2.
			vmData.put(new ThresholdIdentifier(type.getTelemetryIdentifier(), null), new Counter((int) Math.round(1 + Math.abs(random.nextGaussian()))));
		}
		// Sum the counts of this VM into every group on the path
		for (Group<Map<ThresholdIdentifier, Counter>> currentGroup: groups) {
			Map<ThresholdIdentifier, Counter> map = currentGroup.getData();
			for (Map.Entry<ThresholdIdentifier, Counter> alert: vmData.entrySet()) {
				Counter counter = map.computeIfAbsent(alert.getKey(), identifier -> new Counter());
				counter.count += alert.getValue().count;
			}
		}
		// The per-VM detail goes only into the innermost group on the path.
		groups.peek().getVmDataMap().put(vm, vmData);
		
	}
	
	private List<VM> getVms() {
		return dataSource.getAllVms();
	}
	
	private void generateTimelines() {
		VM vm = new VM(VmType.GROUP, 0L, 0L, "", "");
		List<VM> vms = getVms();
		for (SparkLineRange range: SparkLineRange.values()) {
			long now = System.currentTimeMillis();
			SampleList samples = new SampleList();
			Random random = dataSource.getRandom();
			List<Alert> alerts = new ArrayList<>();
			int warningCount = 0;
			int infoCount = 0;
			int errorCount = 0;
			// One sample every two minutes across the range. For example, a 60-minute range yields
			// 30 samples.
			for (long time = now - range.getRangeInterval().getMillis(); time < now; time += 2 * 60 * 1000) {
				// CPU values lie in 60..79.
				long cpu = 60 + random.nextInt(20);
				samples.addSample(cpu);
				// Each sample time has an independent 10% chance of an info, a warning and an
				// error alert. A warning is doubled for the same VM half of the time.
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, time, new Alert(vm, time, LogCategory.INFO, "Info number " + (++infoCount), vms.get(randomVmIndex(random))));
				}
				if (random.nextFloat() < 0.1) {
					VM alertVm = vms.get(randomVmIndex(random));
					addAlert(alerts, time, new Alert(vm, time, LogCategory.WARNING, "Warning number " + (++warningCount), alertVm));
					if (random.nextFloat() < 0.5) {
						addAlert(alerts, time, new Alert(vm, time, LogCategory.WARNING, "Warning number " + (++warningCount), alertVm));
					}
				}
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, time, new Alert(vm, time, LogCategory.ERROR, "Error number " + (++errorCount), vms.get(randomVmIndex(random))));
				}
			}
			DashboardTimeline timeline = new DashboardTimeline(samples.getSamples(), range, range == SparkLineRange.LAST_DAY ? 720 : 60, FrequencyUnit.PER_MINUTE, System.currentTimeMillis());
			timeline.getAlerts().addAll(alerts);
			timelines.put(range, timeline);
		}
	}
	
	private void generateTransactions() {
		for (int i = 0; i < 100; i++) {
			DashboardTransaction trans = new DashboardTransaction("Transaction #" + (i + 1), TransactionType.POJO);
			trans.add(new TransactionCount(randomCount(100), randomCount(5), randomCount(3), randomCount(5), randomCount(1), randomCount(500000000)));
			transactions.add(trans);
		}
	}
	
	private long randomCount(int n) {
		// The result is non-negative, truncated and scaled by n. For example, n = 100 and a
		// gaussian of -1.23 give 123.
		return (long) Math.abs(n * random.nextGaussian());
	}

	public Group<Map<ThresholdIdentifier, Counter>> getRootGroup() {
		return rootGroup;
	}

	public DashboardTimeline getTimeline(SparkLineRange range) {
		return timelines.get(range);
	}
	
	public Collection<DashboardTransaction> getTransactions() {
		return transactions;
	}

}
