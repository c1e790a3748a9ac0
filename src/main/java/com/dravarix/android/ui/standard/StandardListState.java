/*
 * Mutable state for a list of standards, holding its title and the selection callback. The list is
 * created once and never replaced.
 */
package com.dravarix.android.ui.standard;

import com.dravarix.android.models.Standard;

import java.util.ArrayList;
import java.util.List;

public class StandardListState {
    private final List<Standard> mStandards = new ArrayList<>();
    private String mTitle;
    private OnStandardSelected mOnStandardSelected;

    public List<Standard> getStandards() {
        // Returns the live list, so callers add or remove entries in place.
        return mStandards;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public OnStandardSelected getOnStandardSelected() {
        return mOnStandardSelected;
    }

    public void setOnStandardSelected(OnStandardSelected onStandardSelected) {
        mOnStandardSelected = onStandardSelected;
    }
}
