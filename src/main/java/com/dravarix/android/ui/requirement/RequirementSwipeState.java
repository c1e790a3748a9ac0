package com.dravarix.android.ui.requirement;

import java.util.List;

/**
 * <p>
 * This class is used to hold Requirements which is listed by chapters;
 * to list them when loading Requirement detail in Fullscreen
 *
 */
public class RequirementSwipeState {
    private int currentPage;
    private List<ReqDetailState> mReqDetailStates;

    /**
     * The list is stored as passed, and currentPage is kept without any range check.
     */
    public RequirementSwipeState(final List<ReqDetailState> requirementDetails, int currentPage) {
        this.mReqDetailStates = requirementDetails;
        this.currentPage = currentPage;
    }

    public List<ReqDetailState> getReqDetailStates() {
        return mReqDetailStates;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
