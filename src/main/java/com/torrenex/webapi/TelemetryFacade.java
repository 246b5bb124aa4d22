package com.torrenex.webapi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.backend.store.TelemetryDataLoader;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.util.Comparisons;
import com.torrenex.shared.result.TelemetryResult;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.VM;
import com.torrenex.webapi.ResultEnricher;
import com.torrenex.webapi.model.TelemetryDescriptor;
import com.torrenex.webapi.model.TelemetryDescriptor.DescriptorKind;
import com.torrenex.webapi.error.ApiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Retrieve the list of telemetry data items, as well as separated
 * time series with {@link TelemetryDescriptor}s as selectors.
 */
@Singleton
public class TelemetryFacade {

	/**
	 * Selectors take the form "<export descriptor>/frequency" or "<export descriptor>/average".
	 * Listing and lookup must use these same strings.
	 */
	private static final String FREQUENCY_SUFFIX = "frequency"; //NOI18N
	private static final String AVERAGE_SUFFIX = "average"; //NOI18N

	@Inject
	private TelemetryDataLoader telemetryDataSource;

	/**
	 * List telemetry descriptors for all current data fields.
	 * 
	 * @return a list of descriptors for all known telemetry data fields.
	 */
	public List<TelemetryDescriptor> listTelemetryDescriptors() {
		// scan all base data for base descriptors
		List<TelemetryDescriptor> result = new ArrayList<>();
		// TRANSACTIONS and WEB_REQUESTS each produce two descriptors, one per suffix. CUSTOM
		// produces none here, because custom entries come from the metadata below.
		for (Telemetry tst : Telemetry.values()) {
			if (tst == Telemetry.TRANSACTIONS || tst == Telemetry.WEB_REQUESTS) {
				result.add(new TelemetryDescriptor(tst.getExportDescriptor() + "/" + FREQUENCY_SUFFIX, DescriptorKind.BASE, tst.toString() + " (Frequency)")); //NOI18N
				result.add(new TelemetryDescriptor(tst.getExportDescriptor() + "/" + AVERAGE_SUFFIX, DescriptorKind.BASE, tst.toString() + " (Average Duration)")); //NOI18N
			} else if (tst != Telemetry.CUSTOM) {
				result.add(new TelemetryDescriptor(tst.getExportDescriptor(), DescriptorKind.BASE, tst.toString()));
			}
		}
		// scan probes
		for (TorrenexProbe probe : TorrenexProbe.values()) {
			Collection<String> groups = telemetryDataSource.getNodeNames(Telemetry.getProbeMainId(probe.getProbeName()));
			// A probe with fewer than two recorded node names gets one descriptor with no group
			// part. Otherwise each group gets its own descriptor, with the group name passed
			// through Comparisons.normalize.
			if (groups.size() < 2) {
				result.add(new TelemetryDescriptor(probe.getId(), DescriptorKind.PROBE, probe.getVerbose()));
			} else {
				for (String group : groups) {
					result.add(new TelemetryDescriptor(probe.getId() + "/" + Comparisons.normalize(group), DescriptorKind.PROBE, probe.getVerbose() + " " + group)); //NOI18N
				}
			}
		}
		List<TelemetryDescriptor> customList = new ArrayList<>();
		for (CustomTelemetryNodeIdentifier custom : telemetryDataSource.getMetadata().getCustomTelemetryNodeIdentifiers()) {
			customList.add(new TelemetryDescriptor(custom.getName(), custom.getType() == CustomTelemetryNodeIdentifier.Type.DEVOPS ? DescriptorKind.DEVOPS : DescriptorKind.MBEAN, custom.getName()));
		}
		// Only custom entries are sorted by name. They are appended after the built-in and probe
		// entries, which stay in enum order.
		customList.sort(Comparator.comparing(d -> d.name));
		result.addAll(customList);
		return result;
	}

	/**
	 * Collect all timestamps and the selected node including children.
	 * 
	 * @param vm is the target VM.
	 * @param selector describes the requested node. 
	 * @param interval is the reference time interval.
	 * @param time is the reference time.
	 * @return a {@link TelemetryResult} with the list of timestamps as well as the {@link TelemetryNode} tree.
	 */
	TelemetryResult getTelemetryData(VM vm, String selector, TelemetryInterval interval, long time) {
		// sanity check
		long now = System.currentTimeMillis();
		// A reference time in the future is clamped to the current clock, so the endTime attribute
		// never lies ahead of the call.
		if (time > now) {
			time = now;
		}
		TelemetryResult result;
		// The probe prefix is tested first, then devops, then mbean. Any selector matching none of
		// these is treated as built-in telemetry.
		if (selector.startsWith(DescriptorKind.PROBE.getPrefix())) {
			// it's a probe selector -> match name with recorded group names
			result = findProbeNode(selector, interval, vm, time);
		} else if (selector.startsWith(DescriptorKind.DEVOPS.getPrefix())) {
			// selector is a devops custom data
			result = findCustomNode(new CustomTelemetryNodeIdentifier(CustomTelemetryNodeIdentifier.Type.DEVOPS, selector.substring(DescriptorKind.DEVOPS.getPrefix().length())), interval, vm, time);
		} else if (selector.startsWith(DescriptorKind.MBEAN.getPrefix())) {
			// selector is a mbean custom attribute
			result = findCustomNode(new CustomTelemetryNodeIdentifier(CustomTelemetryNodeIdentifier.Type.MBEAN, selector.substring(DescriptorKind.MBEAN.getPrefix().length())), interval, vm, time);
		} else {
			// selector is a fixed built-in telemetry
			result = findTelemetryNode(selector, interval, vm, time);
		}
		// Every lookup signals absence with null, which becomes HTTP 404 here.
		if (result == null) {
			throw new ApiException("telemetry data " + selector + " not found", Response.Status.NOT_FOUND);
		}
		result.putAttribute("endTime", new Date(time));
		result.putAttribute("interval", interval.getTimeExtent());
		return ResultEnricher.withVm(result, vm);
	}

