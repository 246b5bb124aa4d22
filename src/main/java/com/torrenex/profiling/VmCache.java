/*
 * Resolves VM ids through the registry and caches each answer. An id with no VM is cached as the
 * unknownVm marker, so that id is never looked up again and still yields null.
 */
package com.torrenex.profiling;

import com.torrenex.server.vm.VmRegistry;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashCache;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;

public class VmCache {
	// cached for ids without a VM so that they are not looked up again
	private final VM unknownVm = new VM(VmType.NAMED, 0L, 0L, "", "");
	private VmRegistry vmSource;
	private Cache<VM> cache = new HashCache<VM>();

	public VmCache(VmRegistry vmSource) {
		this.vmSource = vmSource;
	}

	public VM getVm(long id) {
		// Id 0 returns null without a lookup or a cache entry.
		if (id == 0) {
			return null;
		}
		VM vm = cache.get(id);
		if (vm == null) {
			vm = vmSource.findVm(id);
			if (vm == null) {
				vm = unknownVm;
			}
			cache.put(id, vm);
		}
		return vm == unknownVm ? null : vm;

	}
}
