package com.dravarix.android.purchase;

/**
 * Holds the billing set-up callback shared by the purchase helpers and their callers.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
}
