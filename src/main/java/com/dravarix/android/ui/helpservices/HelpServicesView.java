/*
 * Page for one help tab: a vertical list of expandable rows under a single sticky header titled
 * with the tab name. Expanded flags live in mCurrentExpandedState, keyed by integer, apart from
 * the row objects. Each row gets a state object built from that map. A click flips the map entry
 * and copies it into the row before a rebind.
 */
package com.dravarix.android.ui.helpservices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dravarix.android.R;
import com.dravarix.android.models.HelpItem;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.HashMap;
import java.util.List;

class HelpServicesView extends FrameLayout {
    private StatusRecyclerView mRecyclerView;
    private FlexibleAdapter<IFlexible> mAdapter;
    private final List<HelpItem> mHelpItem;
    private final HelpServicesTab mHelpServicesType;
    /**
     * New entries default to true, so each row starts expanded.
     */
    private HashMap<Integer, Boolean> mCurrentExpandedState = new HashMap<>();

    public HelpServicesView(Context context, List<HelpItem> helpItem, HelpServicesTab helpServicesType) {
        super(context);
        mHelpItem = helpItem;
        mHelpServicesType = helpServicesType;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_help_services, this, true);

        mRecyclerView = findViewById(R.id.rcv_help_services);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter starts with no items; showHelpServicesOnView fills it once the listener and
        // sticky headers are set.
        mAdapter = new FlexibleAdapter<>(null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setStickyHeaders(true, (ViewGroup) findViewById(R.id.frl_help_screen_sticky_header));
        mAdapter.addListener(new AdapterCallback());
        showHelpServicesOnView();
    }

    private void showHelpServicesOnView() {
        if (mHelpItem != null) {
            final FlexibleAdapter<IFlexible> adapter = mAdapter;
            // Clears the list first so a rebuild does not append duplicates; existing map entries
            // are reused, so earlier flags survive a rebuild.
            adapter.removeRange(0, adapter.getItemCount());
            // One header is shared by all rows, so every row falls in the same section.
            SectionHeaderItem headerItem = new SectionHeaderItem(getContext().getString(mHelpServicesType.getTextResId()));
            for (int i = 0; i < mHelpItem.size(); i++) {
                HelpItem data = mHelpItem.get(i);
                if (!mCurrentExpandedState.containsKey(i)) {
                    mCurrentExpandedState.put(i, true);
                }
                HelpServicesTabItem.HelpServicesState helpServicesTabState = new HelpServicesTabItem.HelpServicesState(mCurrentExpandedState.get(i), data);
                // Inserting at the current item count appends each row at the end, which keeps the
                // list order.
                adapter.addItemToSection(new HelpServicesTabItem(headerItem, helpServicesTabState), headerItem, mAdapter.getItemCount());
            }
            mAdapter.notifyDataSetChanged();

        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            if (mAdapter.getItem(position) instanceof HelpServicesTabItem) {
                // A present key flips, so for example true becomes false and the row collapses; an
                // absent key counts as expanded and is stored as false.
                if (mCurrentExpandedState.containsKey(position)) {
                    mCurrentExpandedState.put(position, !mCurrentExpandedState.get(position));
                } else {
                    mCurrentExpandedState.put(position, false);
                }
                ((HelpServicesTabItem) mAdapter.getItem(position)).getHelpServicesState().setExpanded(mCurrentExpandedState.get(position));
                mAdapter.notifyItemChanged(position);
                // Returns true to consume clicks on help rows; clicks on anything else, such as
                // the header, return false.
                return true;
            }
            return false;
        }
    }
}
