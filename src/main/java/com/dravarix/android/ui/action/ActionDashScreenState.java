/*
 * Holds the audit whose actions the action dashboard lists.
 */
package com.dravarix.android.ui.action;

import com.dravarix.android.models.Audit;

public class ActionDashScreenState {

    private final Audit mAudit;

    public ActionDashScreenState(Audit audit) {
        mAudit = audit;
    }

    public Audit getAudit() {
        return mAudit;
    }

}
