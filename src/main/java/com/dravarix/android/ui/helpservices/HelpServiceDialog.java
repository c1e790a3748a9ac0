/*
 * Shows one help dialog at a time and keeps its state in static fields. showDialog dismisses any
 * earlier dialog, inflates the help layout into a new untitled dialog and shows it. It then calls
 * initViews, which adds one tab and one page for each HelpServicesTab whose filtered items are not
 * empty. dismissDialog closes the dialog and nulls every field.
 */
package com.dravarix.android.ui.helpservices;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.R;
import com.dravarix.android.models.HelpItem;
import com.dravarix.android.ui.base.TabViewSwitcher;

import java.util.List;

public class HelpServiceDialog {
    private static Dialog mDialog;
    private static View mHelpServiceLayout;
    private static TabViewSwitcher mScreenContainer;
    private static TabLayout mTabLayout;
    private static HelpServicesState mState;
    private static Context mContext;
    private static Button mCancelButton;

    public static Dialog showDialog(Context context, HelpServicesState state) {
        // Clears any dialog still open, so the static fields are not left pointing at the previous
        // one.
        dismissDialog();
        mState = state;
        mContext = context;
        mHelpServiceLayout = LayoutInflater.from(mContext).inflate(R.layout.screen_help_services, null);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(mHelpServiceLayout);
        mDialog.setCancelable(true);
        // Back cancels the dialog, but a touch outside it does not.
        mDialog.setCanceledOnTouchOutside(false);
        // A dialog closed with Back releases the shared fields, as the cancel button does.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A callback from a dialog that a later showDialog has already replaced finds a
                // different mDialog and does nothing.
                if (dialog == mDialog) {
                    dismissDialog();
                }
            }
        });
        mDialog.show();
        // Must come after the assignments above, because initViews reads mHelpServiceLayout,
        // mState and mContext.
        initViews(state);
        return mDialog;
    }

    protected static void initViews(HelpServicesState state) {
        mScreenContainer = mHelpServiceLayout.findViewById(R.id.tvs_container);
        mTabLayout = mHelpServiceLayout.findViewById(R.id.tbl_tabs);
        mCancelButton = mHelpServiceLayout.findViewById(R.id.btn_cancel_help);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        // Tabs are added in this fixed order, and each tab is added together with its page, so tab
        // i and page i belong together. A tab with no items gets neither a tab nor a page.
        setViewFor(HelpServicesTab.PURPOSE);
        setViewFor(HelpServicesTab.AUDITOR_PERSPECTIVE);
        setViewFor(HelpServicesTab.HOW_TO_IMPLEMENT);
        // Child 0 of a TabLayout is its strip of tab views; with one tab or none, the bar is
        // hidden and only the single page, if there is one, remains.
        if (((LinearLayout) mTabLayout.getChildAt(0)).getChildCount() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        }
        for (int i = 0; i < ((LinearLayout) mTabLayout.getChildAt(0)).getChildCount(); i++) {
            ((LinearLayout) mTabLayout.getChildAt(0)).getChildAt(i).setPadding(0, 0, 0, 0);
        }
        // Runs only after every tab and page exists, so both sides hold the same count.
        mScreenContainer.attachTo(mTabLayout);
    }

    private static void setViewFor(HelpServicesTab tab) {
        List<HelpItem> helpItems = HelpItem.filterForType(mState.getHelpItems(), tab);
        if (helpItems != null && !helpItems.isEmpty()) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(R.layout.view_help_service_tab).setText(tab.getTextResId()).setTag(tab));
            mScreenContainer.addView(tab.createView(mContext, helpItems));
        }
    }

    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
        mHelpServiceLayout = null;
        mScreenContainer = null;
        mTabLayout = null;
        mState = null;
        mContext = null;
        mCancelButton = null;
    }
}
