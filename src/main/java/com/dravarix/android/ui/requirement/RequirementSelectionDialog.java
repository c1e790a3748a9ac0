/*
 * Shows a dialog listing the chapters of an audit's standard, nested by chapter, so the user can
 * pick a requirement for a note. All state lives in static fields: showRequirementSelectionDialog
 * fills them, builds the dialog and then the list, and the dialog's dismiss listener nulls them
 * all again. Typing in the search box rebuilds the list from the audit's standard with the current
 * text and expands every row. Picking a requirement row passes a ReqDetailState to
 * NoteSelectionHelper, and the note callback closes the dialog, which in turn releases the state.
 */
package com.dravarix.android.ui.requirement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.models.Standard;
import com.dravarix.android.models.TreeNode;
import com.dravarix.android.ui.TextDialog;
import com.dravarix.android.ui.audit.chapters.ChapterState;
import com.dravarix.android.ui.audit.chapters.ParentChapterItem;
import com.dravarix.android.ui.audit.chapters.RequirementItem;
import com.dravarix.android.ui.audit.chapters.SubChapterItem;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.SearchView;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.notes.notedetail.NoteState;
import com.dravarix.android.ui.notes.notelisting.NoteSelectListener;
import com.dravarix.android.ui.notes.notelisting.NoteSelectionHelper;
import com.dravarix.android.ui.notes.notelisting.NoteSelectionState;
import com.dravarix.android.ui.planner.SelectRequirementState;
import com.parse.ParseObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog class which Loads and Shows the list of Requirement by chapter to create new note
 * Chapter expansion (Nested) in case of Parent Chapter and Requirements as Leaf node from where Requirement can be selected
 *
 */
public class RequirementSelectionDialog{

    /**
     * These statics hold one dialog session at a time; a new call to
     * showRequirementSelectionDialog overwrites them, and releaseState sets them all back to null.
     */
    private static Context mContext;
    private static Activity mActivity;
    private static Dialog mDialog;
    private static StatusRecyclerView mRecycler;
    private static SwipeRefreshLayout mRefresh;
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static View mReqSelectionLayout;
    private static SectionHeaderItem mHeaderRequirement;
    private static SelectRequirementState mState;
    private static NoteState mNoteState;
    private static UIScreen mScreen;
    private static SearchView mSearch;

