/*
 * Holds the inputs for editing one action: the audit, the requirement, the action, and whether the
 * requirement may be clicked. The first constructor creates a new Action for the audit and
 * requirement. The second wraps an existing action. Every field is final, so the values are fixed
 * once the state is created.
 */
package com.dravarix.android.ui.action;

import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Requirement;

public class EditActionState {

    private final Audit mAudit;

    private final Requirement mRequirement;

    private final Action mAction;

    private final boolean mIsReqClickable;

    public EditActionState(Audit audit, Requirement requirement, boolean isReqClickable) {
        mAudit = audit;
        mRequirement = requirement;
        mAction = new Action(audit, requirement);
        mIsReqClickable = isReqClickable;
    }

    public EditActionState(Audit audit, Requirement requirement, Action action, boolean isReqClickable) {
        mAudit = audit;
        mRequirement = requirement;
        mAction = action;
        mIsReqClickable = isReqClickable;
    }

    public Audit getAudit() {
        return mAudit;
    }

    public Requirement getRequirement() {
        return mRequirement;
    }

    public Action getAction() {
        return mAction;
    }

    public boolean isReqClickable() {
        return mIsReqClickable;
    }
}
