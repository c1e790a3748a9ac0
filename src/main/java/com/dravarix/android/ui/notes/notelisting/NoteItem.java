/*
 * Wraps one Note as a swipeable row for FlexibleAdapter, grouped under a SectionHeaderItem. The
 * adapter calls createViewHolder to build a Holder, then bindViewHolder pushes the note and the
 * checked flag into the row's NoteItemView. Holder exposes the note view as the sliding front and
 * the delete label as the rear revealed on swipe.
 */
package com.dravarix.android.ui.notes.notelisting;

import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.models.Note;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class NoteItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Note mNote;
    private boolean isChecked;

    public NoteItem(SectionHeaderItem header, Note note) {
        super(header);
        this.mNote = note;
        // Swiping is enabled per item; which directions count is set on the adapter by the owning
        // screen.
        setSwipeable(true);
    }

    public Note getNote() {
        return mNote;
    }

    /**
     * Equality and hash follow the wrapped Note only, so two items wrapping equal notes are equal
     * whatever their header or checked flag.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof NoteItem)
                && mNote.equals(((NoteItem) obj).mNote);
    }

    @Override
    public int hashCode() {
        return mNote.hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View v, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(v, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder h = (Holder) holder;
        h.mItemView.setData(mNote,isChecked);
    }

    /**
     * Only stored; the row reflects a change the next time the item is bound.
     */
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_note;
    }

    private static class Holder extends FlexibleViewHolder {

        final FlexibleAdapter<IFlexible> mAdapter;
        final NoteItemView mItemView;
        final View mSwipeView;

        Holder(final View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);
            mAdapter = adapter;
            mItemView = view.findViewById(R.id.view_note);
            mSwipeView = view.findViewById(R.id.txv_swipe_delete);
        }

        @Override
        public View getFrontView() {
            return mItemView;
        }

        @Override
        public View getRearRightView() {
            return mSwipeView;
        }
    }
}
