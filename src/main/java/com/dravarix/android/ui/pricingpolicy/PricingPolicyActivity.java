/*
 * Shows a swipeable pricing screen for the basic, pro and cloud tiers and starts the purchase of
 * either paid tier. onCreate shows a progress overlay and waits for in-app billing setup. A chain
 * of listeners then fetches the pro product details and the cloud details in turn; only after both
 * arrive does showPricingPolicy build the pager, and any failure makes showErrorMessage replace it
 * with a message. Page changes feed setPagerView, which relabels the bottom buttons for the next
 * page. Purchases go through PurchaseHelper or SubscriptionHelper after a login check, and success
 * stores the tier flag and restarts MainActivity as the root screen.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.User;
import com.dravarix.android.purchase.IabHelper;
import com.dravarix.android.purchase.IabResult;
import com.dravarix.android.purchase.ProductInfoHelper;
import com.dravarix.android.purchase.PurchaseHelper;
import com.dravarix.android.purchase.SkuDetails;
import com.dravarix.android.purchase.SubscriptionHelper;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncService;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.base.circlepager.CirclePageIndicator;

public class PricingPolicyActivity extends AppCompatActivity implements OnPurchaseProductClickListener {

    /**
     * Intent extra naming the page to open first; showPricingPolicy reads it back and falls back
     * to PAGE_BASIC_VERSION when it is absent.
     */
    private static final String KEY_PAGE_NUMBER = "page_number";
    /**
     * Page indices that match the positions PricingPolicyAdapter builds: 0 basic, 1 pro, 2 cloud,
     * 3 compare. PAGE_COMPARE_VERSION + 1 is used as a target one past the last page, meaning
     * there is no next page.
     */
    public static final int PAGE_BASIC_VERSION = 0;
    public static final int PAGE_PRO_VERSION = 1;
    public static final int PAGE_CLOUD_VERSION = 2;
    public static final int PAGE_COMPARE_VERSION = 3;
    private TextView mTxvErrorMessage;
    private LoaderLayout mLoaderLayout;
    /**
     * Product details filled in by the listener chain, then handed to the adapter in
     * showPricingPolicy.
     */
    private SkuDetails mPremiumInfo;
    private SkuDetails mCloudInfoMonthly, mCloudInfoYearly;
    private ViewPager viewPager;
    private CirclePageIndicator circlePageIndicator;
    private ImageView mCloseIcon;
    private Button mPricingPolicyButton, mCompareButton;

    private ProductInfoHelper mProductInfoHelper;
    private PurchaseHelper mPurchaseHelper;
    private SubscriptionHelper mSubscriptionHelper;
    /**
     * Highest tier the user already has, as a page index: 3 with a subscription, 2 with premium,
     * otherwise 1; passed to the adapter.
     */
    private int mActiveVersion;

    /**
     * pageNumber should be one of the PAGE_ constants, since it becomes the pager's first page.
     */
    public static Intent createIntent(Context context, int pageNumber) {
        Intent intent = new Intent(context, PricingPolicyActivity.class);
        intent.putExtra(KEY_PAGE_NUMBER, pageNumber);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing_policy);

        mTxvErrorMessage = findViewById(R.id.txv_error_message);
        mLoaderLayout = findViewById(R.id.ldl_loader);
        mPricingPolicyButton = findViewById(R.id.btn_pricing_policy);
        mCompareButton = findViewById(R.id.btn_compare_versions);
        // The progress overlay stays until the product lookups end in showPricingPolicy or
        // showErrorMessage.
        mLoaderLayout.showProgressOverContent();
        mProductInfoHelper = new ProductInfoHelper(this);
        // Runs when billing setup finishes: success starts the lookup chain with the pro product,
        // and failure shows the error text instead of the pager.
        IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mProductInfoHelper.getProductInfo("ifs_auditmanager_pro", false, new GetPremiumInfoListener());
                } else {
                    showErrorMessage();
                }
            }
        };

        mProductInfoHelper.setListener(listener);
        // Both purchase helpers are created up front so onDestroy can dispose all three helpers.
        mPurchaseHelper = new PurchaseHelper(this, null);
        mSubscriptionHelper = new SubscriptionHelper(this, null);
        mCloseIcon = findViewById(R.id.ic_close_pricing_policy);
        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Called once the pro and monthly cloud details are loaded; swaps the loader for the pager,
     * picks the active tier, builds the adapter and wires up the indicator and buttons.
     */
    private void showPricingPolicy() {
        mLoaderLayout.showContents();
        viewPager = findViewById(R.id.pricing_policy_pager);
        mTxvErrorMessage.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        // The checks go from the highest tier down, so a user with both flags set counts as
        // subscribed (index 3).
        if (App.getSettingsStore().isSubscriptionEnabled()) {
            mActiveVersion = PAGE_COMPARE_VERSION;
        } else if (App.getSettingsStore().isPremiumEnabled()) {
            mActiveVersion = PAGE_CLOUD_VERSION;
        } else if (!App.getSettingsStore().isPremiumEnabled()) {
            mActiveVersion = PAGE_PRO_VERSION;
        }
        viewPager.setAdapter(new PricingPolicyAdapter(mPremiumInfo, mCloudInfoMonthly, mCloudInfoYearly, this, this, mActiveVersion));
        mCompareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 4 is past the last page (3); ViewPager clamps it to the last page, so this
                // jumps to the compare page.
                viewPager.setCurrentItem(PAGE_COMPARE_VERSION + 1);
            }
        });
        circlePageIndicator = findViewById(R.id.pager_indicator);
        circlePageIndicator.setFillColor(ContextCompat.getColor(this, R.color.colorBlack));
        circlePageIndicator.setStrokeColor(ContextCompat.getColor(this, R.color.colorGrayLight));
        circlePageIndicator.setStrokeWidth(2);
        circlePageIndicator.setPageColor(ContextCompat.getColor(this, R.color.colorGrayLight));
        circlePageIndicator.setRadius(16f);
        circlePageIndicator.setSnap(false);
        circlePageIndicator.setCentered(true);
        circlePageIndicator.setOrientation(LinearLayout.HORIZONTAL);
        circlePageIndicator.setViewPager(viewPager);
        // Opens on the page from the launch intent, or on the basic page when the extra is absent.
        circlePageIndicator.setCurrentItem(getIntent().getIntExtra(KEY_PAGE_NUMBER, PAGE_BASIC_VERSION));
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page maps to the page after it, so the button on page p leads to p + 1. For
                // example, on the pro page (1) the button reads cloud_subscription and moves to
                // page 2, while the compare page (3) maps to 4, which hides both buttons.
                switch (position) {
                    case PAGE_BASIC_VERSION:
                        setPagerView(PAGE_PRO_VERSION);
                        break;
                    case PAGE_PRO_VERSION:
                        setPagerView(PAGE_CLOUD_VERSION);
                        break;
                    case PAGE_CLOUD_VERSION:
                        setPagerView(PAGE_COMPARE_VERSION);
                        break;
                    case PAGE_COMPARE_VERSION:
                        setPagerView(PAGE_COMPARE_VERSION + 1);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Sets the buttons for the starting page straight away instead of waiting for a page
        // change.
        setPagerView(viewPager.getCurrentItem() + 1);
    }

    /**
     * Hides the pager and shows the fixed unable_to_find_data text; every failed setup or lookup
     * step ends here.
     */
    private void showErrorMessage() {
        mLoaderLayout.showContents();
        mTxvErrorMessage.setVisibility(View.VISIBLE);
        mTxvErrorMessage.setText(R.string.unable_to_find_data);
        findViewById(R.id.pricing_policy_pager).setVisibility(View.GONE);
    }

    /**
     * targetView is the page the main button leads to, one past the page on screen. The method
     * sets text and visibility for both buttons, then rebinds the main button's click on every
     * call so the click always uses the latest target. A target past the last page makes the click
     * finish the activity. Targets outside 1 to 4 leave the buttons unchanged but still rebind the
     * click.
     */
    public void setPagerView(final int targetView) {

        switch (targetView) {
            case PAGE_PRO_VERSION:
                mPricingPolicyButton.setText(getString(R.string.go_to_pro));
                mPricingPolicyButton.setVisibility(View.VISIBLE);
                mCompareButton.setVisibility(View.VISIBLE);
                break;
            case PAGE_CLOUD_VERSION:
                mPricingPolicyButton.setText(getString(R.string.cloud_subscription));
                mPricingPolicyButton.setVisibility(View.VISIBLE);
                mCompareButton.setVisibility(View.VISIBLE);
                break;
            // From the cloud page the main button is hidden and only the compare button stays.
            case PAGE_COMPARE_VERSION:
                mPricingPolicyButton.setVisibility(View.GONE);
                mCompareButton.setVisibility(View.VISIBLE);
                break;
            case PAGE_COMPARE_VERSION + 1:
                mCompareButton.setVisibility(View.GONE);
                mPricingPolicyButton.setVisibility(View.GONE);
                break;
        }
        mPricingPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (targetView == PAGE_COMPARE_VERSION + 1) {
                    finish();
                } else {
                    viewPager.setCurrentItem(targetView);
                }
            }
        });
    }

    @Override
    public void purchasePremium() {
        // Nothing happens unless the user is logged in; otherwise ensureUserLogin shows its own
        // dialog.
        if (ensureUserLogin()) {
            mPurchaseHelper.buyProduct(this, "ifs_auditmanager_pro", new PurchaseHelper.OnPurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    // An already-owned product is handled like a new purchase: the premium flag is
                    // stored, the app restarts at MainActivity as root, and this screen closes.
                    App.getSettingsStore().setPremiumEnabled(true);
                    IntentUtil.startRootActivity(PricingPolicyActivity.this, MainActivity.class);
                    finish();
                }

                @Override
                public void onAlreadyPurchased() {
                    App.getSettingsStore().setPremiumEnabled(true);
                    IntentUtil.startRootActivity(PricingPolicyActivity.this, MainActivity.class);
                    finish();
                }

                @Override
                public void onPurchaseFailed(String message) {
                    // Falls back to the generic unknown_error text when the helper gives no
                    // message, so the user always sees some text.
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.unknown_error);
                    }
                    App.showUIMessage(PricingPolicyActivity.this, message);
                }
            });
        }
    }

    @Override
    public void purchaseCloud(String skuName) {
        if (ensureUserLogin()) {
            mSubscriptionHelper.buyProduct(this, skuName, new SubscriptionHelper.OnPurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    onCloudPurchaseSuccess();
                }

                @Override
                public void onAlreadyPurchased() {
                    onCloudPurchaseSuccess();
                }

                @Override
                public void onPurchaseFailed(String message) {
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.unknown_error);
                    }
                    App.showUIMessage(PricingPolicyActivity.this, message);
                }
            });
        }
    }

    /**
     * Stores the subscription flag before starting DataSyncService, then restarts at MainActivity
     * as root and closes this screen.
     */
    private void onCloudPurchaseSuccess() {
        App.getSettingsStore().setSubscriptionEnabled(true);
        Intent cloudSyncServiceIntent = new Intent(this, DataSyncService.class);
        startService(cloudSyncServiceIntent);
        IntentUtil.startRootActivity(this, MainActivity.class);
        finish();
    }

    /**
     * Returns true at once for a logged-in user. Otherwise it shows a confirmation dialog and
     * returns false without waiting; confirming the dialog finishes this activity, and cancelling
     * leaves it open.
     */
    private boolean ensureUserLogin() {
        if (User.isUserLoggedIn()) {
            return true;
        }
        UiUtil.showConfirmationDialog(this, null, getString(R.string.login_alert),
                getString(R.string.login), getString(R.string.cancel), new UiUtil.ConfirmCallback() {
                    @Override
                    public void onConfirmResult(boolean result) {
                        if (result) {
                            finish();
                        }
                    }
                });
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connections of all three helpers created in onCreate.
        super.onDestroy();
        mProductInfoHelper.disposeIabHelper();
        mPurchaseHelper.disposeIabHelper();
        mSubscriptionHelper.disposeIabHelper();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mPurchaseHelper.handleActivityResult(requestCode, resultCode, data) ||
                !mSubscriptionHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the lookup chain: stores the pro details, then requests the cloud product.
     * Failure here ends the chain with the error message.
     */
    private class GetPremiumInfoListener implements ProductInfoHelper.GetProductInfoListener {

        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased) {
            mPremiumInfo = skuDetails;
            mProductInfoHelper.getProductInfo("ifs_auditmanager_cloud", true, new GetMonthlyCloudInfoListener());
        }

        @Override
        public void onGetInfoFailed() {
            showErrorMessage();
        }
    }

    /**
     * Second and last step of the chain: stores the monthly cloud details and builds the pager.
     */
    private class GetMonthlyCloudInfoListener implements ProductInfoHelper.GetProductInfoListener {

        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased) {
            mCloudInfoMonthly = skuDetails;
            showPricingPolicy();
        }

        @Override
        public void onGetInfoFailed() {
            showErrorMessage();
        }
    }

    /**
     * Works like the monthly step, but fills mCloudInfoYearly before building the pager.
     */
    private class GetYearlyCloudInfoListener implements ProductInfoHelper.GetProductInfoListener {

        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean purchased) {
            mCloudInfoYearly = skuDetails;
            showPricingPolicy();
        }

        @Override
        public void onGetInfoFailed() {
            showErrorMessage();
        }
    }
}
