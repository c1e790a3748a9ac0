/*
 * Guide page view for pager index 1 that inflates view_guide_planer into itself, so the layout
 * becomes its content.
 */
package com.dravarix.android.ui.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dravarix.android.R;

public class PlanerView extends LinearLayout {
    public PlanerView(Context context) {
        super(context);
        initView(context);
    }

    public PlanerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlanerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

    }

    /**
     * Shared by all three constructors, so code-built and XML-built instances get the same
     * children.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_guide_planer, this, true);
    }
}
