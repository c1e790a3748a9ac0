/*
 * Static view that inflates the basic pricing policy layout into this LinearLayout as its
 * children, with no state or listeners. All three constructors end in initView, whether the view
 * is created in code or from XML, with or without a default style.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dravarix.android.R;

public class BasicPricingPolicyView extends LinearLayout {
    public BasicPricingPolicyView(Context context) {
        super(context);
        initView(context);
    }

    public BasicPricingPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BasicPricingPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_basic_pricing_policy, this, true);
    }
}
