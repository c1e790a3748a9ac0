// Stand-in for Google Play's billing service (the store is not part of this build). It answers unpaid,
// as the store does for a user who has bought nothing: set-up succeeds, a product's details come back
// not owned, a purchase does not go through. Only test code can make it paid, by putting SKUs into the
// package-private OWNED set from a class in this package.
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers each request later on the main thread, as the store's answers arrive.
 */
public final class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * SKUs the user owns. Empty means unpaid.
     */
    static final Set<String> OWNED = new HashSet<>();

    public interface Callback {
        /**
         * response is one of the RESULT_* codes; owned says whether the user owns the SKU asked about.
         */
        void onResponse(int response, boolean owned);
    }

    public static void connect(Callback callback) {
        answer(callback, RESULT_OK, false);
    }

    public static void query(String sku, Callback callback) {
        answer(callback, RESULT_OK, OWNED.contains(sku));
    }

    /**
     * An owned SKU is already owned; any other purchase does not go through.
     */
    public static void buy(String sku, Callback callback) {
        boolean owned = OWNED.contains(sku);
        answer(callback, owned ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE, owned);
    }

    private static void answer(Callback callback, int response, boolean owned) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response, owned));
    }
}
