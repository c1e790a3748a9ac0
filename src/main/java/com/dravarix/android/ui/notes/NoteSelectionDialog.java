/*
 * Shows a modal list of every stored note so the user can tick several and merge them into one
 * note for the caller. showDialog stores the context and the two state objects, initValues builds
 * the adapter and header, show inflates the layout and opens the dialog, loadNotes starts an async
 * Note.findAll, and onNotesLoaded fills the adapter. All of this state lives in static fields that
 * these methods share, so only one dialog exists at a time. Dismissing the dialog releases that
 * state.
 */
package com.dravarix.android.ui.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Note;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.notes.notelisting.NoteItem;
import com.dravarix.android.ui.notes.notelisting.NoteListState;
import com.dravarix.android.ui.notes.notelisting.NoteSelectionHelper;
import com.dravarix.android.ui.notes.notelisting.NoteSelectionState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class NoteSelectionDialog extends ListScreen<View, NoteListState> {

    /**
     * These fields are static, so a second showDialog call replaces the state of the first; they
     * stay set until releaseState runs from the dismiss listener.
     */
    private static Context mContext;
    //Variables to display the notes to be chosen.
    private static Dialog mDialog;
    private static View mNoteSelectionLayout;
    private static SwipeRefreshLayout mRefresh;
    private static StatusRecyclerView mNotesRecycler;
    private static LinearLayout mEmptyListLayout;
    private static NoteListState mState;
    private static NoteSelectionState mSelectionState;
    private static SectionHeaderItem mHeaderNote;
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static AsyncCall<List<Note>> mLoadNotesCall;
    private static Button mAddNotes;
    private static boolean mNotesSelected;


    public NoteSelectionDialog(Context context) {
        super(context);
    }

    /**
     * The resultScreen argument is accepted but not used here; the outcome goes to
     * NoteSelectionHelper through the selection state instead.
     */
    public static void showDialog(Context c,
                                  UIScreen resultScreen,
                                  NoteListState noteState,
                                  NoteSelectionState selectionState) {

        //Initializes class values.
        mContext = c;
        mState = noteState;
        mSelectionState = selectionState;
        // Must run after mContext and the states are assigned, because initValues and the load
        // callback read them.
        initValues();
    }

    /**
     *Creates the header and the adapter, then shows the dialog and loads the notes.
     */
    private static void initValues() {
        mHeaderNote = new SectionHeaderItem(mContext.getString(R.string.select_a_note));

        // The adapter starts with no items and is filled only after the load succeeds; the click
        // listener is attached now so taps work as soon as items appear.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(new NoteSelectedListener());
        // show must come before loadNotes, because loadNotes and its callback use mRefresh and the
        // inflated layout that show creates.
        show();
        loadNotes();
    }

    private static void show() {
        // Closes any dialog still open from an earlier call, so the fields below can be
        // overwritten.
        dismissDialog();
        // Clears the selection flag, so the add button reports "no items" until the user ticks a
        // note in this dialog.
        mNotesSelected = false;

        mNoteSelectionLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_note, null);
        mEmptyListLayout = mNoteSelectionLayout.findViewById(R.id.ll_empty_note_list);

        mRefresh = mNoteSelectionLayout.findViewById(R.id.swipe_refresh_layout);
        mRefresh.setEnabled(true);
        //Displays the spinner in screen during load time.
        mRefresh.setRefreshing(true);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mNoteSelectionLayout);
        mDialog.setCancelable(true);
        // Back press can still cancel the dialog, but touches outside it are ignored, so a stray
        // tap does not discard the user's ticks.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The check keeps a late dismiss from an earlier dialog from wiping the fields,
                // which may by then belong to a newer dialog.
                if (dialog == mDialog) {
                    releaseState();
                }
            }
        });
        mDialog.show();

        mAddNotes = mNoteSelectionLayout.findViewById(R.id.dialog_choose_note_add);
        mAddNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Initializes new object to store the user's selection.
                Note newNote = new Note();


                // Walks the adapter and folds each checked NoteItem into newNote one at a time.
                // For example, with three checked notes, appendNote is called three times, each
                // time on the result of the last call.
                for (int i = 0; i <= mAdapter.getItemCount(); i++) {
                    IFlexible f = mAdapter.getItem(i);

                    if (f instanceof NoteItem) {
                        NoteItem item = (NoteItem) f;
                        if (item.isChecked()) {
                            newNote = NoteSelectionHelper.appendNote(newNote, item.getNote());
                        }
                    }
                }

                // The flag is kept up to date by NoteSelectedListener after every toggle, so it
                // reflects the ticks at the moment the button is pressed.
                if (mNotesSelected) {
                    //If the user selected a note, it's passed on to the selection helper.
                    NoteSelectionHelper.onNoteSelectedFromDialog(mContext, mDialog, mSelectionState, newNote, true);
                } else {
                    //Else, a no items message is displayed in screen.
                    App.showUIMessage(mContext, R.string.no_items);
                }
            }
        });
        mNoteSelectionLayout.findViewById(R.id.dialog_choose_note_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private static void releaseState() {
        cancelNotesLoad();
        mContext = null;
        mDialog = null;
        mNoteSelectionLayout = null;
        mRefresh = null;
        mNotesRecycler = null;
        mEmptyListLayout = null;
        mState = null;
        mSelectionState = null;
        mHeaderNote = null;
        mAdapter = null;
        mAddNotes = null;
    }

    /**
     * Loads all notes.
     */
    private static void loadNotes() {
        // Drops the callback of any earlier load first, so a late result cannot overwrite the list
        // being loaded now.
        cancelNotesLoad();
        mRefresh.setRefreshing(true);

        mLoadNotesCall = Note.findAll();
        mLoadNotesCall.setCallback(new AsyncCallback<List<Note>>() {
            @Override
            public void onResult(AsyncResult<List<Note>> result) {

                // A failed call and a successful call with no data are handled the same way: both
                // show the empty layout.
                if (result.isSuccess() && result.hasData()) {
                    //When notes are found and success, they are displayed in the list.
                    List<Note> notes = result.getData();
                    // Stores the loaded notes in the caller's list state before the adapter is
                    // built from them.
                    mState.setNotes(notes);
                    onNotesLoaded(notes);
                    mEmptyListLayout.setVisibility(View.GONE);
                } else {
                    //Else, the spinner is stopped and the empty list layout is shown.
                    mRefresh.setRefreshing(false);
                    mRefresh.setEnabled(false);
                    mEmptyListLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called when all notes are loaded.
     *
     * @param notes The loaded notes.
     */
    private static void onNotesLoaded(List<Note> notes) {
        // Loading is over, so the spinner stops; disabling the refresh layout stops the user from
        // starting a pull-to-refresh, which nothing here would handle.
        mRefresh.setRefreshing(false);
        mRefresh.setEnabled(false);
        List<IFlexible> items = new ArrayList<>();

        // The recycler is set up only on a successful load; after a failed load it keeps no layout
        // manager and no adapter.
        mNotesRecycler = mNoteSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mNotesRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mNotesRecycler.addItemDecoration(new DividerDecoration(mContext, UiUtil.getColorCompat(mContext, R.color.colorGrayDark), -1));

        // Returns before any items are built when the adapter field has been cleared.
        if (mAdapter == null) {
            return;
        }

        // Each note becomes an unticked NoteItem with no header.
        for (Note note : notes) {
            items.add(new NoteItem(null, note));
        }

        //Existing items are removed from the adapter.
        if (mAdapter.getItemCount() > 0) {
            // Empties the adapter so the list holds only the notes from this load.
            mAdapter.removeRange(0, mAdapter.getItemCount());
        }
        //And then notes are set to adapter.
        mAdapter.addItems(0, items);
        mAdapter.notifyDataSetChanged();
        mNotesRecycler.setAdapter(mAdapter);
        // Sticky headers need the adapter already attached to the recycler, so this call comes
        // after setAdapter.
        mAdapter.setStickyHeaders(true, mNoteSelectionLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
    }

    /**
     * Clearing the callback stops a pending load from reaching the static fields after they are
     * reset or replaced.
     */
    private static void cancelNotesLoad() {
        if (mLoadNotesCall != null) {
            mLoadNotesCall.clearCallback();
            mLoadNotesCall = null;
        }
    }

    /**
     * Handles a tap on a note by flipping its tick and then recomputing mNotesSelected over the
     * whole list.
     */
    private static class NoteSelectedListener implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            //Gets selected item in the adapter.
            IFlexible f = mAdapter.getItem(position);

            if (f instanceof NoteItem) {
                NoteItem item = (NoteItem) f;

                // Each tap flips the tick, so tapping the same note twice leaves it unticked.
                item.setChecked(!item.isChecked());
                mAdapter.notifyDataSetChanged();

                mNotesSelected = false; //Resets the flag before searching for selected items.
                //Iterates the adapter to search for selected items.
                for (int i = 0; i <= mAdapter.getItemCount(); i++) {
                    f = mAdapter.getItem(i);
                    if (f instanceof NoteItem) {
                        if (((NoteItem) f).isChecked()) {
                            mNotesSelected = true;
                        }
                    }
                }
                // Returning true marks the tap as handled; taps on items that are not NoteItem
                // rows return false and change nothing.
                return true;
            }
            return false;
        }
    }
}
