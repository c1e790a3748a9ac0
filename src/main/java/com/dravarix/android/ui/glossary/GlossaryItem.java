/*
 * Displays one glossary entry's name as a list row under a section header, and exposes the entry
 * so the list screen can show its description on click.
 */
package com.dravarix.android.ui.glossary;

import android.view.View;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Glossary;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

class GlossaryItem extends AbstractSectionableItem<FlexibleViewHolder, SectionHeaderItem> {
    private final Glossary mGlossary;

    GlossaryItem(SectionHeaderItem header, Glossary glossary) {
        super(header);
        mGlossary = glossary;
    }

    public Glossary getGlossary() {
        return mGlossary;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        Holder h = (Holder) holder;
        h.mTxvGlossary.setText(mGlossary.getName());
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two items are equal only when they are the same object, even if they
        // wrap the same glossary.
        return o == this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_glossary_item;
    }

    private static class Holder extends FlexibleViewHolder {
        final TextView mTxvGlossary;

        Holder(View view, FlexibleAdapter adapter) {
            // The true flag is FlexibleViewHolder's sticky-header option, matching the sticky
            // headers the glossary list turns on.
            super(view, adapter, true);
            mTxvGlossary = view.findViewById(R.id.txv_glossary_title);
        }
    }
}
