package com.torrenex.sampling.store;

import com.torrenex.profiling.DataConsolidator;

class SampleDaysSetting extends DataConsolidator.RetentionPolicy {

    final SampleStoreCallback owner;

    SampleDaysSetting(SampleStoreCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public int getRetentionDays() {
        // Read on every call, so the retention follows the current sampling settings.
        return owner.store.samplingSettings.get(false).getSampleDays();
    }
}
