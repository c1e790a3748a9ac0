/*
 * Holds the whole help item list given to HelpServiceDialog, which filters it separately for each
 * tab.
 */
package com.dravarix.android.ui.helpservices;

import com.dravarix.android.models.HelpItem;

import java.util.List;

public class HelpServicesState {
    private List<HelpItem> mHelpItems;

    public HelpServicesState(List<HelpItem> helpItems) {
        mHelpItems = helpItems;
    }

    public List<HelpItem> getHelpItems() {
        return mHelpItems;
    }
}
