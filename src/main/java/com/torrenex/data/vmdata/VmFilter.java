package com.torrenex.data.vmdata;

/**
 * Which VMs a view shows: all known VMs or only the connected ones.
 */
public enum VmFilter {
	ALL,
	CONNECTED
}
