/*
 * Holds the single Note used by the note detail flow; setNote can swap it after construction.
 */
package com.dravarix.android.ui.notes.notedetail;

import com.dravarix.android.models.Note;

public class NoteState {

    private Note mNote;

    public NoteState(Note note) {
        mNote = note;
    }

    public Note getNote() {
        return mNote;
    }

    public void setNote(Note note) {
        mNote = note;
    }
}
