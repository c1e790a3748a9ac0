/*
 * Shows one child of this frame at a time: the child whose index matches the selected tab of a
 * TabLayout, with every other child set to GONE. attachTo matches the current selection first and
 * then listens for later selections, each of which also sends a TabEvent.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.data.TabEvent;

public class TabViewSwitcher extends FrameLayout implements TabLayout.OnTabSelectedListener {

    public TabViewSwitcher(Context context) {
        super(context);
    }

    public TabViewSwitcher(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public TabViewSwitcher(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    public void attachTo(TabLayout tabLayout) {
        // Matching before registering shows the right child even if no selection event ever fires;
        // with no tab selected the position is -1 and every child is hidden.
        switchToTabPosition(tabLayout.getSelectedTabPosition());
        tabLayout.addOnTabSelectedListener(this);
    }

    private void switchToTabPosition(int position) {
        final int count = getChildCount();

        if (position == -1) {
            for (int i = 0; i < count; i++) {
                getChildAt(i).setVisibility(GONE);
            }
            return;
        }

        // Children map to tabs by index, so a tab with no matching child is rejected; for example,
        // three children and tab index 3 throw.
        if (position >= count) {
            throw new IllegalStateException("Number of child views must be greater or equal to number of tabs in TabLayout.");
        }

        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switchToTabPosition(tab.getPosition());

        TabEvent.send(1, tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
