/*
 * Shows the audit's top-level chapters as an expandable list and lets the user narrow it by search
 * text and by a chapter filter. Both values live in the shared MainChapterListState, and every
 * change to either one rebuilds the whole adapter through loadAdapterItems. Clicking a requirement
 * row opens a swipeable detail pager. The pager covers all requirements under that row's top
 * chapter and starts at the clicked one. The screen registers with EventBus in onViewCreated and
 * unregisters in onDestroyView, and in between it redraws the rows whenever a requirement note
 * event arrives.
 */
package com.dravarix.android.ui.audit.chapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.models.TreeNode;
import com.dravarix.android.ui.TextDialog;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.notes.notedetail.NoteState;
import com.dravarix.android.ui.notes.notelisting.NoteSelectListener;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.requirement.RequirementSwipeState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainChapterListScreen extends ListScreen<View, MainChapterListState> implements
        SubChapterItem.ChapterInfoListener {

    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;

    private NoteState noteState;

    public MainChapterListScreen(Context context, MainChapterListState state, NoteState noteState) {
        super(context, state);
        this.noteState = noteState;
    }

    @Override
    protected String getTitle() {
        return getState().getAudit().getName();
    }

    @Override
    protected RecyclerView.ItemDecoration onCreateDividerDecoration() {
        DividerDecoration dividerDecoration = new DividerDecoration(
                getContext(),
                Color.LTGRAY,
                Color.LTGRAY);
        dividerDecoration.setSingleColor(true);

        return dividerDecoration;
    }

    @Override
    @NonNull
    protected RecyclerView.LayoutManager onCreateLayoutManager(){
        return new SmoothScrollLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup parent, MainChapterListState state) {
        return null;
    }

    @Override
    protected void onViewCreated(View view, MainChapterListState savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackgroundColor(R.color.blueLight);
        setSwipeRefreshEnabled(false);
        setNavBarShown(false);
        // Only requirement rows are handled by this listener; see AdapterCallback.
        getAdapter().addListener(new AdapterCallback());

        setSearchVisible(true);
        setSearchBackgroundColor(R.color.colorWhite);
        setSearchFilterIcon(true);
        setSearchListener(new SearchListener());

        setSearchFilterClickListener(new FilterListener());


        // Registration must be paired with the unregister in onDestroyView, otherwise the bus
        // keeps delivering events to a screen whose views are gone.
        EventBus.getDefault().register(this);
        itemsAreExpandable();
        // The first load always collapses every chapter, whatever search text or filter the state
        // already holds.
        loadAdapterItems(false);
        getAdapter().setAutoScrollOnExpand(true);
    }

    /**
     * Rebuilds the adapter from scratch. The standard is first switched to the audit's selected
     * locale, then one MainChapterItem is made per direct Chapter child; other node types at the
     * top level are skipped. A chapter is kept only when searchChapterDeep reports a match for the
     * current search text and the item's own chapter state.
     */
    protected void loadAdapterItems(boolean expandAll) {
        Audit audit = getState().getAudit();
        audit.getStandard().useLangCode(audit.getSelectedLocale());


        String searchText = getState().getSearchText();
        List<IFlexible> items = new ArrayList<>();

        for (TreeNode n : audit.getStandard().getChildren()) {
            if (n instanceof Chapter) {
                MainChapterItem item = new MainChapterItem(new ChapterState(audit, (Chapter) n, searchText, getState().getChapterFilter()), this);
                if (SearchHelper.searchChapterDeep((Chapter) n, searchText, item.getChapterState())) {
                    items.add(item);
                }
            }
        }

        // The whole range is removed before the new items are inserted at 0, so the list is
        // replaced rather than appended to. The full notify then rebinds every row.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, items);
        getAdapter().notifyDataSetChanged();

        // Callers pass true while a search or filter is active so that matching children are
        // visible without manual expanding.
        if (expandAll) {
            getAdapter().expandAll();
        } else {
            getAdapter().collapseAll();
        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {
            // Returns true only for requirement rows. Any other row returns false, reporting the
            // click as not handled.
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof RequirementItem) {
                ReqState reqState = ((RequirementItem) item).getReqState();
                onRequirementClicked(reqState);
                return true;
            }
            return false;
        }
    }

    /**
     * ThreadMode.MAIN makes the bus deliver on the main thread, so handlers reached from here can
     * touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_UPDATE)
    public void onAuditUpdated(Audit audit) { }

    @OnDataEvent(dataClass = ReqNote.class, flags = 7)
    public void onRequirementUpdate(ReqNote note) {
        // Only redraws the existing rows. Items are not rebuilt, so which chapters pass the search
        // and filter stays as it was until the next reload.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();


        // The listener is cleared and the bus unregistered before the dialog is dismissed, so no
        // late text change or data event reaches this destroyed view.
        setSearchListener(null);
        EventBus.getDefault().unregister(this);
        ReqDetailDialogPager.dismissDialog();
    }

    private void onRequirementClicked(ReqState reqState) {
        // Skips showing the dialog while the activity is finishing, when a new dialog would have
        // no live window.
        if (!getActivity().isFinishing()) {
            ReqDetailDialogPager.showDialog(getContext(),
                    new ReqDetailState(reqState.getAudit(), reqState.getRequirement()),
                    this,
                    getActivity(),
                    getReqSwipeState(reqState.getAudit(), reqState.getRequirement(),
                            reqState.getTopChapter().getRequirementsRecursive()));
        }
    }

    /**
     * Builds one ReqDetailState per requirement, attaching the audit's note when one exists.
     * pagerIndex is the position of the last requirement equal to the clicked one, and stays 0 if
     * none matches. Example: for [A, B, C] with B clicked, the pager opens at index 1.
     */
    private RequirementSwipeState getReqSwipeState(Audit audit, Requirement requirement, List<Requirement> requirements) {
        ReqDetailState reqState = null;
        List<ReqDetailState> reqStateList = new ArrayList<>();
        int pagerIndex = 0;
        for (int i = 0; i < requirements.size(); i++) {
            Requirement req = requirements.get(i);
            ReqNote note = audit.getNote(req.getRequirementId());
            if (note == null) {
                reqState = new ReqDetailState(audit, req);
            } else {
                reqState = new ReqDetailState(audit, req, note);
            }

            if (req.equals(requirement)) {
                pagerIndex = i;
            }

            reqStateList.add(reqState);
        }

        ReqNote requiredNoteForThis = audit.getNote(requirement.getRequirementId());
        reqState = requiredNoteForThis == null
                ? new ReqDetailState(audit, requirement)
                : new ReqDetailState(audit, requirement, requiredNoteForThis);

        return new RequirementSwipeState(reqStateList, pagerIndex);
    }

    @Override
    public void onMoreInfoClicked(String title, String html) {
        TextDialog.showText(getContext(), title, html);
    }

    private class SearchListener extends TextListener {
        @Override
        protected void onChange(String text) {
            super.onChange(text);
            getState().setSearchText(text);
            // Expands everything when text is present or the filter is not ALL. Example: clearing
            // the text while the filter is FINISHED still reloads expanded.
            loadAdapterItems(text.length() > 0 || getState().getChapterFilter() != ChapterFilter.ALL);
            // Closes the filter panel if it is open.
            clearActionContainer();
        }

        @Override
        protected void onKeyboardSubmit(String text) {
            // Keyboard submit reuses the same reload path and then hides the keyboard.
            onChange(text);
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }

        @Override
        protected void onClear() {
            super.onClear();
            // Clearing goes through onChange with an empty string, so the state and list reset the
            // same way as typing would.
            onChange("");
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }
    }

    private class FilterListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showActionContainer(getFilterActionView());
        }
    }

    /**
     * The panel is inflated fresh on every open. The current filter is preselected by comparing
     * each radio button's text with the localized title of that filter, so the button labels must
     * equal the ChapterFilter title strings.
     */
    private View getFilterActionView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_action_filter, null);
        view.setTag("editFilter");
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearActionContainer();
            }
        });

        RadioGroup rgFilter = view.findViewById(R.id.rg_filter);
        for (int i = 0; i < rgFilter.getChildCount(); i++) {
            View radioButton = rgFilter.getChildAt(i);
            if (radioButton instanceof RadioButton) {
                String filterText = getContext().getString(getState().getChapterFilter().title);
                if (((RadioButton) radioButton).getText().equals(filterText)) {
                    ((RadioButton) radioButton).setChecked(true);
                }
            }
        }

        rgFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id not listed below, including the all button, falls back to ALL.
                ChapterFilter filter = ChapterFilter.ALL;
                switch (checkedId) {
                    case R.id.rb_unfinished:
                        filter = ChapterFilter.UNFINISHED;
                        break;
                    case R.id.rb_in_progress:
                        filter = ChapterFilter.IN_PROGRESS;
                        break;
                    case R.id.rb_finished:
                        filter = ChapterFilter.FINISHED;
                        break;
                }

                getState().setChapterFilter(filter);
                // The filter indicator is enabled for every filter except ALL.
                setFilterEnabled(filter != ChapterFilter.ALL);

                // Uses the same expand rule as SearchListener.onChange, so search and filter
                // changes leave the list in the same shape.
                boolean keepExpanded = filter != ChapterFilter.ALL || getState().getSearchText().length() > 0;
                loadAdapterItems(keepExpanded);

                clearActionContainer();
            }
        });

        return view;
    }

    /**
     * Selecting a requirement note opens the notes screen, while a plain Note selection does
     * nothing.
     */
    private class LoadFromNoteCallback implements NoteSelectListener {
        @Override
        public void onNoteSelected(Note note) {

        }

        @Override
        public void onNoteSelected(ReqNote note) {
            startScreen(new NotesScreen(getContext()));
        }
    }
}
