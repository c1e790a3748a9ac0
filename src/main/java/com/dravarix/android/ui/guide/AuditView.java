/*
 * Guide page view for pager index 0 that inflates the view_guide_audit layout into itself, so the
 * layout's contents become its children. GuideAdapter builds it in code with the one-argument
 * constructor.
 */
package com.dravarix.android.ui.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dravarix.android.R;

public class AuditView extends LinearLayout {
    public AuditView(Context context) {
        super(context);
        initView(context);
    }

    public AuditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AuditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor calls this, so the view fills itself whether it is created in code or
     * inflated from XML.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_guide_audit, this, true);
    }
}
