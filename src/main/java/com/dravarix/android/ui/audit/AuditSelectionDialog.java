/*
 * Shows a modal list of audits for the user to pick one, leaves out audits that already belong to
 * a given plan list, and reports the pick to a listener. Each showAuditSelection call stores its
 * arguments in static fields, builds and shows the dialog, then starts an asynchronous load whose
 * callback fills the list. All state is static, so only one dialog exists at a time: showing again
 * dismisses the previous one, and dismissing clears every field and detaches the pending load.
 * Picking an item does not close the dialog by itself.
 */
package com.dravarix.android.ui.audit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.planner.OnSelectAuditListener;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper; every member works on the shared fields below rather than on an instance.
 */
public class AuditSelectionDialog {

    /**
     * The dialog currently on screen; onDismiss also uses it to tell the current dialog from an
     * older one.
     */
    private static Dialog mDialog;
    /**
     * Held statically only until releaseState clears it when the dialog is dismissed.
     */
    private static Context mContext;
    private static View mAuditSelectionLayout;
    /**
     * Plans whose audits are left out of the list; a null or empty list leaves nothing out.
     */
    private static List<Plan> mPlanList;
    /**
     * Pending load, kept so that a new load or a dismiss can detach its callback.
     */
    private static AsyncCall<List<Audit>> mLoadAuditsCall;
    private static StatusRecyclerView mAuditsRecycler;
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static SectionHeaderItem mHeaderAudit;
    private static SwipeRefreshLayout mRefresh;
    private static OnSelectAuditListener mListener;

    /**
     * Every loaded audit is listed, because the empty plan list excludes nothing.
     */
    public static void showAuditSelection(Context context, OnSelectAuditListener listener) {
        mContext = context;
        mPlanList = new ArrayList<>();
        mListener = listener;
        initValues();
    }

    /**
     * A null planList is also accepted and excludes nothing.
     */
    public static void showAuditSelection(Context context, List<Plan> planList, OnSelectAuditListener listener) {
        mContext = context;
        mPlanList = planList;
        mListener = listener;
        initValues();
    }

    /**
     * Order matters: showAuditSelectionDialog creates mRefresh, which loadAudits needs in order to
     * switch the progress spinner on.
     */
    private static void initValues() {
        // The single section header that every audit item shares.
        mHeaderAudit = new SectionHeaderItem(mContext.getString(R.string.select_audit), R.drawable.bg_audit_section_item);
        showAuditSelectionDialog();
        loadAudits();
    }

    /**
     * Dismissing fires the dismiss listener, which releases all static state; nothing happens when
     * no dialog exists.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private static void releaseState() {
        cancelAuditsLoad();
        mDialog = null;
        mContext = null;
        mAuditSelectionLayout = null;
        mPlanList = null;
        mAuditsRecycler = null;
        mAdapter = null;
        mHeaderAudit = null;
        mRefresh = null;
        mListener = null;
    }

    private static void loadAudits() {
        // Detaches any earlier load so that its result cannot fill the list after this load has
        // started.
        cancelAuditsLoad();
        mLoadAuditsCall = Audit.loadAll();
        // The spinner stays on until AuditsLoadCallback receives a result of any kind.
        setShowProgress(true);
        mLoadAuditsCall.setCallback(new AuditsLoadCallback());
    }

    private static void cancelAuditsLoad() {
        if (mLoadAuditsCall != null) {
            mLoadAuditsCall.clearCallback();
            mLoadAuditsCall = null;
        }
    }

    /**
     * Runs only for a successful result that has data; it wires the recycler from the inflated
     * dialog layout and fills it.
     */
    private static void onAuditsLoaded(List<Audit> audits) {
        mAuditsRecycler = mAuditSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mAuditsRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mAuditsRecycler.addItemDecoration(new DividerDecoration(mContext, UiUtil.getColorCompat(mContext, R.color.colorGrayDark), -1));
        List<IFlexible> items = new ArrayList<>();
        // Example: loaded audits A, B and C with plans for A and C leave only B in items.
        addAudits(audits, items);
        // The adapter starts empty and receives the filtered items at position 0.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.removeRange(0, mAdapter.getItemCount());
        mAdapter.addItems(0, items);
        mAuditsRecycler.setAdapter(mAdapter);
        mAdapter.showAllHeaders();
        mAdapter.setStickyHeaders(true);
        // Sticky headers are drawn inside the layout's own header container.
        mAdapter.setStickyHeaders(true, (ViewGroup) mAuditSelectionLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
        // Clicks are routed to AuditSelectedListener, which looks the items up in this adapter.
        mAdapter.addListener(new AuditSelectedListener());
    }

    /**
     * Appends to items, in load order, each audit that is not already attached to a plan.
     */
    private static void addAudits(List<Audit> auditList, List<IFlexible> items) {
        List<Audit> listArticles = getListOfAuditsAlreadyHavePlan();
        for (Audit audit : auditList) {
            // Matching uses List.contains, so Audit.equals decides which audits count as the same.
            if (listArticles.contains(audit))
                continue;
            items.add(createAuditItem(audit));
        }
    }

    /**
     * Collects the audit of each plan; a null or empty mPlanList yields an empty list.
     */
    private static List<Audit> getListOfAuditsAlreadyHavePlan() {
        List<Audit> listArticles = new ArrayList<>();
        if (mPlanList != null) {
            if (!mPlanList.isEmpty()) {
                for (Plan article : mPlanList) {
                    listArticles.add(article.getAudit());
                }
            }
        }
        return listArticles;
    }

    private static void showAuditSelectionDialog() {
        // Replaces any dialog that is still showing, so only one instance is on screen.
        dismissDialog();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        mAuditSelectionLayout = layoutInflater.inflate(R.layout.dialog_choose_audit, null);
        mRefresh = mAuditSelectionLayout.findViewById(R.id.swipe_refresh_layout);
        // The swipe layout serves only as a progress spinner; pull to refresh is turned off.
        mRefresh.setEnabled(false);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mAuditSelectionLayout);
        // The back button closes the dialog, but a touch outside it does not.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A dismiss from an older dialog must not release state that now belongs to a
                // newer one.
                if (dialog == mDialog) {
                    releaseState();
                }
            }
        });
        // Both the cancel button and the close icon dismiss, which reaches releaseState through
        // the listener above.
        mAuditSelectionLayout.findViewById(R.id.dialog_choose_audit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mAuditSelectionLayout.findViewById(R.id.imv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Every item hangs under the same header, so the list forms a single section.
     */
    private static AuditItem createAuditItem(Audit audit) {
        return new AuditItem(mHeaderAudit, audit, true);
    }

    /**
     * Turns the spinner off for every result; a failure or a result without data leaves the list
     * unset.
     */
    private static class AuditsLoadCallback implements AsyncCallback<List<Audit>> {
        @Override
        public void onResult(AsyncResult<List<Audit>> result) {
            setShowProgress(false);
            if (result.isSuccess()) {
                if (result.hasData()) {
                    onAuditsLoaded(result.getData());
                }
            }
        }
    }

    /**
     * Forwards the clicked audit to mListener; header rows are not AuditItem instances and return
     * false.
     */
    private static class AuditSelectedListener implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);
            if (item instanceof AuditItem) {
                mListener.onAuditSelected(((AuditItem) item).getAudit());
                return true;
            }
            return false;
        }
    }

    /**
     * Needs mRefresh, so it must not run before showAuditSelectionDialog or after releaseState.
     */
    private static void setShowProgress(boolean showProgress) {
        mRefresh.setRefreshing(showProgress);
    }
}
