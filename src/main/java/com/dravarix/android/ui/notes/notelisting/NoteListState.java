/*
 * Mutable state for the notes list screen: the loaded notes, the current search text and an
 * optional selection-mode context.
 */
package com.dravarix.android.ui.notes.notelisting;

import com.dravarix.android.models.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteListState {

    private NoteSelectionState mNoteSelectionState;
    /**
     * Starts empty so the screen can read and mutate the list before the first load; the list
     * itself is returned, not a copy.
     */
    private List<Note> mNotes = new ArrayList<>();
    /**
     * Null means no filter, so every note is listed.
     */
    private String mSearchText;

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public void setNotes(List<Note> notes) {
        mNotes = notes;
    }

    public NoteSelectionState getNoteSelectionState() {
        return mNoteSelectionState;
    }

    public void setNoteSelectionState(NoteSelectionState noteSelectionState) {
        mNoteSelectionState = noteSelectionState;
    }
}
