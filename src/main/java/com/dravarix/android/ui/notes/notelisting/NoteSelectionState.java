/*
 * Immutable bundle that tells the notes list whether it is picking a note, which ReqNote receives
 * the pick and who is told afterwards.
 */
package com.dravarix.android.ui.notes.notelisting;

import com.dravarix.android.models.ReqNote;

public class NoteSelectionState {

    /**
     * May be null; NoteSelectionHelper checks before calling it.
     */
    private final NoteSelectListener mNoteSelectListener;
    private final boolean isSelectMode;
    private final ReqNote mExistingNote;

    public NoteSelectionState(NoteSelectListener noteSelectListener, boolean isSelectMode, ReqNote existingNote) {
        this.mNoteSelectListener = noteSelectListener;
        this.isSelectMode = isSelectMode;
        this.mExistingNote = existingNote;
    }

    public NoteSelectListener getNoteSelectListener() {
        return mNoteSelectListener;
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public ReqNote getExistingNote() {
        return mExistingNote;
    }
}
