/*
 * Shows one document section as a row in a flexible adapter list. Equality and hash codes come
 * from the wrapped section, so the adapter matches rows by section and not by wrapper instance.
 * Binding loads the section image with Picasso over a placeholder, or shows the placeholder alone
 * when there is no URL, and then sets the title. The holder looks up the row's views once, when
 * the layout is inflated.
 */
package com.dravarix.android.ui.documents;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.DocumentSection;
import com.dravarix.android.ui.base.GaugeProgressView;
import com.dravarix.android.ui.base.UiUtil;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class DocumentSectionItem extends AbstractFlexibleItem<FlexibleViewHolder>{

    private DocumentSectionListState mSectionState;

    DocumentSectionItem(DocumentSectionListState sectionState) {
        mSectionState = sectionState;
    }


    DocumentSectionListState getSectionState() {
        return mSectionState;
    }

    /**
     * Two items are equal when their sections are equal, so the new wrappers built on each reload
     * still count as the same rows. hashCode keeps the same rule, so the pair stays consistent in
     * hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DocumentSectionItem){
            return ((DocumentSectionItem)o).mSectionState.getSection().equals(mSectionState.getSection());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mSectionState.getSection().hashCode();
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List list) {
        Holder castedHolder = (Holder)holder;
        // Binding reads the section from the shared state object, so any change made to that
        // section shows up on the next bind.
        DocumentSection section = mSectionState.getSection();

        // Load image
        if (!TextUtils.isEmpty(section.getImageUrl())) {
            Context context = castedHolder.mChapterImage.getContext();
            Picasso.get().load(section.getImageUrl())
                    .placeholder(UiUtil.getDrawableCompat(context, R.drawable.img_chapter_placeholder))
                    .into(castedHolder.mChapterImage);

        } else {
            // A recycled holder may still have a pending load for the section it showed before.
            // Cancelling it stops that image from arriving after the placeholder has been set.
            Picasso.get().cancelRequest(castedHolder.mChapterImage);
            castedHolder.mChapterImage.setImageResource(R.drawable.img_chapter_placeholder);
        }
        castedHolder.mChapterTitle.setText(section.getName());

    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_document_section;
    }


    /**
     * Looks up each child view once per inflated row, so binding never has to search the view
     * hierarchy.
     */
    private static class Holder extends FlexibleViewHolder{
        final ImageView mChapterImage;
        final TextView mChapterNumbering;
        final TextView mChapterTitle;
        final GaugeProgressView mChapterProgress;
        final TextView mTxvProgress;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mChapterImage = view.findViewById(R.id.imv_chapter_image);
            mChapterNumbering = view.findViewById(R.id.txv_chapter_numbering);
            mChapterTitle = view.findViewById(R.id.txv_chapter_title);
            mChapterProgress = view.findViewById(R.id.gpv_chapter_progress);
            mTxvProgress = view.findViewById(R.id.txv_chapter_progress);
        }



    }
}
