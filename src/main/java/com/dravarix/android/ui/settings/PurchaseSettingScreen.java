/*
 * Shows whether the pro and cloud purchases are active and lets the user open pricing details or
 * restore earlier purchases. Restoring runs as a chain of callbacks: billing setup, then a query
 * for the pro product, then one for the cloud product. Each step starts the next only on success.
 * The results are written into SettingsStore as the premium and subscription flags, and a failure
 * at any step ends in onRestoreFailed. The loader overlay shown on tap is removed by whichever end
 * the chain reaches.
 */
package com.dravarix.android.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.purchase.IabHelper;
import com.dravarix.android.purchase.IabResult;
import com.dravarix.android.purchase.ProductInfoHelper;
import com.dravarix.android.purchase.SkuDetails;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.navbar.NavBarScreen;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;

public class PurchaseSettingScreen extends NavBarScreen<View, Void> {

    private LoaderLayout mLoaderLayout;
    /**
     * Created anew on every restore tap; stays null if restore was never tapped, which
     * onDestroyView checks before disposing.
     */
    private ProductInfoHelper mProductInfoHelper;
    private boolean mMonthlySubscriptionPurchased;

    public PurchaseSettingScreen(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, Void argument) {
        return inflateLayout(R.layout.screen_purchase_settings);
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.purchases);
    }

    @Override
    protected void onViewCreated(View view, Void argument) {
        super.onViewCreated(view, argument);
        mLoaderLayout = view.findViewById(R.id.ldl_loader);
        TextView txvProText = view.findViewById(R.id.txv_purchase_pro_settings);
        TextView txvCloudText = view.findViewById(R.id.txv_purchase_cloud_settings);
        SettingsStore settingsStore = App.getSettingsStore();
        // These labels reflect the flags at view creation; after a successful restore the activity
        // restart rebuilds them.
        txvProText.setText(settingsStore.isPremiumEnabled() ? R.string.msg_pro_already_purchased : R.string.msg_buy_pro);
        txvCloudText.setText(settingsStore.isSubscriptionEnabled() ? R.string.msg_cloud_already_purchased : R.string.msg_buy_cloud);
        view.findViewById(R.id.ll_pro_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(PricingPolicyActivity.createIntent(getContext(), 1));
            }
        });

        view.findViewById(R.id.ll_cloud_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(PricingPolicyActivity.createIntent(getContext(), 2));
            }
        });

        view.findViewById(R.id.btn_restore_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay stays up until onRestoreSuccess or onRestoreFailed calls
                // showContents.
                mLoaderLayout.showProgressOverContent();
                restorePurchase();
            }
        });
    }

    private void restorePurchase() {
        mProductInfoHelper = new ProductInfoHelper(getContext());
        IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // The pro query passes false here, while the cloud query later passes true for
                    // the same parameter.
                    mProductInfoHelper.getProductInfo("ifs_auditmanager_pro",
                            false, new GetPremiumInfoListener());
                } else {
                    onRestoreFailed();
                }
            }
        };
        // The setup outcome arrives through this listener; no product is queried until it reports
        // success.
        mProductInfoHelper.setListener(listener);
    }

    private void onRestoreSuccess() {
        mLoaderLayout.showContents();
        SettingsStore settingsStore = App.getSettingsStore();
        // Both flags are read after the chain has written them; if neither is set the user gets a
        // message, otherwise the activity restarts so the screens read the new flags.
        if (!settingsStore.isPremiumEnabled() && !settingsStore.isSubscriptionEnabled())
            App.showUIMessage(getContext(), R.string.msg_no_purchase);
        else
            IntentUtil.restartActivity(getActivity());
    }

    private void onRestoreFailed() {
        mLoaderLayout.showContents();
        App.showUIMessage(getContext(), R.string.unable_to_restore);
    }

    private class GetPremiumInfoListener implements ProductInfoHelper.GetProductInfoListener {

        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased) {
            // The premium flag is overwritten with the query result, so a false result also clears
            // an earlier true.
            App.getSettingsStore().setPremiumEnabled(purchased);
            mProductInfoHelper.getProductInfo("ifs_auditmanager_cloud", true,
                    new GetCloudInfoListenerMonthly());
        }

        @Override
        public void onGetInfoFailed() {
            onRestoreFailed();
        }
    }
    private class GetCloudInfoListenerMonthly implements ProductInfoHelper.GetProductInfoListener {

        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased) {
            mMonthlySubscriptionPurchased = purchased;
            // The subscription flag follows the same rule; onRestoreSuccess runs only after both
            // products were queried successfully.
            App.getSettingsStore().setSubscriptionEnabled(purchased);
            onRestoreSuccess();
        }

        @Override
        public void onGetInfoFailed() {
            onRestoreFailed();
        }
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Ties the billing helper's lifetime to this view, so no helper outlives the screen it was
        // created for.
        if (mProductInfoHelper != null)
            mProductInfoHelper.disposeIabHelper();
    }
}
