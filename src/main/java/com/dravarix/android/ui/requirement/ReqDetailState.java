/*
 * Immutable holder for one audit, one of its requirements and the note for that requirement,
 * passed to the detail views. The two-argument constructor always yields a note, while the
 * three-argument one keeps whatever note is given, including null.
 */
package com.dravarix.android.ui.requirement;

import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;

/**
 * This class is used to hold data and generate detail view
 *
 */
public class ReqDetailState {

    private final Audit mAudit;
    private final Requirement mRequirement;
    private final ReqNote mReqNote;

    public ReqDetailState(final Audit audit, Requirement requirement) {
        mAudit = audit;
        mRequirement = requirement;
        ReqNote reqNote = audit.getNote(requirement.getRequirementId());
        // Looks up the note by requirement id; if none exists, a new ReqNote for this audit and
        // requirement is used instead.
        mReqNote = reqNote != null ? reqNote : new ReqNote(audit, requirement);
    }
    /**
     * Stores the note as given; a null note is allowed and is handled by ReqDetailPagerAdapter,
     * which rebuilds the state with the two-argument constructor.
     */
    public ReqDetailState(final Audit audit, Requirement requirement, ReqNote reqNote) {
        mAudit = audit;
        mRequirement = requirement;
        mReqNote = reqNote;
    }

    public Audit getAudit() {
        return mAudit;
    }

    public Requirement getRequirement() {
        return mRequirement;
    }

    public ReqNote getReqNote() {
        return mReqNote;
    }
}
