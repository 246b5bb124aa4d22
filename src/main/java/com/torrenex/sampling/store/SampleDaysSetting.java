/*
 * Retention whose day count is read from the owner's sampling settings on each call, so a settings
 * change applies without a new instance.
 */
package com.torrenex.sampling.store;

import com.torrenex.profiling.DataConsolidator;

class SampleDaysSetting extends DataConsolidator.Retention {

    final SampleStore owner;

    SampleDaysSetting(SampleStore owner) {
        super();
        this.owner = owner;
    }

    @Override
    public int getRetentionDays() {
        return owner.samplingSettings.getConfig(false).getSampleDays();
    }
}
