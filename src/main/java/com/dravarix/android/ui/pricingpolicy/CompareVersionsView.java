/*
 * Static comparison panel that only inflates the version comparison layout into this LinearLayout.
 * It keeps no state and adds no listeners. Each of the three constructors calls initView, so
 * creation in code and from XML gives the same view.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dravarix.android.R;

public class CompareVersionsView extends LinearLayout {
    public CompareVersionsView(Context context) {
        super(context);
        initView(context);
    }

    public CompareVersionsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CompareVersionsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_version_comparing, this, true);
    }
}
