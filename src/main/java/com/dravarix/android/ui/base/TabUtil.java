/*
 * Static helpers for TabLayout tabs that use custom views. One removes the margins and padding
 * around each tab's icon. The other tints each tab's icon and text, choosing the color by whether
 * the tab is selected, and keeps that tint in step with later selection changes. Only children
 * with the standard ids android.R.id.icon and android.R.id.text1 inside a tab's custom view are
 * affected.
 */
package com.dravarix.android.ui.base;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.material.tabs.TabLayout;

public class TabUtil {

    /**
     * Tabs without a custom view or without an icon child are skipped.
     */
    public static void fixTabIcons(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View view = getTabIconView(tabLayout.getTabAt(i));
            if (view != null) {
                // Margins are cleared only when the icon's layout params support margins; the
                // padding is cleared either way.
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p =
                            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    p.leftMargin = 0;
                    p.topMargin = 0;
                    p.rightMargin = 0;
                    p.bottomMargin = 0;
                }
                view.setPadding(0, 0, 0, 0);
            }
        }
    }

    private static View getTabIconView(TabLayout.Tab tab) {
        if (tab == null) return null;
        View tabView = tab.getCustomView();
        if (tabView == null) return null;
        return tabView.findViewById(android.R.id.icon);
    }

    private static View getTabTextView(TabLayout.Tab tab) {
        if (tab == null) return null;
        View tabView = tab.getCustomView();
        if (tabView == null) return null;
        return tabView.findViewById(android.R.id.text1);
    }

    /**
     * The icon is tinted through an SRC_IN color filter, so only its shape is kept and it is
     * filled with the tint. Icons that are not ImageViews, or text children that are not
     * TextViews, are left alone.
     */
    private static void setTabContentTint(TabLayout.Tab tab, int tint) {

        View view = TabUtil.getTabIconView(tab);

        if (view instanceof ImageView) {

            ImageView icon = (ImageView) view;
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

        }

        view = TabUtil.getTabTextView(tab);

        if (view instanceof TextView) {

            TextView text = (TextView) view;
            text.setTextColor(tint);

        }

    }

    /**
     * First tints every existing tab according to its current selection, then adds a listener that
     * retints tabs as the selection changes. Each call adds one more listener.
     */
    public static void setupContentHighlight(TabLayout tabLayout, @ColorInt int selectedTint, @ColorInt int tint) {

        final int selectedTintColor = selectedTint;
        final int tintColor = tint;

        int tabCount = tabLayout.getTabCount();
        TabLayout.Tab tab;

        for (int i = 0; i < tabCount; i++) {

            // getTabAt can return null, so the tab is fetched and checked in one step.
            if ((tab = tabLayout.getTabAt(i)) == null) continue;
            TabUtil.setTabContentTint(tab, (tab.isSelected()) ? selectedTintColor : tintColor);

        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                TabUtil.setTabContentTint(tab, selectedTintColor);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                TabUtil.setTabContentTint(tab, tintColor);

            }

            // Tapping the selected tab again keeps the selected tint.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                TabUtil.setTabContentTint(tab, selectedTintColor);

            }

        });

    }

}
