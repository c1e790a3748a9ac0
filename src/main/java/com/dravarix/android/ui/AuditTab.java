/*
 * Defines the four audit tabs, each tied to a string resource for its label, and builds the screen
 * for a tab from a Context and an Audit. Callers read getTextResId for the label and call
 * createScreen when they need the tab's content.
 */
package com.dravarix.android.ui;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.ui.action.ActionDashScreen;
import com.dravarix.android.ui.action.ActionDashScreenState;
import com.dravarix.android.ui.audit.chapters.MainChapterListScreen;
import com.dravarix.android.ui.audit.chapters.MainChapterListState;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.export.ExportSelectionScreen;
import com.dravarix.android.ui.reporting.ReportingScreen;

public enum AuditTab {
    CHECKLIST(R.string.checklist),
    ACTION(R.string.actions),
    REPORTING(R.string.reporting),
    EXPORT(R.string.export);

    private final int mTextResId;

    AuditTab(@StringRes int textResId) {
        mTextResId = textResId;
    }

    @StringRes
    public int getTextResId() {
        return mTextResId;
    }

    /**
     * Builds a new screen on every call.
     */
    public UIScreen createScreen(final Context context, final Audit audit) {
        switch (this) {
            case CHECKLIST:
                // CHECKLIST and REPORTING both wrap the audit in a MainChapterListState, and only
                // the checklist screen gets a third argument, here null.
                return new MainChapterListScreen(context, new MainChapterListState(audit), null);
            case ACTION:
                return new ActionDashScreen(context, new ActionDashScreenState(audit));
            case REPORTING:
                return new ReportingScreen(context, new MainChapterListState(audit));
            case EXPORT:
                return new ExportSelectionScreen(context, audit);

        }
        // Reached only if a constant has no case above, so a tab added without a case fails here
        // at runtime.
        throw new IllegalStateException("No UIScreen mapped to MainTab: " + this.name());
    }
}
