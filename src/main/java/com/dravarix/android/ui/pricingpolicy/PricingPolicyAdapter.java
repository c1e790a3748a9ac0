/*
 * Supplies the four pricing pages to the activity's ViewPager, creating a view for each position
 * when the pager asks and removing it when the pager drops it. The pro and cloud views receive the
 * activity's purchase listener and the user's current tier, both given once at construction. The
 * basic and compare views get only a context.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.dravarix.android.purchase.SkuDetails;

class PricingPolicyAdapter extends PagerAdapter {

    private Activity mActivity;
    private OnPurchaseProductClickListener mOnPurchaseProductClickListener;
    private SkuDetails mPremiumInfo;
    private SkuDetails mCloudInfoMonthly, mCloudInfoYearly;
    /**
     * Page index of the user's highest tier as chosen by PricingPolicyActivity (1, 2 or 3).
     */
    private int mActiveVersion;

    public PricingPolicyAdapter(SkuDetails premiumInfo, SkuDetails cloudInfoMonthly, SkuDetails cloudInfoYearly, OnPurchaseProductClickListener onPurchaseProductClickListener,
                                Activity activity, int activeVersion) {
        mPremiumInfo = premiumInfo;
        mCloudInfoMonthly = cloudInfoMonthly;
        mCloudInfoYearly = cloudInfoYearly;
        mOnPurchaseProductClickListener = onPurchaseProductClickListener;
        mActivity = activity;
        mActiveVersion = activeVersion;
    }

    @Override
    public int getCount() {
        // Fixed count; positions 0 to 3 line up with the activity's PAGE_ constants.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LinearLayout layout;
        // Any position without its own case, including 0, gets the basic view.
        switch (position) {
            case 1:
                layout = new PremiumPricingPolicyView(collection.getContext());
                ((PremiumPricingPolicyView) layout).setOnPurchaseProductClickListener(mOnPurchaseProductClickListener);
                ((PremiumPricingPolicyView) layout).setActiveVersion(mActiveVersion);
                break;
            case 2:
                layout = new CloudPricingPolicyView(collection.getContext());
                // 3 is PAGE_COMPARE_VERSION, which the activity picks when a subscription is
                // active; only then is the cloud view marked active.
                if(mActiveVersion == 3){
                    ((CloudPricingPolicyView) layout).setActiveVersion();
                }
                ((CloudPricingPolicyView) layout).setOnPurchaseProductClickListener(mOnPurchaseProductClickListener);
                break;
            case 3:
                layout = new CompareVersionsView(collection.getContext());
                break;
            default:
                layout = new BasicPricingPolicyView(collection.getContext());
                break;
        }

        // The view is added to the container and returned as the page key, so isViewFromObject can
        // match it by identity.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The object here is the view that instantiateItem added and returned.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
