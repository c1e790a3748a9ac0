/*
 * Pricing card for the cloud product. It inflates its layout, wires the description toggle, the
 * underlined terms and data policy links and the subscribe button, and hands purchases to an
 * OnPurchaseProductClickListener. The host must call setOnPurchaseProductClickListener before the
 * subscribe button is tapped, because the click handler calls the listener directly.
 * setActiveVersion replaces the subscribe button with the active label. The link handlers read the
 * app language at click time, so a language change applies from the next tap.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.ui.base.IntentUtil;

public class CloudPricingPolicyView extends LinearLayout {
    private TextView mSubscribeCloud;
    private TextView mTermsText;
    private TextView mDataPolicyText;
    private TextView mCloudDescText;
    private ImageView mInfoIcon;
    private Context mContext;
    private OnPurchaseProductClickListener mOnPurchaseProductClickListener;
    /**
     * Tracks whether the description is expanded. Each tap on the info icon flips it.
     */
    private boolean mIsTextExpanded = false;

    public CloudPricingPolicyView(Context context) {
        super(context);
        initView(context);
    }

    public CloudPricingPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CloudPricingPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_cloud_pricing_policy, this, true);
        mContext = context;
        mTermsText = findViewById(R.id.txv_terms_of_use);
        mDataPolicyText = findViewById(R.id.txv_data_policy_cloud);
        mCloudDescText = findViewById(R.id.txv_cloud_desc);
        String cloudDesc = context.getString(R.string.cloud_version_desc);
        mInfoIcon = findViewById(R.id.ic_more_cloud_info);
        // The info icon is made visible only when the description is longer than 120 characters.
        // For example, a 150-character text shows the icon, while a 100-character text leaves it
        // as the layout set it.
        if (cloudDesc.length() > 120) {
            mInfoIcon.setVisibility(VISIBLE);
        }
        mInfoIcon = findViewById(R.id.ic_more_cloud_info);
        mInfoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTextExpanded = !mIsTextExpanded;
                // Expanded shows up to 99 lines and collapsed goes back to 3, so two taps restore
                // the starting state.
                mCloudDescText.setMaxLines(mIsTextExpanded ? 99 : 3);
            }
        });

        SpannableString termsOfUse = new SpannableString(context.getString(R.string.terms_of_use));
        // The underline spans the whole string, from 0 to its length, and is applied before the
        // text is set.
        termsOfUse.setSpan(new UnderlineSpan(), 0, termsOfUse.length(), 0);
        mTermsText.setText(termsOfUse);

        SpannableString dataPolicy = new SpannableString(context.getString(R.string.data_policy));
        dataPolicy.setSpan(new UnderlineSpan(), 0, dataPolicy.length(), 0);
        mDataPolicyText.setText(dataPolicy);

        mTermsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language code comes from the locale in the saved settings and is inserted
                // into the page path, so each language opens its own page.
                String language = App.getSettingsStore().getLanguage().getLocale().getLanguage();
                IntentUtil.openUrl(context, "https://app.example/pages/" + language + "/terms-of-use.html");
            }
        });

        mDataPolicyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String language = App.getSettingsStore().getLanguage().getLocale().getLanguage();
                IntentUtil.openUrl(context, "https://app.example/pages/" + language + "/data-policy.html");
            }
        });

        mSubscribeCloud = findViewById(R.id.txv_subscribe_cloud);
        mSubscribeCloud.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPurchaseProductClickListener.purchaseCloud("ifs_auditmanager_cloud");
            }
        });
    }

    public void setOnPurchaseProductClickListener(OnPurchaseProductClickListener listener) {
        mOnPurchaseProductClickListener = listener;
    }

    public void setActiveVersion() {
        mSubscribeCloud.setVisibility(View.GONE);
        findViewById(R.id.txv_cloud_active).setVisibility(View.VISIBLE);
    }
}
