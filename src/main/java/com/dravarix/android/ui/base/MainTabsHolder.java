/*
 * Lets screens ask the tab host to open a screen on a tab, switch tabs, or show or hide the tab
 * bar.
 */
package com.dravarix.android.ui.base;

import androidx.annotation.NonNull;

import com.dravarix.android.ui.MainTab;

public interface MainTabsHolder {
    void startScreenOnTab(@NonNull MainTab tab, @NonNull UIScreen screen);
    void switchToTab(@NonNull MainTab tab);
    void setTabsVisible(boolean visible);
}
