/*
 * Adds attributes to an API result that describe its source: the cursor's start and interval, the
 * VM's display path, or a time range. Each method returns the same result it was given, so the
 * calls can be chained.
 */
package com.torrenex.webapi;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.vmdata.VM;
import com.torrenex.shared.result.ApiResult;

import java.util.Date;

/**
 * Adds the attributes that say where a result comes from.
 */
public class ResultEnricher {

    public static <R extends ApiResult> R withCursor(R result, TransactionCursor cursor) {
        // Millisecond timestamps are stored as Date objects.
        result.putAttribute("startTime", new Date(cursor.getStartTime()));
        result.putAttribute("interval", cursor.getInterval().getTimeExtent());
        return result;
    }

    public static <R extends ApiResult> R withVm(R result, VM vm) {
        result.putAttribute("vm", vm.getDisplayHierarchyPath());
        return result;
    }

    public static <R extends ApiResult> R withTimeRange(R result, long start, long end) {
        result.putAttribute("start", new Date(start));
        result.putAttribute("end", new Date(end));
        return result;
    }
}
