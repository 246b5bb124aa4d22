/*
 * Sorts stack frame class names into UNFILTERED, COMPACT and IGNORE for the sampling trees. create
 * picks the subclass from the sampling mode, and the subclass decides the result through
 * lookupFilter. The public classify caches each result, so each name object is looked up once. The
 * includeAll and minimumSeconds fields carry the options that control the sampler's probe scan and
 * its overdue test.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.sampling.SamplerThread.FrameFilter;
import com.torrenex.agent.util.PrefixMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class SamplingFilter {
	public static SamplingFilter create(SamplingOptions optionsState, boolean forDomainSampling) {
		if (optionsState.getSamplingMode() == SamplingMode.INCLUSIVE) {
			return new InclusiveFilter(optionsState, forDomainSampling);
		} else {
			return new ExclusionFilter(optionsState, forDomainSampling);
		}

	}

	private final Map<String, FrameFilter> classFilterCache = new IdentityHashMap<>();
	public final int minimumSeconds;
	public final boolean includeAll;

	protected SamplingFilter(int minimumSeconds, boolean includeAll) {
		this.minimumSeconds = minimumSeconds;
		this.includeAll = includeAll;
	}

	/**
	 * Agent prefixes always win: "com.torrenex.agent.Foo" is IGNORE even if an include prefix also
	 * matches. A name that matches no include prefix, such as "java.util.HashMap", is COMPACT.
	 */
	private static class InclusiveFilter extends SamplingFilter {
		private final String[] includePrefixes;

		private InclusiveFilter(SamplingOptions optionsState, boolean forDomainSampling) {
			super(optionsState.getOverdueMinimumSamplingSeconds(), forDomainSampling);
			List<PackageEntry> includeEntries = optionsState.getIncludeEntries();
			includePrefixes = new String[includeEntries.size()];
			for (int i = 0; i < includePrefixes.length; i++) {
				includePrefixes[i] = includeEntries.get(i).getContent();
			}
		}

		@Override
		protected FrameFilter lookupFilter(String name) {
			for (String ignoredPrefix : SamplerThread.ignoredPrefixes) {
				if (name.startsWith(ignoredPrefix)) {
					return FrameFilter.IGNORE;
				}
			}
			for (String includePrefix : includePrefixes) {
				if (name.startsWith(includePrefix)) {
					return FrameFilter.UNFILTERED;
				}
			}
			return FrameFilter.COMPACT;
		}
	}

	private static void addDefaultIgnores(PrefixMap<FilterType> map) {
		for (String ignoredPrefix : SamplerThread.ignoredPrefixes) {
			map.put(ignoredPrefix, FilterType.IGNORE);
		}
	}

	private static class ExclusionFilter extends SamplingFilter {
		private final PrefixMap<FilterType> filters;

		private ExclusionFilter(SamplingOptions optionsState, boolean forDomainSampling) {
			super(optionsState.getOverdueMinimumSamplingSeconds(), forDomainSampling);
			PrefixMap<FilterType> map = new PrefixMap<>();
			for (FilterEntry filterEntry : optionsState.getFilterEntries()) {
				map.put(filterEntry.getContent(), filterEntry.getFilterType());
			}
			// The default ignore prefixes are put after the configured entries.
			addDefaultIgnores(map);
			this.filters = map;
		}

		@Override
		protected FrameFilter lookupFilter(String name) {
			FilterType matchEntry = filters.lookup(name);
			if (matchEntry == null) {
				return FrameFilter.UNFILTERED;
			} else if (matchEntry == FilterType.IGNORE) {
				return FrameFilter.IGNORE;
			} else {
				return FrameFilter.COMPACT;
			}
		}
	}

	public final FrameFilter classify(String name) {
		// The cache compares keys by reference, so equal names held in separate String objects
		// each get their own lookup and entry.
		FrameFilter result = classFilterCache.get(name);
		if (result == null) {
			result = lookupFilter(name);
			classFilterCache.put(name, result);
		}
		return result;
	}

	protected abstract FrameFilter lookupFilter(String name);
}
