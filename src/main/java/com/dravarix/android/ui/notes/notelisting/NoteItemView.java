/*
 * Compound row view that inflates its own layout and shows a note's explanation and creation time,
 * plus a checked icon. setData is the only way content changes; every constructor runs init first,
 * which looks up the child views setData writes to.
 */
package com.dravarix.android.ui.notes.notelisting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Note;

public class NoteItemView extends LinearLayout {

    private TextView mTxvNoteTitle;
    private TextView mTxvUpdateTime;
    private ImageView mCheckedIcon;
    public NoteItemView(Context context) {
        super(context);

        init(context);
    }

    public NoteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public NoteItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        // Inflates straight into this LinearLayout (attachToRoot true), then forces full width and
        // content height.
        LayoutInflater.from(context).inflate(R.layout.view_note_list_item, this, true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTxvNoteTitle = findViewById(R.id.txv_note_title);
        mTxvUpdateTime = findViewById(R.id.txv_update_time);
        mCheckedIcon = findViewById(R.id.ic_load_notes_checked);

    }

    public void setData(Note note,boolean isChecked) {
        // A null note leaves whatever the view showed before untouched.
        if (note == null) return;

        mTxvNoteTitle.setText(note.getExplanation());

        mTxvUpdateTime.setText(note.getCreationTime(getContext()));
        // Checked rows expand the title to four lines; unchecked ones use INVISIBLE, not GONE, so
        // the icon keeps its space and the row layout does not shift.
        if(isChecked){
            mCheckedIcon.setVisibility(VISIBLE);
            mTxvNoteTitle.setMaxLines(4);
        }else if(!isChecked){
            mCheckedIcon.setVisibility(INVISIBLE);
            mTxvNoteTitle.setMaxLines(1);

        }
    }
}
