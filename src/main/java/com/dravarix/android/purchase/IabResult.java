/*
 * Wraps one billing service response code, and only a code equal to RESULT_OK counts as success.
 */
package com.dravarix.android.purchase;

import com.android.vending.billing.BillingService;

/**
 * A billing service response code.
 */
public class IabResult {

    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == BillingService.RESULT_OK;
    }
}
