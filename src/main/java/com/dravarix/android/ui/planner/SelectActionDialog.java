/*
 * Runs a two-step picker dialog. Step 1 lists audits loaded asynchronously, and tapping an audit
 * that has actions switches to step 2, which lists that audit's actions for the user to toggle.
 * The add button passes the chosen actions to the caller's callback and closes the dialog. State
 * lives in static fields, and showDialog runs init, show and loadAudits in that order. One adapter
 * and one recycler serve both steps, with their items replaced on each switch. Dismissing the
 * tracked dialog runs releaseState, which clears every static reference.
 */
package com.dravarix.android.ui.planner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.action.ActionItem;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectActionDialog {
    private static List<Audit> mAudits;
    private static View mLayout;
    private static Context mContext;
    private static Activity mActivity;
    private static Dialog mDialog;
    private static TextView mActionProgress;
    private static TextView mAuditProgress;
    private static TextView mTxvInstruction;
    private static ImageView mCloseIcon;
    private static ImageView mBackIcon;
    private static Button mBtnAddAction;
    private static LinearLayout mEmptyLayout;
    private static TextView mTxvEmptyState;
    private static ImageView mImvEmptyState;
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static AsyncCall<List<Audit>> mLoadAuditsCall;
    private static SwipeRefreshLayout mSwipeRefreshLayout;
    private static StatusRecyclerView mRecycler;
    /**
     * 1 shows the audit list and 2 the action list; setCurrentStep(3) only closes the dialog.
     */
    private static int mCurrentStep;
    /**
     * Actions picked in this session that are not yet in the plan. Choices made under one audit
     * remain when another audit is opened.
     */
    private static List<Action> mActions;
    private static Plan mPlan;
    private static OnActionSelected mOnActionSelected;
    private static List<SectionHeaderItem> mSectionHeader;

    /**
     * Both dots are bounded to the grey dot's intrinsic size so the indicator keeps its size when
     * they swap. setCompoundDrawables draws with the bounds already set rather than measuring the
     * drawables.
     */
    private static void setCurrentStep(int currentStep) {
        mCurrentStep = currentStep;
        Drawable greyDrawable = ContextCompat.getDrawable(mActivity, R.drawable.default_dot);
        int height = greyDrawable.getIntrinsicHeight();
        int width = greyDrawable.getIntrinsicWidth();
        greyDrawable.setBounds(0, 0, width, height);
        Drawable greenDrawable = ContextCompat.getDrawable(mActivity, R.drawable.selected_dot);
        greenDrawable.setBounds(0, 0, width, height);
        switch (currentStep) {
            // Returning to step 1 hides the recycler, re-enables the pull-to-refresh that
            // showActions turned off, and reloads the audits from scratch.
            case 1:
                mRecycler.setVisibility(View.GONE);
                mSwipeRefreshLayout.setEnabled(true);
                loadAudits();
                mAuditProgress.setCompoundDrawables(null, null, null, greenDrawable);
                mActionProgress.setCompoundDrawables(null, null, null,
                        greyDrawable);
                mTxvInstruction.setText(R.string.select_audit);
                mBackIcon.setVisibility(View.GONE);
                mBtnAddAction.setVisibility(View.GONE);
                break;
            case 2:
                mAuditProgress.setCompoundDrawables(null, null, null, greyDrawable);
                mActionProgress.setCompoundDrawables(null, null, null, greenDrawable);
                mTxvInstruction.setText(R.string.select_action);
                mBackIcon.setVisibility(View.VISIBLE);
                mBtnAddAction.setVisibility(View.VISIBLE);
                // The button is white while nothing is chosen and blue otherwise, the same rule
                // AdapterCallback applies as actions are toggled.
                mBtnAddAction.setBackground(ContextCompat.getDrawable(mActivity, mActions.isEmpty()
                        ? R.drawable.btn_white_round_bottom_corners : R.drawable.btn_blue_round_bottom_corners));
                break;
            case 3:
                dismissDialog();
                break;
        }
    }

    /**
     * Clears the audit load before closing; mCurrentStep is reset to 1 only when a dialog exists.
     */
    public static void dismissDialog() {
        cancelAuditsLoad();
        if (mDialog != null) {
            mDialog.dismiss();
            mCurrentStep = 1;
        }
    }

    /**
     * init must run before show, which uses the inflated layout, and before loadAudits, which
     * drives the refresh spinner.
     */
    public static void showDialog(Activity activity, Context context, Plan plan, OnActionSelected callback) {
        mActivity = activity;
        mContext = context;
        mPlan = plan;
        mOnActionSelected = callback;
        init();
        show();
        loadAudits();

    }

    private static void show() {
        // Closes a dialog left open by an earlier call before a new one is created with the
        // freshly inflated layout.
        dismissDialog();
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the dialog currently held in mDialog releases state, so a late dismissal of
                // a replaced dialog cannot clear the fields of its successor.
                if (dialog == mDialog) {
                    releaseState();
                }
            }
        });
        mDialog.show();
    }

    private static void releaseState() {
        // Clears the audit load first and then drops every reference, so no context, activity or
        // view is held after the dialog closes.
        cancelAuditsLoad();
        mAudits = null;
        mLayout = null;
        mContext = null;
        mActivity = null;
        mDialog = null;
        mActionProgress = null;
        mAuditProgress = null;
        mTxvInstruction = null;
        mCloseIcon = null;
        mBackIcon = null;
        mBtnAddAction = null;
        mEmptyLayout = null;
        mTxvEmptyState = null;
        mImvEmptyState = null;
        mAdapter = null;
        mSwipeRefreshLayout = null;
        mRecycler = null;
        mActions = null;
        mPlan = null;
        mOnActionSelected = null;
        mSectionHeader = null;
    }

    /**
     * Each call inflates a fresh layout and starts at step 1 with an empty choice list and a new
     * adapter. The empty layout stays hidden until the first load result.
     */
    private static void init() {
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_actions, null);
        mCurrentStep = 1;
        mSwipeRefreshLayout = mLayout.findViewById(R.id.swipe_refresh_layout);
        mAuditProgress = mLayout.findViewById(R.id.txv_audit_progress_bar);
        mActionProgress = mLayout.findViewById(R.id.txv_action_progress_bar);
        mTxvInstruction = mLayout.findViewById(R.id.txv_select_action_instruction);
        mCloseIcon = mLayout.findViewById(R.id.cancel_select_action);
        mBackIcon = mLayout.findViewById(R.id.ic_back_arrow_select_action);
        mEmptyLayout = mLayout.findViewById(R.id.rl_empty_audtis);
        mImvEmptyState = mLayout.findViewById(R.id.imv_empty_audit);
        mTxvEmptyState = mLayout.findViewById(R.id.txv_empty_audits);
        mRecycler = mLayout.findViewById(R.id.rcv_audit_list);
        mBtnAddAction = mLayout.findViewById(R.id.btn_select_action);
        mActions = new ArrayList<>();
        mAdapter = new FlexibleAdapter<>(null);
        showEmptyLayout(false);
        // Pulling to refresh reloads the audits. showActions disables the gesture in step 2, and
        // step 1 enables it again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAudits();
            }
        });
        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back reloads the audit list but keeps mActions, so choices made under one
                // audit survive while another audit is opened.
                setCurrentStep(1);
            }
        });
        mBtnAddAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the choices only when at least one action is chosen.
                // Otherwise a message built from the select_action string, with all colons
                // removed, is shown and the dialog stays open.
                if (mActions != null && !mActions.isEmpty()){
                    mOnActionSelected.OnActionSelected(mActions);
                    dismissDialog();
                }else {
                    String msg = mContext.getString(R.string.select_action).replaceAll(":","");
                    App.showUIMessage(mContext, msg);
                }
            }
        });
    }

    private static void loadAudits() {
        // The previous call is detached before the spinner starts, and a new call replaces it.
        cancelAuditsLoad();
        mSwipeRefreshLayout.setRefreshing(true);
        mLoadAuditsCall = Audit.loadAll();
        mLoadAuditsCall.setCallback(new AuditsLoadCallback());
    }

    private static void showEmptyLayout(boolean show) {
        mEmptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The recycler persists across reloads, so the divider is added only when it has no decoration
     * yet. The adapter contents are replaced rather than appended.
     */
    private static void onAuditsLoaded(List<Audit> audits) {
        mRecycler.setVisibility(View.VISIBLE);
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        if (mRecycler.getItemDecorationCount() == 0) {
            mRecycler.addItemDecoration(new DividerDecoration(
                    mContext,
                    UiUtil.getColorCompat(mContext, R.color.colorGrayDark),
                    -1));
        }
        List<IFlexible> auditList = new ArrayList<>();
        for (Audit audit : audits) {
            auditList.add(new AuditItem(null, audit, false));
        }
        mAdapter.addListener(new AdapterCallback());
        mAdapter.removeRange(0, mAdapter.getItemCount());
        mAdapter.addItems(0, auditList);
        mAdapter.notifyDataSetChanged();
        mRecycler.setAdapter(mAdapter);
    }

    private static void cancelAuditsLoad() {
        if (mLoadAuditsCall != null) {
            mLoadAuditsCall.clearCallback();
            mLoadAuditsCall = null;
        }
    }

    /**
     * An audit with a null or empty action list keeps the dialog on step 1 and shows a message.
     * showActions runs before setCurrentStep(2), which reads mActions to colour the button.
     */
    private static void onAuditSelected(Audit audit) {
        if (audit.getActions() == null || audit.getActions().size() == 0) {
            App.showUIMessage(mContext, R.string.no_action_items);
        } else {
            showActions(audit.getActions());
            setCurrentStep(2);
        }
    }

    /**
     * Switching to actions stops the spinner, disables pull-to-refresh and detaches any audit load
     * still running, so a late audit result cannot replace the action list.
     */
    private static void showActions(List<Action> actions) {
        cancelAuditsLoad();
        mRecycler.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);
        showEmptyLayout(actions.isEmpty());
        if (actions == null || actions.size() == 0) {
            showEmptyLayout(true);
        } else {
            showEmptyLayout(false);
        }
        // Collections.sort sorts the given list in place by the natural ordering of Action.
        Collections.sort(actions);
        List<IFlexible> actionItems = new ArrayList<>();
        for (Action action : actions) {
            action.hideStatus(true);

            // Actions already in the plan or already chosen are shown as chosen. Every other action
            // is reset to not chosen, so flags left over from an earlier visit do not remain.
            if (mPlan.getActions().contains(action) || mActions.contains(action)){
                action.setSelected(true);
            }else {
                action.setSelected(false);
            }
            // Action rows, like audit rows, have no section header.
            actionItems.add(new ActionItem(null, action, mContext));
        }
        mAdapter.removeRange(0, mAdapter.getItemCount());
        mAdapter.addItems(0, actionItems);

    }

    public interface OnActionSelected {
        void OnActionSelected(List<Action> actionList);
    }

    /**
     * One listener serves both steps because they share the adapter. The swipe callbacks do
     * nothing.
     */
    private static class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);
            if (item instanceof AuditItem) {
                onAuditSelected(((AuditItem) item).getAudit());
                return true;
            }
            if (item instanceof ActionItem){
                // Actions already in the plan cannot be toggled: the click returns false and they
                // stay shown as chosen.
                mRecycler.smoothScrollToPosition(position);
                Action action = ((ActionItem) item).getAction();
                if (mPlan.getActions().contains(action)){
                    return false;
                }else {
                    // Toggle example: with mActions empty, tapping unchosen action A adds it and
                    // turns the button blue. Tapping A again removes it, empties the list and
                    // turns the button white.
                    if (action.isSelected()){
                        mActions.remove(action);
                        if (mActions.isEmpty()){
                            mBtnAddAction.setBackground(
                                    ContextCompat.getDrawable(mActivity, R.drawable.btn_white_round_bottom_corners));
                        }
                    }else {
                        mActions.add(action);
                        mBtnAddAction.setBackground(
                                ContextCompat.getDrawable(mActivity, R.drawable.btn_blue_round_bottom_corners));
                    }
                    // The flag is flipped only after the branch above has read its old value.
                    action.setSelected(!(action.isSelected()));
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        @Override
        public void onItemSwipe(int position, int direction) {
        }
    }

    /**
     * The spinner stops, and the empty layout shows whenever the result has no data. The list
     * changes only on a successful result with data, so a failure keeps the rows already shown.
     */
    private static class AuditsLoadCallback implements AsyncCallback<List<Audit>> {
        @Override
        public void onResult(AsyncResult<List<Audit>> result) {
            mSwipeRefreshLayout.setRefreshing(false);
            showEmptyLayout(!result.hasData());
            if (result.isSuccess() && result.hasData()) {
                mAudits = result.getData();
                onAuditsLoaded(mAudits);
            }
        }
    }
}
