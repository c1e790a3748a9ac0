package com.dravarix.android.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;

/**
 * Buys an in-app product. The billing service answers the purchase directly on the main thread,
 * so no activity result is ever pending.
 */
public class PurchaseHelper {

    public interface OnPurchaseListener {
        void onPurchaseSuccess();

        void onAlreadyPurchased();

        void onPurchaseFailed(String message);
    }

    /**
     * Every caller passes a null setupListener; it is not used.
     */
    public PurchaseHelper(Context context, IabHelper.OnIabSetupFinishedListener setupListener) {
    }

    /**
     * A failure passes no message, so callers show their own text.
     */
    public void buyProduct(Activity activity, String sku, OnPurchaseListener listener) {
        BillingService.buy(sku, (response, owned) -> {
            if (response == BillingService.RESULT_OK) {
                listener.onPurchaseSuccess();
            } else if (response == BillingService.RESULT_ITEM_ALREADY_OWNED) {
                listener.onAlreadyPurchased();
            } else {
                listener.onPurchaseFailed(null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The billing service holds no connection here, so there is nothing to release.
     */
    public void disposeIabHelper() {
    }
}
