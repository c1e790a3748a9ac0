/*
 * Inflates a premium badge layout into itself and makes the whole view a button that opens the
 * pricing screen with argument 1. Every constructor ends in initView, so the view behaves the same
 * whether it is built in code or from XML. setFeatureName fills in the label afterwards.
 */
package com.dravarix.android.ui.premiumindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;

public class PremiumIndicatorView extends FrameLayout implements View.OnClickListener {
    public PremiumIndicatorView(Context context) {
        super(context);
        initView(context);
    }

    public PremiumIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PremiumIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_premium, this, true);
        setOnClickListener(this);
    }

    public void setFeatureName(String featureName) {
        // Looks the label up on each call instead of caching it. The label exists once initView
        // has inflated the layout.
        TextView txvName = findViewById(R.id.txv_feature_name);
        txvName.setText(featureName);
    }

    @Override
    public void onClick(View v) {
        getContext().startActivity(PricingPolicyActivity.createIntent(getContext(), 1));
    }
}
