/*
 * Shows a modal dialog that loads all plans asynchronously, lists them under one sticky section
 * header, and passes the plan the user taps to a caller-supplied callback before closing. All
 * state lives in static fields, so only one such dialog is tracked at a time and a new call
 * replaces the previous one. showPlannerSelection stores the inputs and builds the adapter,
 * showPlanSelectionDialog inflates and shows the dialog, and loadPlans starts the load whose
 * PlanLoadCallback fills the list. Dismissing the tracked dialog runs releaseState, which clears
 * the load callback and every static reference.
 */
package com.dravarix.android.ui.planner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlannerSelectionDialog {
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static List<Plan> mPlanList;
    private static Dialog mDialog;
    private static SwipeRefreshLayout mRefresh;
    private static StatusRecyclerView mPlanRecycler;
    private static Context mContext;
    private static SectionHeaderItem mHeader;
    private static View mPlanSelectionLayout;
    private static AsyncCall<List<Plan>> mLoadPlansCall;
    private static Note mNote;
    private static OnPlanSelected mOnPlanSelected;
    private static LinearLayout mEmptyLayout;


    /**
     * The adapter and header must exist before the load result arrives. The dialog views must
     * exist before loadPlans runs, because loadPlans turns on the spinner in mRefresh.
     */
    public static void showPlannerSelection(Context context, Note note,
                                            OnPlanSelected onPlanSelected) {
        mContext = context;
        mNote = note;
        mOnPlanSelected = onPlanSelected;
        mHeader = new SectionHeaderItem(mContext.getString(R.string.select_plan));
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(new PlanSelectedListener());
        showPlanSelectionDialog();
        loadPlans();
    }

    private static void showPlanSelectionDialog() {
        // Closes a dialog left open by an earlier call before the static view fields are
        // overwritten with the new layout's views.
        dismissDialog();
        mPlanSelectionLayout = LayoutInflater.from(mContext).inflate
                (R.layout.dialog_choose_plan, null);
        mRefresh = mPlanSelectionLayout.findViewById(R.id.swipe_refresh_layout);
        View close = mPlanSelectionLayout.findViewById(R.id.imv_close);
        close.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }

        });
        mEmptyLayout = mPlanSelectionLayout.findViewById(R.id.rl_empty_planner);
        mPlanRecycler = mPlanSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        // Pull-to-refresh is disabled, and the layout serves only as the loading spinner driven by
        // setShowProgress.
        mRefresh.setEnabled(false);

        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mPlanSelectionLayout);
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
        final View canceButton = mPlanSelectionLayout.findViewById(R.id.dialog_choose_plan_cancel);
        canceButton.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }

        });
    }

    private static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Clears the load callback first and then drops every reference, so no context, view, note or
     * callback is held after the dialog closes.
     */
    private static void releaseState() {
        cancelPlansLoad();
        mLoadPlansCall = null;
        mAdapter = null;
        mPlanList = null;
        mDialog = null;
        mRefresh = null;
        mPlanRecycler = null;
        mContext = null;
        mHeader = null;
        mPlanSelectionLayout = null;
        mNote = null;
        mOnPlanSelected = null;
        mEmptyLayout = null;
    }

    private static void setShowProgress(boolean show) {
        mRefresh.setRefreshing(show);
    }

    private static void cancelPlansLoad() {
        if (mLoadPlansCall != null) {
            mLoadPlansCall.clearCallback();
        }
    }

    /**
     * retrieves the plans
     */

    private static void loadPlans() {

        // The previous call's callback is cleared before the field is replaced, so only the newest
        // call stays attached to a PlanLoadCallback.
        cancelPlansLoad();
        mLoadPlansCall = Plan.loadAll();
        setShowProgress(true);
        mLoadPlansCall.setCallback(new PlanLoadCallback());

    }

    /**
     * Every PlanItem shares mHeader, so all plans sit in a single section whose header is made
     * sticky in the layout's sticky-header frame.
     */
    private static void onPlansLoaded(List<Plan> plans) {
        mPlanRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager
                .VERTICAL, false));
        mPlanRecycler.addItemDecoration(new DividerDecoration(
                mContext,
                UiUtil.getColorCompat(mContext, R.color.colorGrayDark),
                -1));
        mPlanList = plans;

        List<IFlexible> items = new ArrayList<>();
        for (Plan plan : mPlanList) {
            items.add(new PlanItem(mHeader, plan, mContext));
        }
        // Removing the whole range before inserting at 0 replaces the contents: 3 old items and 5
        // loaded plans leave exactly 5 items.
        mAdapter.removeRange(0, mAdapter.getItemCount());
        mAdapter.addItems(0, items);
        mAdapter.showAllHeaders();
        mPlanRecycler.setAdapter(mAdapter);
        mAdapter.setStickyHeaders(true, mPlanSelectionLayout
                .findViewById(R.id.frl_header_list_screen_sticky_header));

    }

    /**
     * The callback runs before dismissDialog, while mOnPlanSelected is still set. The dismissal
     * then leads to releaseState, which clears it.
     */
    private static void onPlanSelected(PlanItem planItem) {
        mOnPlanSelected.onPlanSelected(planItem.getPlan());
        dismissDialog();
    }

    /**
     * Builds a task named after the note's explanation, with its start and end both set to the
     * current moment, and passes it to its plan's addTask.
     */
    private static void addTask(Plan plan) {
        Task task = new Task(plan);
        task.setName(mNote.getExplanation());
        task.setStartDate(Calendar.getInstance().getTime());
        task.setEndDate(Calendar.getInstance().getTime());
        task.getPlan().addTask(task, mContext);
    }

    public interface OnPlanSelected {
        void onPlanSelected(Plan plan);
    }

    /**
     * Shows the plan list when there are plans, otherwise the empty layout.
     */
    private static void setShowEmpty(Boolean hasPlans) {
        mPlanRecycler.setVisibility(hasPlans ? View.VISIBLE : View.GONE);
        mEmptyLayout.setVisibility(hasPlans ? View.GONE : View.VISIBLE);
    }

    /**
     * The spinner is hidden on any result. A failed load leaves the adapter untouched and sets
     * mPlanList to an empty list.
     */
    private static class PlanLoadCallback implements AsyncCallback<List<Plan>> {
        @Override
        public void onResult(AsyncResult<List<Plan>> result) {
            setShowProgress(false);
            // A successful load of 0 plans hides the recycler and shows the empty layout, yet
            // onPlansLoaded still runs and leaves the adapter empty.
            setShowEmpty(result.getData() != null && !result.getData().isEmpty());
            if (result.isSuccess()) {
                onPlansLoaded(result.getData());
            } else {
                mPlanList = new ArrayList<>();
            }
        }
    }

    /**
     * Only PlanItem rows are consumed. Other rows, such as the header, return false so the click
     * counts as unhandled.
     */
    private static class PlanSelectedListener implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);
            if (item instanceof PlanItem) {
                onPlanSelected((PlanItem) item);
                return true;
            }
            return false;
        }
    }
}
