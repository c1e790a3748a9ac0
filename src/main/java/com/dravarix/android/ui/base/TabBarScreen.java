/*
 * A base screen for the nav bar that puts a TabLayout above a tab view container.
 * onWrapContentView inflates the tab bar layout, keeps its tab strip and container for subclasses,
 * and then hands that layout to the nav bar's own wrapping. The fields are null until that
 * wrapping has run. The screen gives no title of its own.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.R;
import com.dravarix.android.ui.navbar.NavBarScreen;

public abstract class TabBarScreen<V extends View, S> extends NavBarScreen<View, S> {

    protected TabLayout mTabLayout;
    protected TabViewSwitcher mScreenContainer;

    public TabBarScreen(@NonNull Context context, @Nullable S screenData) {
        super(context, screenData);
    }

    @Override
    protected View onWrapContentView(View contentView) {

        // The given content view is not used; the tab bar layout is what gets passed to the
        // superclass.
        View view = inflateLayout(R.layout.screen_tab_bar);

        mTabLayout = view.findViewById(R.id.tbl_tabs);
        mScreenContainer = view.findViewById(R.id.tvs_container);

        return super.onWrapContentView(view);
    }

    @Override
    protected void onViewCreated(@NonNull View view, @Nullable S screenData) {
        super.onViewCreated(view, screenData);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
    }

    protected int getTabPosition() {
        // TabLayout returns -1 when no tab is selected.
        return mTabLayout.getSelectedTabPosition();
    }

    @Nullable
    @Override
    protected String getTitle() {
        // Returns no title for the nav bar.
        return null;
    }

}
