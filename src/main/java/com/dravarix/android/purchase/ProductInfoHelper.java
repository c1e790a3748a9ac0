package com.dravarix.android.purchase;

import android.content.Context;

import com.android.vending.billing.BillingService;

/**
 * Asks the billing service for a product's details and whether the user owns it. Answers come on
 * the main thread.
 */
public class ProductInfoHelper {

    public interface GetProductInfoListener {
        void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased);

        void onGetInfoFailed();
    }

    public ProductInfoHelper(Context context) {
    }

    /**
     * Starts the billing set-up and reports its result to listener.
     */
    public void setListener(IabHelper.OnIabSetupFinishedListener listener) {
        BillingService.connect((response, owned) -> listener.onIabSetupFinished(new IabResult(response)));
    }

    public void getProductInfo(String sku, boolean isSubscription, GetProductInfoListener listener) {
        BillingService.query(sku, (response, owned) -> {
            if (response == BillingService.RESULT_OK) {
                listener.onGetInfoSuccess(new SkuDetails(), owned);
            } else {
                listener.onGetInfoFailed();
            }
        });
    }

    /**
     * The billing service holds no connection here, so there is nothing to release.
     */
    public void disposeIabHelper() {
    }
}
