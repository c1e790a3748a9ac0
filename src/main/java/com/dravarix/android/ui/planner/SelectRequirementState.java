/*
 * Holds the audit, the search text and a mutable set of chosen requirements for one requirement
 * selection, exposed through plain getters and setters.
 */
package com.dravarix.android.ui.planner;

import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Requirement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectRequirementState {
    private Audit mAudit;
    private String mSearchText;
    private Set<Requirement> mSelectedNodes;

    /**
     * The list is copied into a new HashSet, so duplicates collapse and later changes to the list
     * do not reach this state. A null list throws NullPointerException at addAll.
     */
    public SelectRequirementState(Audit audit,  List<Requirement> selectedNodes) {
        mSelectedNodes = new HashSet<>();
        mAudit = audit;
        mSelectedNodes.clear();
        mSelectedNodes.addAll(selectedNodes);
    }

    public Audit getAudit() {
        return mAudit;
    }

    public void setAudit(Audit audit) {
        mAudit = audit;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    /**
     * Returns the live set, so changes made by the caller alter this state.
     */
    public Set<Requirement> getSelectedNodes() {
        return mSelectedNodes;
    }

    public void setSelectedNodes(Set<Requirement> selectedNodes) {
        mSelectedNodes = selectedNodes;
    }
}