	private TelemetryResult findTelemetryNode(String selector, TelemetryInterval interval, VM vm, long time) {
		// verify built-in telemetry names (and optional suffixes)
		String rest = null;
		Telemetry found = null;
		// The first telemetry in enum order wins. A selector "X/average" matches descriptor X and
		// leaves rest as "average".
		for (Telemetry tst : Telemetry.values()) {
			if (tst.getExportDescriptor().equals(selector)) {
				found = tst;
				break;
			} else if (selector.startsWith(tst.getExportDescriptor() + "/")) { //NOI18N
				found = tst;
				rest = selector.substring(tst.getExportDescriptor().length() + 1);
				break;
			}
		}
		if (found != null) {
			TelemetryData td = this.telemetryDataSource.loadTelemetry(vm, found.getMainId(), interval, time, true);
			// The PER_SECOND or PER_MINUTE child answers the frequency suffix and the NANOSECONDS
			// child the average. A missing or other suffix yields null.
			if (found == Telemetry.TRANSACTIONS || found == Telemetry.WEB_REQUESTS) {
				// filter frequency or duration aggregates
				for (TelemetryNode tn : td.getRootNode().getChildren()) {
					if ((FREQUENCY_SUFFIX.equals(rest) && (tn.getTelemetryUnit() == TelemetryUnit.PER_SECOND || tn.getTelemetryUnit() == TelemetryUnit.PER_MINUTE)) ||
							(AVERAGE_SUFFIX.equals(rest) && tn.getTelemetryUnit() == TelemetryUnit.NANOSECONDS)) {
						return new TelemetryResult(td.getTimestamps(), tn);
					}
				}
			} else if (rest == null) {
				return new TelemetryResult(td.getTimestamps(), td.getRootNode());
			}
		}
		return null;
	}
	
	private TelemetryResult findCustomNode(CustomTelemetryNodeIdentifier custom, TelemetryInterval interval, VM vm, long time) {
		TelemetryResult result = null;
		// Only identifiers already present in the metadata are loaded. The check relies on
		// CustomTelemetryNodeIdentifier equality of type and name.
		if (this.telemetryDataSource.getMetadata().getCustomTelemetryNodeIdentifiers().contains(custom)) {
			TelemetryData td = this.telemetryDataSource.loadCustomTelemetry(vm, custom, interval, time);
			result = new TelemetryResult(td.getTimestamps(), td.getRootNode());
		}
		return result;
	}

	private TelemetryResult findProbeNode(String selector, TelemetryInterval interval, VM vm, long time) {
		// determine the probe from the selector prefix
		String sub = selector.substring(DescriptorKind.PROBE.getPrefix().length());
		TorrenexProbe probe = findProbeByName(sub);
		if (probe == null) {
			return null;
		}
		TelemetryData probeData = this.telemetryDataSource.loadTelemetry(vm, Telemetry.getProbeMainId(probe.getProbeName()), interval, time, true);
		if (probeData == null) {
			return null;
		}
		// findProbeByName guarantees that sub starts with the id plus "/". For example, id "p" and
		// sub "p/x" give the name "x".
		String name = sub.length() > probe.getId().length() ? sub.substring(probe.getId().length() + 1) : "";
		if (name.isEmpty()) {
			// without a node name, data is only returned if there is a single node
			if (probeData.getRootNode().getChildren().size() == 1) {
				return new TelemetryResult(probeData.getTimestamps(), probeData.getRootNode().getChildren().get(0));
			}
		} else {
			for (TelemetryNode tn : probeData.getRootNode().getChildren()) {
				// Descriptions are normalized before comparing, matching how
				// listTelemetryDescriptors builds probe group selectors.
				if (Comparisons.normalize(tn.getDescription()).equals(name)) {
					return new TelemetryResult(probeData.getTimestamps(), tn);
				}
			}
		}
		return null;
	}

	private static TorrenexProbe findProbeByName(String sub) {
		for (TorrenexProbe probe : TorrenexProbe.values()) {
			// The trailing slash stops an id from matching a longer id it is a prefix of: "ab/x"
			// does not start with "a/".
			if ((sub + "/").startsWith(probe.getId() + "/")) { //NOI18N
				return probe;
			}
		}
		return null;
	}

}
