/*
 * Inflates a row layout into this view and fills its two text fields from a Plan, with a title and
 * a completion time. Every constructor calls init, which keeps the context and finds the text
 * views, so init must run before setData can use them.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Plan;

public class CompletedPlanItemView extends LinearLayout {

    private Context mContext;

    private TextView mTxvTitle;
    private TextView mTxvTime;

    public CompletedPlanItemView(Context context) {
        super(context);
        init(context);
    }

    public CompletedPlanItemView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(context);
    }

    public CompletedPlanItemView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_completed_plan_list_item, this, true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTxvTitle = findViewById(R.id.txv_plan_title);
        mTxvTime = findViewById(R.id.txv_completion_time);
    }

    public void setData(Plan plan) {

        // A null plan leaves the views unchanged.
        if (plan != null) {
            // The title comes from the audit's name when an audit exists, otherwise from the plan
            // name, and stays null when neither is present.
            String planTitle = null;

            if (plan.getAudit() != null) {
                planTitle = plan.getAudit().getName();
            } else if (plan.getPlanName() != null) {
                planTitle = plan.getPlanName();
            }

            mTxvTitle.setText(planTitle);

            // The completed_at string resource is used as a format pattern, and the plan's
            // formatted end date is filled into it.
            String completionTime = String.format(mContext.getString(R.string.completed_at), plan.getFormattedEndDate());
            mTxvTime.setText(completionTime);
        }
    }
}
