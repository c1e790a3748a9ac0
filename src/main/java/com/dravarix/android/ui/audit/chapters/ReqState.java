package com.dravarix.android.ui.audit.chapters;

import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.TreeNode;

/*
**
**   This class represent a combination of Requirement, Chapter and Audit.
**   This is used to refer to all the tree information of which a Requirement
**   belongs to.
**
*/

public class ReqState {
    /**
     * Both fields are final, so a ReqState always points at the same chapter state and
     * requirement.
     */
    private final ChapterState mChapterState;
    private final Requirement mRequirement;


    public ReqState(ChapterState chapterState, Requirement req) {
        mChapterState = chapterState;
        mRequirement = req;

    }

    public Requirement getRequirement() {
        return mRequirement;
    }


    public Audit getAudit() {
        return mChapterState.getAudit();
    }


    public Chapter getChapter() {
        return mChapterState.getChapter();
    }

    /**
     * Climbs parent links from the requirement's chapter to the node without a parent. For a chain
     * A > B > C it returns A, and a chapter with no parent returns itself.
     */
    public Chapter getTopChapter() {
        TreeNode temp = mChapterState.getChapter();
        while (temp instanceof Chapter && temp.getParent() != null)
            temp = temp.getParent();
        return (Chapter) temp;
    }
}
