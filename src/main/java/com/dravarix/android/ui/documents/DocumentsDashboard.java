/*
 * Shows a tab bar in which each DocumentsTab value gets its own UIScreenStack. Each stack starts
 * with that tab's screen, and its container is added to a TabViewSwitcher bound to the tabs. The
 * tab-to-stack map is the shared state. Lookups for the current tab index DocumentsTab values by
 * the selected tab position, which relies on the tabs being added in enum order. Tab changes
 * toggle the nav bar's language selector and clear a list screen's action container. Activity and
 * permission results go to the current tab's stack first.
 */
package com.dravarix.android.ui.documents;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.R;
import com.dravarix.android.ui.DocumentsTab;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.TabViewSwitcher;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UIScreenStack;
import com.dravarix.android.ui.documentlisting.DocumentListScreen;
import com.dravarix.android.ui.navbar.NavBarScreen;

import java.util.HashMap;
import java.util.Map;

public class DocumentsDashboard extends NavBarScreen<View, Object> implements TabLayout.OnTabSelectedListener {

    private TabLayout         mTabLayout;
    private TabViewSwitcher mScreenContainer;
    private UIScreenStack   mStack;

    /**
     * Filled in onViewCreated, so any lookup for the current tab only works after the view has
     * been created.
     */
    private Map<DocumentsTab, UIScreenStack> mTabStackMap;


    public DocumentsDashboard(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, Object state) {
        return inflateLayout(R.layout.screen_documents_dashboard);
    }

    @Override
    protected void onViewCreated(View view, Object state) {
        super.onViewCreated(view, state);

        getNavBar().setTitle(R.string.menu_infos);

        mTabLayout = view.findViewById(R.id.tbl_tabs);
        mScreenContainer = view.findViewById(R.id.tvs_container);

        mTabStackMap = new HashMap<>();
        mTabStackMap.put(DocumentsTab.DOCUMENTS, mStack);

        DocumentsTab documentsTab;
        TabLayout.Tab tab;
        // Tabs are added in enum order, so tab position i matches DocumentsTab.values()[i].
        // getCurrentTabScreen and the result handlers depend on that match.
        for (int i = 0, count = DocumentsTab.values().length; i < count; i++) {
            documentsTab = DocumentsTab.values()[i];
            tab = mTabLayout.newTab()
                    .setText(documentsTab.getTextResId())
                    .setTag(documentsTab);
            mTabLayout.addTab(tab);
            mTabLayout.addOnTabSelectedListener(this);

            // Each tab gets a separate stack, so navigation inside one tab leaves the other tabs'
            // screens untouched.
            mStack = new UIScreenStack(getActivity(), null);
            mScreenContainer.addView(mStack.getContainerView());

            mStack.startScreen(documentsTab.createScreen(getContext(), getNavBar()), true);

            mTabStackMap.put(documentsTab, mStack);
        }

        // Attached only after every tab and its container has been added.
        mScreenContainer.attachTo(mTabLayout);
    }

    private UIScreen getCurrentTabScreen() {
        // The selected position indexes the enum directly; for example, position 0 gives the stack
        // of the first DocumentsTab value.
        DocumentsTab documentsTab = DocumentsTab.values()[getTabPosition()];
        return mTabStackMap.get(documentsTab).getActiveScreen();
    }

    protected int getTabPosition() {
        return mTabLayout.getSelectedTabPosition();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        UIScreen screen = getCurrentTabScreen();
        // The language selector is shown only while the document list is the active screen.
        getNavBar().setLanguageVisible(screen instanceof DocumentListScreen);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        UIScreen screen = getCurrentTabScreen();
        // Only a ListScreen has an action container to clear; any other screen type is left as it
        // is.
        if (screen instanceof ListScreen) {
            ((ListScreen) screen).clearActionContainer();
        }

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    // The tabs' screens live in inner stacks, so results are handed to the current tab's stack.
    @Override
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mTabStackMap.get(DocumentsTab.values()[getTabPosition()]).onActivityResult(requestCode, resultCode, data)
                || super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same order as for activity results: the current tab's stack first, and the base screen
        // only when the stack did not handle the request.
        return mTabStackMap.get(DocumentsTab.values()[getTabPosition()]).onPermissionResult(requestCode, permissions, grantResults)
                || super.onPermissionResult(requestCode, permissions, grantResults);
    }

}