    /**
     * Setup and shows Requirement selection dialog
     *
     * @param activity
     * @param context
     * @param state
     */
    public static void showRequirementSelectionDialog(final Activity activity, final Context context, final SelectRequirementState state,NoteState nState, UIScreen screen ) {
        // The fields must be set before showReqSelectionDialog, which inflates the layout with
        // mContext.
        mActivity=activity;
        mContext = context;
        mState = state;
        mNoteState=nState;
        mScreen=screen;
        showReqSelectionDialog();
        mHeaderRequirement = new SectionHeaderItem(mContext.getString(R.string.select_requirement));
        // Adapter and recycler are set up after showReqSelectionDialog because mReqSelectionLayout
        // is only assigned there.
        mAdapter= new FlexibleAdapter<>(null);
        mAdapter.addListener(new RequirementSelectedListener());
        mRecycler= mReqSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext,  RecyclerView.VERTICAL, false));
        mRecycler.addItemDecoration(new DividerDecoration(mContext, UiUtil.getColorCompat(mContext, R.color.colorGrayDark), -1));
        // The first load starts with every row collapsed.
        setAdapterData(loadAdapterData(),false);
    }

    /**
     * Navigate to Note detail screen for particular Requirement
     *
     * @param item
     */
    private static void onRequirementSelected(final RequirementItem item)
    {
        // The two-argument constructor yields the audit's existing note for this requirement, or a
        // new one if there is none.
        ReqDetailState state = new ReqDetailState(mState.getAudit(),item.getReqState().getRequirement());
        // LoadFromNoteCallback closes this dialog once a requirement note is chosen.
        final NoteSelectionState selectedNoteState = new NoteSelectionState(new LoadFromNoteCallback(),true,state.getReqNote());
        NoteSelectionHelper.onNoteSelected(mScreen, null, selectedNoteState,mNoteState.getNote(), false);
    }


    /**
     * Dismiss Dialog if dialog is open
     */
    private static void dismissDialog(){
        // Guards the first call, when no dialog has been created yet.
        if(mDialog!=null){
            mDialog.dismiss();
        }

    }

    /**
     * Called from the dismiss listener so that no view, context or screen is held by the static
     * fields after the dialog closes.
     */
    private static void releaseState() {
        mContext = null;
        mActivity = null;
        mDialog = null;
        mRecycler = null;
        mRefresh = null;
        mAdapter = null;
        mReqSelectionLayout = null;
        mHeaderRequirement = null;
        mState = null;
        mNoteState = null;
        mScreen = null;
        mSearch = null;
    }

    /**
     * Setup the Requirement selection dialog
     */
    private static void showReqSelectionDialog(){
        // Closes any dialog still open from an earlier call before a new one replaces it.
        dismissDialog();
        mReqSelectionLayout= LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_requirement, null);

        mReqSelectionLayout.findViewById(R.id.dialog_choose_audit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        mReqSelectionLayout.findViewById(R.id.imv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mRefresh =  mReqSelectionLayout.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off inside this dialog.
        mRefresh.setEnabled(false);
        mSearch =  mReqSelectionLayout.findViewById(R.id.srv_header_list_screen_search);
        mSearch.setTextListener(new SearchListener());
        mSearch.setVisibility(View.VISIBLE);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mReqSelectionLayout);
        mDialog.setCancelable(true);
        // Back can cancel the dialog, but a touch outside it does not close it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the dismiss of the dialog now stored releases state, so a dismiss of an
                // earlier dialog, such as the one closed at the start of this method, does not
                // clear the fields of the one now showing.
                if (dialog == mDialog) {
                    releaseState();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Show data on Recycler view
     *
     * @param adapterDataAuditList
     * @param expandAll
     */
    private static void setAdapterData(final List<IFlexible> adapterDataAuditList, final boolean expandAll)
    {
        // Empties the adapter before inserting, so each call replaces the list rather than adding
        // to it.
        if (mAdapter.getItemCount() > 0)
        {
            mAdapter.removeRange(0, mAdapter.getItemCount());
        }
        mAdapter.addItems(0, adapterDataAuditList);
        mAdapter.notifyDataSetChanged();
        if (expandAll)
        {
            // Expansion is applied after the items are added so that it covers every new row.
            mAdapter.expandAll();
        }
        else
        {
            mAdapter.collapseAll();
        }
        // The same adapter object is set on the recycler on every refresh.
        mRecycler.setAdapter(mAdapter);
        // Sticky headers use the frame from the dialog layout, so mReqSelectionLayout must still
        // be set.
        mAdapter.setStickyHeaders(true, mReqSelectionLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
    }

    /**
     * Prepare adapter data
     *
     * @return
     */
    private static List<IFlexible> loadAdapterData()
    {
        // An empty list is returned, and shown as an empty dialog, whenever the standard cannot be
        // obtained.
        final List<IFlexible> sectionItems = new ArrayList<>();
        Standard standard = mState.getAudit().getStandard();
        // If the audit has no standard yet, one is built from its "auditTemplate" object,
        // initialized and stored on the audit for later calls.
        if (standard == null) {
            final ParseObject
                    template = mState.getAudit().getDataObject().getParseObject("auditTemplate");

            // If template is not loaded, return empty list
            if (template == null)
                return sectionItems;

            standard = new Standard(template);
            if (!Standard.initialize(standard))
            {
                return sectionItems;
            }
            mState.getAudit().setStandard(standard);
        }
        for (final TreeNode child : standard.getChildren())
        {
            if (child instanceof Chapter)
            {
                // Marks every requirement under this chapter, at any depth, selected or not by
                // whether it is in the state's selected nodes, so rows show the current selection.
                final List<Requirement> requirements = child.getRequirementsRecursive();
                for (Requirement element : requirements) {
                    if (mState.getSelectedNodes().contains(element)) {
                        element.setSelected(true);
                    } else {
                        element.setSelected(false);
                    }
                }

                final Audit audit = mState.getAudit();
                final String searchText = mState.getSearchText();
                // Top-level chapters do not get a row themselves; each of their subchapters
                // becomes a ParentChapterItem.
                for (final Chapter subChapter : child.getChapters()) {
                    // With no search text every subchapter is listed; otherwise only those for
                    // which SearchHelper.searchChapterDeep reports a match are listed.
                    if (searchText == null || (searchText != null && SearchHelper.searchChapterDeep(subChapter, searchText))) {
                        ChapterState mChapterState = new ChapterState(audit, subChapter, searchText);
                        sectionItems.add(new ParentChapterItem(mChapterState, new SubChapterItem.ChapterInfoListener() {
                            @Override
                            public void onMoreInfoClicked(final String title, final String text) {
                                // The more-info link of a chapter opens its title and text in a
                                // TextDialog.
                                TextDialog.showText(mContext, title, text);
                            }
                        }));
                    }
                }
            }
        }
        return sectionItems;
    }

    /**
     * Dialog Search Text change handler
     */
    private static class SearchListener extends TextListener {
        @Override
        protected void onChange(final String searchText) {
            super.onChange(searchText);
            // A debounced search update can arrive after the dialog was dismissed and released.
            if (mState == null) return;
            mState.setSearchText(searchText);
            // Any non-null text expands every row so the matches are visible; null text collapses
            // them.
            setAdapterData(loadAdapterData(), searchText != null ? true : false);
        }
        @Override
        protected void onKeyboardSubmit(final String searchText) {
            // A keyboard submit runs the same search as a text change and then hides the keyboard.
            onChange(searchText);
            UiUtil.hideKeyboard((AppCompatActivity) mActivity);
        }
        @Override
        protected void onClear() {
            super.onClear();
            if (mState == null) return;
            // Clearing resets the search to null, which lists every subchapter again, collapsed.
            mState.setSearchText(null);
            setAdapterData(loadAdapterData(), false);
            UiUtil.hideKeyboard((AppCompatActivity) mActivity);
        }
    }

    /**
     * Requirement Selected Callback
     */
    private static class RequirementSelectedListener implements FlexibleAdapter.OnItemClickListener{
        @Override
        public boolean onItemClick(View view, int i) {
            final IFlexible item = mAdapter.getItem(i);
            // Only requirement rows trigger a selection and consume the tap; chapter and header
            // rows return false.
            if (item instanceof RequirementItem){
                RequirementSelectionDialog.onRequirementSelected((RequirementItem) item);
                return true;
            }
            return false;
        }
    }

    /**
     * Report briefing note Dialog's OnSelect Callback
     */
    private static class LoadFromNoteCallback implements NoteSelectListener{
        /**
         * Plain Note selections are ignored here; only a ReqNote selection closes the dialog.
         */
        @Override
        public void onNoteSelected(@NonNull Note note) {
        }

        /**
         * Closing the dialog fires the dismiss listener, which releases all static state.
         */
        @Override
        public void onNoteSelected(@NonNull ReqNote reqNote) {
            // dismiss the dialog
            dismissDialog();
        }
    }

}
