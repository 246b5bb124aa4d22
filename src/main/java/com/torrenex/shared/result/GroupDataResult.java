package com.torrenex.shared.result;

import com.torrenex.data.dashboard.Alert;

import java.util.List;

/**
 * The alerts of a VM group in a time range.
 */
public class GroupDataResult extends ApiResult {

    private final List<Alert> alerts;

    public GroupDataResult(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
