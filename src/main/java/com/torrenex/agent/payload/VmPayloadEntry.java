/*
 * A child-aggregating payload entry that also carries a VM name. The name joins type, description
 * and server in its equality, hash and ordering.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.util.Comparisons;

import org.jetbrains.annotations.NotNull;

public class VmPayloadEntry extends AggregatingPayloadEntry {
	private String vm;

	public String getVm() {
		return vm;
	}

	public void setVm(String vm) {
		this.vm = vm;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass is used rather than instanceof, so only another instance of exactly this class
		// can be equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		VmPayloadEntry that = (VmPayloadEntry) o;

		if (vm != null ? !vm.equals(that.vm) : that.vm != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (vm != null ? vm.hashCode() : 0);
		return result;
	}

	@Override
	public int compareEntries(@NotNull PayloadEntry o) {
		int result = super.compareEntries(o);
		// The VM breaks ties only against another VmPayloadEntry; against a plain entry the base
		// order stands.
		if (result == 0 && o instanceof VmPayloadEntry) {
			result = Comparisons.compare((Comparable) vm, (Comparable) ((VmPayloadEntry) o).getVm());
		}
		return result;
	}

	@Override
	public String toString() {
		return "TorrenexPayloadWithVM{" + "vm='" + vm + '\'' + "} " + super.toString();
	}

	@Override
	public int compareTo(@NotNull Object o) {
		return compareEntries((PayloadEntry) o);
	}

}
