/*
 * Merges a note picked from the list into the ReqNote held by a NoteSelectionState. Both dialog
 * methods show Append, Replace and Cancel choices; the callback maps the chosen string back to its
 * index, rewrites the ReqNote's explanation and images, notifies the state's listener and then
 * closes the parent screen or dialog. onNoteSelected saves the ReqNote; onNoteSelectedFromDialog
 * does not, and deletes the picked note instead. appendNote does the same text-and-image merge on
 * two Notes without any dialog or saving.
 */
package com.dravarix.android.ui.notes.notelisting;

import android.app.Dialog;
import android.content.Context;

import com.dravarix.android.R;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class NoteSelectionHelper {

    public static void onNoteSelected(final UIScreen parent, final Dialog dialog, final NoteSelectionState noteSelectionState, final Note selectedNote, final Boolean finishParent){
        final String[] choices = {parent.getContext().getString(R.string.note_append),
                parent.getContext().getString(R.string.note_replace), parent.getContext().getString(R.string.cancel)};

        UiUtil.ChoiceCallback choiceCallback = new UiUtil.ChoiceCallback<String>() {
            // Read once when the callback is built, so the ReqNote that the state held when the
            // dialog opened is the one changed.
            private ReqNote mExistingReqNote;

            {
                mExistingReqNote = noteSelectionState.getExistingNote();
            }

            @Override
            public void onChoiceChanged(String choice) {
                // Turns the chosen label back into its index: 0 append, 1 replace, 2 cancel; a
                // label matching none stays -1 and is treated like cancel.
                int which = -1;
                for (int i = 0; i < choices.length; i++) {
                    if (choice.equals(choices[i])) {
                        which = i;
                        break;
                    }
                }

                switch (which){
                    case 0:
                        // Append
                        String existingNoteText = mExistingReqNote.getExplanation() == null ? "" : mExistingReqNote.getExplanation() + "\n";
                        // A null existing explanation adds no separator; otherwise a line break
                        // joins them, so "Call back" plus "Bring forms" becomes the two lines
                        // "Call back" and "Bring forms".
                        mExistingReqNote.setExplanation(existingNoteText + selectedNote.getExplanation());
                        mExistingReqNote.appendImages(copyFiles(selectedNote.getImages()));
                        break;
                    case 1:
                        // Replace
                        mExistingReqNote.setExplanation(selectedNote.getExplanation());
                        mExistingReqNote.replaceImages(copyFiles(selectedNote.getImages()));
                        break;
                    default:
                        // Cancel leaves the ReqNote unchanged and unsaved, but still closes the
                        // parent when asked and dismisses any dialog.
                        if (finishParent) parent.finish();
                        if (dialog != null) dialog.dismiss();
                        return;
                }

                // Save is called before the listener runs, so the listener receives the ReqNote
                // after it has been saved.
                mExistingReqNote.save();

                if(noteSelectionState.getNoteSelectListener() != null)
                    noteSelectionState.getNoteSelectListener().onNoteSelected(mExistingReqNote);

                if (finishParent) parent.finish();
                if (dialog != null) dialog.dismiss();
            }
        };

        UiUtil.showSingleChoiceDialog(parent.getContext(), choices,
                parent.getContext().getString(R.string.note_replace_or_append), null, null, choiceCallback);
    }

    public static void onNoteSelectedFromDialog(final Context context, final Dialog dialog, final NoteSelectionState noteSelectionState, final Note selectedNote, final Boolean finishParent){
        final String[] choices = {context.getString(R.string.note_append),
                context.getString(R.string.note_replace), context.getString(R.string.cancel)};

        UiUtil.ChoiceCallback choiceCallback = new UiUtil.ChoiceCallback<String>() {
            private ReqNote mExistingReqNote;

            {
                mExistingReqNote = noteSelectionState.getExistingNote();
            }

            @Override
            public void onChoiceChanged(String choice) {
                int which = -1;
                for (int i = 0; i < choices.length; i++) {
                    if (choice.equals(choices[i])) {
                        which = i;
                        break;
                    }
                }

                switch (which){
                    case 0:
                        // Append
                        String existingNoteText = mExistingReqNote.getExplanation() == null ? "" : mExistingReqNote.getExplanation() + "\n";
                        mExistingReqNote.setExplanation(existingNoteText + selectedNote.getExplanation());
                        mExistingReqNote.appendImages(copyFiles(selectedNote.getImages()));
                        break;
                    case 1:
                        // Replace
                        mExistingReqNote.setExplanation(selectedNote.getExplanation());
                        mExistingReqNote.replaceImages(copyFiles(selectedNote.getImages()));
                        break;
                    default:
                        // Here cancel dismisses the passed dialog only when finishParent is true;
                        // otherwise the dialog is left as is.
                        if (finishParent) {
                            if (dialog != null) dialog.dismiss();
                        }
                        return;
                }

                if(noteSelectionState.getNoteSelectListener() != null)
                    noteSelectionState.getNoteSelectListener().onNoteSelected(mExistingReqNote);

                // The picked note is deleted after its text and images have been merged and the
                // listener notified; no save is called on the ReqNote here.
                selectedNote.delete();

                if (finishParent && dialog != null) dialog.dismiss();

            }
        };

        UiUtil.showSingleChoiceDialog(context, choices,
                context.getString(R.string.note_replace_or_append), null, null, choiceCallback);
    }

    /**
     * Mutates and returns existingNote, images first then text with the same line-break rule as
     * the dialogs; nothing is saved.
     */
    public static Note appendNote(Note existingNote, Note selectedNote) {

        existingNote.appendImages(copyFiles(selectedNote.getImages()));
        String existingNoteText = existingNote.getExplanation() == null ? "" : existingNote.getExplanation() + "\n";
        existingNote.setExplanation(existingNoteText + selectedNote.getExplanation());

        return existingNote;
    }

    /**
     * Calls save on each source file before wrapping its getFile() result in a new AppFile, so the
     * returned list holds new AppFile objects, not the originals. An empty source list gives an
     * empty result.
     */
    private static List<AppFile> copyFiles(List<AppFile> sourceFiles) {
        List<AppFile> copiedFiles = new ArrayList<>();
        for (AppFile file : sourceFiles) {
            file.save();
            copiedFiles.add(new AppFile(file.getFile()));
        }
        return copiedFiles;
    }


}
