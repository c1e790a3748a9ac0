/*
 * Builds a reporting screen whose header shows audit progress and a result percentage, above a
 * list with one expandable row per top-level chapter of the audit's standard. Setup in
 * onViewCreated runs in a fixed order: it registers with the default EventBus, inflates and fills
 * the header, then loads the list with every row collapsed. While the view exists, ReqNote data
 * events redraw both the list rows and the header figures. The bus registration is undone in
 * onDestroyView.
 */
package com.dravarix.android.ui.reporting;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.TreeNode;
import com.dravarix.android.ui.audit.chapters.ChapterState;
import com.dravarix.android.ui.audit.chapters.MainChapterListState;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.GaugeProgressView;
import com.dravarix.android.ui.base.ListScreen;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates and displays the reporting screen
 */

public class ReportingScreen extends ListScreen<View, MainChapterListState> {

    private List<IFlexible> mAdapterDataList;
    /**
     * The header views below are assigned once in setHeader and written again by setHeaderData
     * each time a requirement note changes.
     */
    private GaugeProgressView progressView;
    private TextView progressText;
    private TextView percentageView;
    private TextView result;
    private TextView description;

    public ReportingScreen(@NonNull final Context context, final MainChapterListState state) {
        super(context, state);
    }

    @Override
    protected View onCreateView(@NonNull final Context context, final ViewGroup viewGroup, final MainChapterListState mainChapterListState) {
        return null;
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.reporting);
    }

    @Override
    protected RecyclerView.ItemDecoration onCreateDividerDecoration()
    {
        // Both colors passed are light gray and single-color mode is switched on, so all dividers
        // use that one color.
        final DividerDecoration dividerDecoration= new DividerDecoration(getContext(), Color.LTGRAY, Color.LTGRAY);
        dividerDecoration.setSingleColor(true);
        return dividerDecoration;
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new SmoothScrollLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    }

    @Override
    protected void onViewCreated(View view, MainChapterListState state) {
        super.onViewCreated(view, state);
        this.setBackgroundColor(R.color.blueLight);
        this.setNavBarShown(false); //disable navbar (no back navigation)
        this.setSwipeRefreshEnabled(false);
        // Only the click listener is added; the returned flag decides whether a row consumes the
        // tap (see AdapterCallback).
        getAdapter().addListener(new AdapterCallback());
        // Paired with the unregister in onDestroyView; from here on, events posted to the default
        // bus reach onDataEvent on the main thread.
        EventBus.getDefault().register(this);
        // The header is built and filled before the list is loaded, and the list starts with every
        // chapter row collapsed.
        setHeader();
        itemsAreExpandable();
        loadAdapterItems(false);
        getAdapter().setAutoScrollOnExpand(true);
    }

    /**
     * inflate header view and set header data
     */
    private void setHeader() {
        // Inflated with no parent because the view is handed to setHeaderView afterwards rather
        // than attached here.
        final View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_reporting_header, null);
        description = headerView.findViewById(R.id.txv_desc);
        progressText = headerView.findViewById(R.id.txv_audit_progress);
        progressView = headerView.findViewById(R.id.gpv_audit_progress);
        percentageView = headerView.findViewById(R.id.txt_header_percentage);
        result=headerView.findViewById(R.id.txt_header_result);
        // setHeaderData writes into the five fields assigned just above, so it must not run before
        // them.
        setHeaderData();
        setHeaderView(headerView);
    }

    /**
     *set header data
     */
    private void setHeaderData() {
        final Audit audit = ReportingScreen.this.getState().getAudit();
        double percentage = audit.getPercentage();
        final int percentageColor = audit.getPercentageColor(percentage);
        int progress = audit.getCompletedReqCount();
        final int reqCount = audit.getStandard().getAllReqCount();
        description.setText("Bearbeitet:");
        // Shows completed over total requirements, e.g. 12 completed of 40 gives "12/40".
        progressText.setText(String.valueOf(progress).concat("/").concat(String.valueOf(reqCount)));
        // The gauge gets the same two counts, so the text and the gauge show the same fraction.
        progressView.setProgress(progress, reqCount);
        percentageView.setText(getContext().getString(R.string.audit_percentage, percentage));
        // The value from getPercentageColor is used as a color resource id and resolved through
        // the resources.
        percentageView.setTextColor(getContext().getResources().getColor(percentageColor));
        // The label shows the final result only once the audit is completed; before that it shows
        // the temporary result text.
        result.setText(audit.isCompleted() ? R.string.audit_final_result : R.string.audit_temporarily_result);
    }

    /**
     * Rebuilds the chapter list from the audit's standard and then expands or collapses every row
     * as a group.
     */
    protected void loadAdapterItems(final boolean expandAll)
    {
        final Audit audit = this.getState().getAudit();
        // The standard is switched to the audit's selected locale before any row is built from it.
        audit.getStandard().useLangCode(audit.getSelectedLocale());
        final List<IFlexible> sectionItems= new ArrayList<>();

        for(final TreeNode child : audit.getStandard().getChildren())
        {
            // Only Chapter children at the top level get a row; other kinds of tree node are
            // skipped.
            if(child instanceof Chapter)
            {
                sectionItems.add(new ReportingItem(getContext(), new ChapterState(audit, (Chapter) child)));
            }
        }
        // The whole current range is removed before inserting at position 0, so calling this again
        // replaces the rows rather than adding them a second time.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, sectionItems);
        getAdapter().notifyDataSetChanged();
        // Expansion is applied only after the new items are in the adapter, so it covers every new
        // row.
        if (expandAll)
        {
            getAdapter().expandAll();
        }
        else
        {
            getAdapter().collapseAll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(final DataEvent event)
    {
        // Passes the event to DataEvent.invokeOnDataEvent with this screen as target;
        // onRequirementUpdate below carries the OnDataEvent annotation for ReqNote data.
        DataEvent.invokeOnDataEvent(this, event);
    }

    @OnDataEvent(dataClass = ReqNote.class, flags = 7)
    public void onRequirementUpdate(final ReqNote updatedNote)
    {
        // The note passed in is not read; every row is rebound and the header recomputed from the
        // audit, so counts and percentage follow the change.
        getAdapter().notifyDataSetChanged();
        setHeaderData();
    }

    @Override
    protected void onDestroyView()
    {
        super.onDestroyView();
        // Without this, the default bus keeps a reference to the screen and would go on delivering
        // events after the view is gone.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener
    {
        @Override
        public boolean onItemClick(final View view, final int position)
        {
            // Taps on a ChartItem row are consumed; any other row returns false, which leaves the
            // tap unconsumed.
            if (ReportingScreen.this.getAdapter().getItem(position) instanceof ChartItem) {
                return true;
            }
            return false;
        }
    }
}
