/*
 * List screen that shows every note as a NoteItem under one sticky section header, filtered by the
 * current search text. Notes come from an asynchronous Note.findAll call, rerun on refresh, tab
 * switches and note create or update events; the full list is cached in NoteListState and
 * filtering happens locally. Taps open the note in NewNoteDialog or, in select mode, hand it to
 * NoteSelectionHelper; a left swipe deletes it. The screen is on the EventBus between view
 * creation and destruction, and forwards activity and permission results to the callback the last
 * NewNoteDialog returned.
 */
package com.dravarix.android.ui.notes.notelisting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.data.OnTabEvent;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.notes.NewNoteCallback;
import com.dravarix.android.ui.notes.newnote.NewNoteDialog;
import com.dravarix.android.ui.notes.notedetail.NoteState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class NotesScreen extends ListScreen<View, NoteListState>{
    /**
     * Set each time NewNoteDialog is shown; receives picked images and granted permissions. Null
     * until a dialog has been opened.
     */
    private NewNoteCallback mNewNoteCallback;
    /**
     * The load in flight, if any; kept so a newer load or view destruction can detach its
     * callback.
     */
    private AsyncCall<List<Note>> mLoadNotesCall;
    /**
     * One header instance shared by every NoteItem, so all notes fall in a single section.
     */
    private SectionHeaderItem mSectionHeaderItem;

    public NotesScreen(Context context) {
        super(context);
    }

    public NotesScreen(Context context, NoteListState state) {
        super(context, state);
    }

    @Override
    protected NoteListState onCreateState() {
        return new NoteListState();
    }

    @Override
    protected void onViewCreated(View view, NoteListState state) {
        super.onViewCreated(view, state);
        setNavBarShown(true);
        getNavBar().setDividerEnabled(false);
        setSearchBackgroundColor(R.color.colorWhite);
        setSearchListener(new SearchListener());
        setEmptyAttributesWithHeader(R.drawable.ic_empty_notes, R.string.notes_desc, R.color.yellowLight, R.drawable.imv_empty_notes_header);
        initActionButton(R.string.new_note, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the returned callback so later activity and permission results reach this
                // dialog.
                mNewNoteCallback = NewNoteDialog.showDialog(getActivity(), NotesScreen.this);
            }
        });

        mSectionHeaderItem = new SectionHeaderItem(getContext().getString(R.string.notes), R.drawable.bg_notes_section_item);

        getAdapter().addListener(new AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);

        loadNotes();
        // Pairs with unregister in onDestroyView; the @Subscribe methods receive events on the
        // main thread only while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRefresh() {
        Timber.i("REFRESH");
        loadNotes();
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Detaches the pending load's callback so its result no longer touches this screen.
        cancelNotesLoad();
        EventBus.getDefault().unregister(this);
        NewNoteDialog.dismissDialog();
    }

    @Override
    protected void onAttachedToDisplay() {
        getNavBar().setMenuNavEnabled(true);
    }

    //region DataEvents

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    @OnDataEvent(dataClass = Note.class, flags = DataEvent.FLAG_CREATE)
    public void onNoteCreated(Note note) {
        // Note.equals decides duplicates; a new note goes to the top of the cached list. The
        // adapter rows themselves are rebuilt by the loadNotes call that follows, which reloads
        // even when the note was already present.
        if (!getState().getNotes().contains(note)) {
            getState().getNotes().add(0, note);
            getAdapter().notifyDataSetChanged();
            setShowEmpty(!getState().getNotes().isEmpty());
        }

        loadNotes();
    }

    @OnDataEvent(dataClass = Note.class, flags = DataEvent.FLAG_DELETE)
    public void onNoteDeleted(Note note) {
        getState().getNotes().remove(note);

        // Adapter positions can include the header row, so the position is looked up in the
        // adapter rather than taken from the cached list index.
        int position = getNoteAdapterPosition(note);
        if(position > -1) getAdapter().removeItem(position);

        // Passing false once the last note is gone hides search and shows the empty view.
        setShowEmpty(!getState().getNotes().isEmpty());
    }

    private int getNoteAdapterPosition(Note note) {
        // Linear scan over adapter rows, skipping non-NoteItem rows such as the header; returns -1
        // when no row holds an equal note.
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            IFlexible item = getAdapter().getItem(i);
            if (item instanceof NoteItem) {
                if (((NoteItem) item).getNote().equals(note)) return i;
            }
        }
        return -1;
    }

    @OnDataEvent(dataClass = Note.class, flags = DataEvent.FLAG_UPDATE)
    public void onNoteUpdated(Note note) {
        List<Note> notes = getState().getNotes();

        int position = -1;
        // This loop only checks whether the note is cached; if several match, the last index is
        // kept, but it is then replaced by the adapter position.
        for (int i = 0; i < notes.size(); i++) {
            Note localNote = notes.get(i);
            if (localNote.equals(note)) {
                position = i;
            }
        }

        if (position > -1) position = getNoteAdapterPosition(note);
        if (position > -1) getAdapter().notifyItemChanged(position);

        loadNotes();
    }

    //endregion

    //region Notes

    private void loadNotes() {
        // Cancelling first ensures only the newest call's result reaches the screen.
        cancelNotesLoad();
        setShowProgress(true);
        mLoadNotesCall = Note.findAll();
        mLoadNotesCall.setCallback(new AsyncCallback<List<Note>>() {
            @Override
            public void onResult(AsyncResult<List<Note>> result) {
                setShowProgress(false);
                // setShowEmpty(true) shows search and hides the empty view, so a result with data
                // hides the empty state.
                setShowEmpty(result.hasData());
                // Failed or empty results leave the cached notes and current rows as they were.
                if (result.isSuccess() && result.hasData()) {
                    List<Note> notes = result.getData();
                    getState().setNotes(notes);
                    onNotesLoaded(loadSearchAdapterData());

                }
            }
        });
    }

    private void setShowEmpty(Boolean show){
        // show drives search and divider visibility, and the empty view gets the opposite.
        setSearchVisible(show);
        showEmptyView(!show);
        getNavBar().setDividerEnabled(show);
    }

    private void onNotesLoaded(List<Note> notes) {
        if (getAdapter() == null) return;
        List<IFlexible> items = new ArrayList<>();
        for (Note note : notes) {
            items.add(new NoteItem(mSectionHeaderItem,note));
        }

        // All rows are removed and rebuilt rather than diffed; every call creates new NoteItem
        // objects, so checked flags start false again.
        if (getAdapter().getItemCount() > 0) {
            getAdapter().removeRange(0, getAdapter().getItemCount());
        }

        attachAdapter();
        getAdapter().addItems(0, items);

        getAdapter().showAllHeaders();
        getAdapter().setStickyHeaders(true);
    }

    private void cancelNotesLoad() {
        if (mLoadNotesCall != null) {
            mLoadNotesCall.clearCallback();
            mLoadNotesCall = null;
        }
    }

    //endregion

    //region TabEvent

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabEvent(TabEvent event) {
        TabEvent.invokeOnDataEvent(this, event);
    }

    @OnTabEvent(dataClass = Integer.class, flags = TabEvent.FLAG_SWITCH)
    public void onTabSwitch(Integer i) {
        // The parent of the root view stands for this tab's container; notes reload only while it
        // exists and is visible, so switches to other tabs do nothing here. The tab index is only
        // logged.
        View vw = (View) getRootView().getParent();

        if(vw !=null && vw.getVisibility() == View.VISIBLE) {
            Timber.i("TAB %s %s", i.toString(), ((View) getRootView().getParent()).getVisibility());
                loadNotes();
        }
    }

    //endregion

    //region Search

    private List<Note> loadSearchAdapterData() {

        List<Note> items = new ArrayList<>();
        List<Note> notes = getState().getNotes();
        String term = getState().getSearchText();

        //noinspection Convert2streamapi
        for (Note note : notes) {
            // A null term keeps every note; otherwise SearchHelper.searchNotes decides each match.
            if ((term == null) || SearchHelper.searchNotes(note, term)) {
                items.add(note);
            }
        }
        return items;
    }

    private class SearchListener  extends TextListener {

        @Override
        protected void onChange(String text) {
            // Re-filters the cached notes on every change; nothing is reloaded.
            super.onChange(text);
            getState().setSearchText(text);
            onNotesLoaded(loadSearchAdapterData());
        }

        @Override
        protected void onKeyboardSubmit(String text) {
            onChange(text);
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }

        @Override
        protected void onClear() {
            super.onClear();
            getState().setSearchText(null);
            onNotesLoaded(loadSearchAdapterData());
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }
    }



    //endregion

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.notes);
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener {

        @Override
        public boolean onItemClick(View view, int position) {
            // Only NoteItem rows are handled and report the click as consumed; any other row
            // returns false.
            IFlexible item = getAdapter().getItem(position);

            if(item instanceof NoteItem) {
                Note note = ((NoteItem) item).getNote();

                // Select mode needs a selection state whose isSelectMode is true; the pick merges
                // into its ReqNote with no dialog to dismiss and finishParent set, so this screen
                // finishes after any choice, cancel included.
                if(getState().getNoteSelectionState() != null && getState().getNoteSelectionState().isSelectMode()){
                    NoteSelectionHelper.onNoteSelected(NotesScreen.this, null, getState().getNoteSelectionState(), note, true);
                }else{
                    // Otherwise the note opens for editing in NewNoteDialog, which receives the
                    // list state too.
                    mNewNoteCallback = NewNoteDialog.showDialog(getActivity(), NotesScreen.this, new NoteState(note), getState());
                }
                return true;
            }

            return false;
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        }

        @Override
        public void onItemSwipe(int position, int direction) {
            // Only left swipes act. The row itself is removed only by onNoteDeleted, when a delete
            // DataEvent for the note is received.
            if (ItemTouchHelper.LEFT == direction) {

                IFlexible item = getAdapter().getItem(position);
                if (item instanceof NoteItem) {
                    Note note = ((NoteItem) item).getNote();
                    note.delete();

                }

            }
        }
    }

    //region Permissions

    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;

    /*
     * Permission required to read all the contacts.
     */
    private static final int REQUEST_READ_CONTACTS = 1111;

    private static final int REQ_CODE_EXTERNAL_PERMISSION = 1112;

    @Override
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 100 with RESULT_OK is consumed here: the image URIs under the TAG_IMAGE_URI
        // extra go to the open dialog's callback, and true is returned even when no callback is
        // set.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Parcelable[] parcelableUris = data.getParcelableArrayExtra("TAG_IMAGE_URI");

            if(mNewNoteCallback!=null)
                mNewNoteCallback.onImagesPicked(parcelableUris);

            return true;
        }

        return super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each of the three request codes returns true only when the first grant result is
        // PERMISSION_GRANTED, forwarding to the callback if one exists; a denial or empty result
        // falls through to the base class.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {


            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mNewNoteCallback!=null)
                    mNewNoteCallback.onAudioPermissionGranted();
                return true;
            }

        } else if (requestCode == REQUEST_READ_CONTACTS) {

            // Received permission result for read contacts permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mNewNoteCallback!=null)
                    mNewNoteCallback.onReadContactsPermissionGranted();
                return true;
            }

        }else if(requestCode == REQ_CODE_EXTERNAL_PERMISSION){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mNewNoteCallback!=null)
                    mNewNoteCallback.onWriteExternalPermissionGranted();
                return true;
            }

        }

        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

    //endregion
}
