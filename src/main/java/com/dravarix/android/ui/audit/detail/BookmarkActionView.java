/*
 * Builds the bookmarks panel shown in a list screen's action container: one RequirementItem for
 * each bookmarked note of the audit, with an empty view when there are none. It subscribes to
 * EventBus when constructed and unsubscribes when its layout detaches from the window; until then,
 * note bookmark changes add or remove single rows and audit updates rebuild the whole list.
 * Tapping a row opens ReqDetailDialogPager, whose swipe pages are all bookmarked requirements,
 * starting at the tapped one.
 */
package com.dravarix.android.ui.audit.detail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.ui.audit.chapters.ChapterState;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.audit.chapters.ReqState;
import com.dravarix.android.ui.audit.chapters.RequirementItem;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.requirement.RequirementSwipeState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookmarkActionView {

    private RecyclerView mRecycler;
    private FlexibleAdapter mAdapter;
    private View mEmptyLayout;

    private UIScreen mParent;
    private Activity mActivity;
    private Context mContext;
    private View mLayout;
    private ListScreen mListScreen;
    private Audit mAudit;

    /**
     * mNotes is kept in step with the rows: the event handler adds and removes notes together with
     * rows, and getSwipeBookmarks builds its pages from it.
     */
    private List<ReqNote> mNotes;
    private List<Requirement> mRequirements;
    private List<IFlexible> mAdapterDataList;

    // region Data lifecycle

    BookmarkActionView(UIScreen parentScreen, ListScreen listScreen, Activity activity, Audit audit) {
        // The order of the steps below matters: the layout must be inflated before
        // setEmptyAttributes and initRecyclerView look up views in it, and the recycler must exist
        // before showBookmarks sets its adapter.
        mParent = parentScreen;
        mListScreen = listScreen;
        mActivity = activity;
        mContext = activity;
        mAudit = audit;

        setContentView();
        setEmptyAttributes();
        initRecyclerView();

        showBookmarks();

        // Registered only after the first list is built, so events never meet a half-built
        // adapter.
        EventBus.getDefault().register(this);
        // A closed panel leaves the screen and stops following changes.
        mLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching from the window ends the bus subscription of this instance; each
                // bookmark click builds a new instance.
                EventBus.getDefault().unregister(BookmarkActionView.this);
            }
        });
    }

    private void setContentView() {
        mLayout = LayoutInflater.from(mContext)
                .inflate(R.layout.view_action_bookmarks, null);

        mLayout.setTag("editBookmarks");
        mLayout.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListScreen.clearActionContainer();
            }
        });

    }

    private void initRecyclerView() {
        // Configure the RecyclerView
        mRecycler = mLayout.findViewById(R.id.rcv_bookmarks);
        mRecycler.addItemDecoration(new DividerDecoration(mContext,
                UiUtil.getColorCompat(mContext, R.color.colorGrayDark), -1));

    }

    private void setEmptyAttributes() {
        mEmptyLayout = mLayout.findViewById(R.id.ll_empty_list_layout);
        ImageView imvEmptyIcon = mEmptyLayout.findViewById(R.id.imv_empty_icon);
        imvEmptyIcon.setImageResource(R.drawable.ic_empty_bookmarks);
        TextView txvEmptyMessage = mEmptyLayout.findViewById(R.id.txv_empty_message);
        txvEmptyMessage.setText(R.string.no_bookmark_items);
        TextView txvEmptyDescription = mEmptyLayout.findViewById(R.id.txv_empty_description);
        txvEmptyDescription.setText(R.string.bookmarks_desc);
        txvEmptyDescription.setVisibility(View.VISIBLE);
        mEmptyLayout.setBackgroundResource(R.color.blueLight);
    }

    /**
     * When the list is empty the empty layout becomes visible and the recycler GONE; otherwise the
     * empty layout turns INVISIBLE and still keeps its space. The null checks cover calls made
     * before the views are looked up.
     */
    private void showEmptyView(Boolean isEmpty) {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        }

        if (mRecycler != null) {
            mRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds a fresh adapter each time, so onAuditUpdated replaces all rows and the click listener
     * at once. Each bookmarked note is resolved to its requirement and wrapped in a ReqState that
     * carries the requirement's chapter.
     */
    private void showBookmarks() {
        mAdapter = new FlexibleAdapter<>(null);
        mAdapterDataList = new ArrayList<>();

        mRequirements = new ArrayList<>();
        mNotes = mAudit.getBookmarkedNotes();
        for (ReqNote pNote : mNotes) {
            Requirement pRequirement = mAudit.getRequirement(pNote.getRequirementId());
            mRequirements.add(pRequirement);
            ChapterState chapterState = new ChapterState(mAudit, pRequirement.getChapter());
            ReqState reqState = new ReqState(chapterState, pRequirement);
            mAdapterDataList.add(new RequirementItem(reqState, null, 0, false));
        }

        // The click listener is attached even when there are no bookmarks yet.
        if (!mAdapterDataList.isEmpty()) {
            mAdapter.removeRange(0, mAdapter.getItemCount());
            mAdapter.addItems(0, mAdapterDataList);
            mAdapter.notifyDataSetChanged();
        }
        // Attached outside the check, so rows added later by events are also clickable.
        mAdapter.addListener(new AdapterCallback());

        // Setting the new adapter drops the previous one after a rebuild.
        mRecycler.setAdapter(mAdapter);

        // Uses the note count, which equals the row count just built.
        showEmptyView(mNotes.isEmpty());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    /**
     * An unbookmarked note removes the first row whose requirement id matches, together with the
     * note; for example, with rows for R1 and R2, unbookmarking R1 leaves only R2. A bookmarked
     * note not yet in mNotes, by equals, is appended at the end. Either way the list is redrawn
     * and the empty view updated.
     */
    @OnDataEvent(dataClass = ReqNote.class, flags = 0x2)
    public void onBookmarkStatusChanged(ReqNote note) {

        if (!note.isBookmarked()) {
            // If a note is no longer bookmarked,
            // it should be removed if it exists in the bookmark adapter list.

            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                IFlexible item = mAdapter.getItem(i);
                if (item instanceof RequirementItem) {
                    if (((RequirementItem) item).getReqState().getRequirement().getRequirementId().equals(note.getRequirementId())) {
                        // Found adapter item of the req by supplied note
                        mNotes.remove(note);
                        mAdapter.removeItem(i);
                        break;
                    }
                }
            }
        } else {
            // If the note exists in the list, do not add new one
            if (!mNotes.contains(note)) {
                // Note does not exist in the list
                // Need to add it to the bookmark list

                Requirement requirement = mAudit.getRequirement(note.getRequirementId());
                ChapterState chapterState = new ChapterState(mAudit, requirement.getChapter());
                ReqState reqState = new ReqState(chapterState, requirement);
                RequirementItem newItem = new RequirementItem(reqState, null, 0, false);
                mAdapterDataList.add(newItem);
                mNotes.add(note);
                mAdapter.addItem(mAdapter.getItemCount(), newItem);
            }
        }
        mAdapter.notifyDataSetChanged();
        showEmptyView(mNotes.isEmpty());
    }

    /**
     * Keeps the new audit object and rebuilds every row from its bookmarked notes.
     */
    @OnDataEvent(dataClass = Audit.class, flags = 0x2)
    public void onAuditUpdated(Audit updated) {
        mAudit = updated;
        showBookmarks();
    }

    public View getView() {
        return mLayout;
    }

    // endregion

    // region Events

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {

        /**
         * Only RequirementItem rows open the detail dialog; any other item reports the click as
         * not handled.
         */
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);

            if (item instanceof RequirementItem) {
                @NonNull ReqState requirement = ((RequirementItem) item).getReqState();
                onRequirementClicked(requirement);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The dialog gets the panel's parent screen and activity, plus a swipe state built from the
     * current bookmarks.
     */
    private void onRequirementClicked(@NonNull ReqState requirement) {
        ReqDetailDialogPager.showDialog(mContext, new ReqDetailState(requirement.getAudit(),
                        requirement.getRequirement()), mParent, mActivity,
                getSwipeBookmarks(requirement.getAudit(), requirement.getRequirement()));
    }

    /**
     * One ReqDetailState is built for each note in mNotes, in order, with the note attached when
     * the audit returns one. The opened position is the index of the requirement equal to
     * openedItem and stays 0 if none matches; for example, with notes for R1, R2 and R3, tapping
     * R2 gives position 1.
     */
    private RequirementSwipeState getSwipeBookmarks(Audit audit, Requirement openedItem) {
        List<Requirement> requirements = new ArrayList<>();
        for (ReqNote pNote : mNotes) {
            requirements.add(mAudit.getRequirement(pNote.getRequirementId()));
        }
        List<ReqDetailState> list = new ArrayList<>();
        int openedItemPosition = 0;
        for (int i = 0; i < requirements.size(); i++) {
            Requirement requirement = requirements.get(i);
            ReqNote note = mAudit.getNote(requirement.getRequirementId());

            ReqDetailState state = note == null ? new ReqDetailState(audit, requirement)
                    : new ReqDetailState(audit, requirement, note);
            if (requirement.equals(openedItem)) {
                openedItemPosition = i;
            }

            list.add(state);
        }
        ReqNote note = audit.getNote(openedItem.getRequirementId());
        ReqDetailState mOpenedState = note == null ? new ReqDetailState(audit, openedItem)
                : new ReqDetailState(audit, openedItem, note);

        // The swipe state holds the full list and the starting index.
        return new RequirementSwipeState(list, openedItemPosition);
    }

    // endregion
}
