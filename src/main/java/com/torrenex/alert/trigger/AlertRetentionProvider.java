/*
 * Supplies DataConsolidator with the alert retention period, read in days from the alert store's
 * current sampling settings on each call.
 */
package com.torrenex.alert.trigger;

import com.torrenex.profiling.DataConsolidator;

class AlertRetentionProvider extends DataConsolidator.Retention {

    final AlertStore _handler;

    AlertRetentionProvider(AlertStore alertStore) {
        _handler = alertStore;
    }

    @Override
    public int getRetentionDays() {
        return _handler.configProvider.getConfig(false).getAlertDays();
    }
}
