package com.torrenex.shared.result;

import com.torrenex.data.transactions.EndUserData;

/**
 * The end-user transactions of a cursor's window.
 */
public class EndUserResult extends ApiResult {

    private final EndUserData data;

    public EndUserResult(EndUserData data) {
        this.data = data;
    }

    public EndUserData getData() {
        return data;
    }
}
