/*
 * Seeds the store with one FilterSet named "Default", built from the default sampling options'
 * filter entries, but only while the store holds no filter sets, so a repeat call adds no
 * duplicate.
 */
package com.torrenex.database;

import com.google.inject.Inject;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.core.store.DataStore;
import com.torrenex.data.config.sets.FilterSet;

public class DefaultFilterSetInstaller
{
    @Inject
    private DataStore store;
    
    public void installDefaults()
    {
        if (store.getAll(FilterSet.class).size() == 0)
        {
            SamplingOptions samplingOptions = new SamplingOptions();
            samplingOptions.initDefault();
            FilterSet defaultFilter = new FilterSet("Default", samplingOptions.getFilterEntries());
            store.save(FilterSet.class, defaultFilter);
        }
    }
}
