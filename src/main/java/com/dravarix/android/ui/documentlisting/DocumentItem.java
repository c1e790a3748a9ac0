/*
 * List row for one Document inside a section header, built for FlexibleAdapter. Binding sets the
 * title and keeps the bound row's progress bar, so the listing screen can show or hide a per-row
 * loader while a document is bought or downloaded.
 */
package com.dravarix.android.ui.documentlisting;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Document;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class DocumentItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {

    private final Document mDocument;
    private ImageView mImvLoadDoc;
    private ProgressBar mPbrLoadDoc;

    DocumentItem(SectionHeaderItem header, Document document) {
        super(header);
        mDocument = document;
    }

    public Document getDocument() {
        return mDocument;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder documentHolder = (Holder) holder;
        documentHolder.mTxvDocument.setText(mDocument.getName());
        // setShowLoader uses this reference, so it works only after the item has been bound at
        // least once; the reference points at whichever holder bound it last.
        mPbrLoadDoc = documentHolder.mPbrLoadDoc;
    }

    public void setShowLoader(boolean need) {
        if (need) {
            mPbrLoadDoc.setVisibility(View.VISIBLE);
        } else {
            mPbrLoadDoc.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two items wrapping the same Document are never equal, so each rebuilt
        // item counts as new to the adapter.
        return o == this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_document_item;
    }

    /**
     * Looks up the title and progress bar once per inflated row so binding doesn't search the view
     * tree.
     */
    private static class Holder extends FlexibleViewHolder {
        final TextView mTxvDocument;
        final ProgressBar mPbrLoadDoc;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mTxvDocument = view.findViewById(R.id.txv_document_title);
            mPbrLoadDoc = view.findViewById(R.id.pbr_load_doc);
        }
    }
}
