/*
 * Callback told which note was picked, either as a Note or as a ReqNote.
 */
package com.dravarix.android.ui.notes.notelisting;

import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;

public interface NoteSelectListener {

    void onNoteSelected(Note note);

    void onNoteSelected(ReqNote reqNote);
}
