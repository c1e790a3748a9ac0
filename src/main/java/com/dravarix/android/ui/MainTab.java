/*
 * Lists the tabs of the main screen, each with a string and an icon resource, and maps each tab to
 * a new UIScreen. MainActivity adds the tabs in this declaration order and tags each with its
 * constant. DASHBOARD and AUDIT share the same text and icon.
 */
package com.dravarix.android.ui;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dravarix.android.R;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.dashboard.DashboardScreen;
import com.dravarix.android.ui.documents.DocumentSectionScreen;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.planner.PlannerScreen;
import com.dravarix.android.ui.settings.SettingsScreen;

public enum MainTab {
    DASHBOARD(R.string.audit, R.drawable.ic_tab_audits),
    AUDIT(R.string.audit, R.drawable.ic_tab_audits),
    PLANNER(R.string.planner, R.drawable.ic_tab_planner),
    DOCUMENTS(R.string.documents, R.drawable.ic_tab_documents),
    NOTES(R.string.notes, R.drawable.ic_tab_notes),
    SETTINGS(R.string.settings, R.drawable.ic_tab_settings);

    private final int mTextResId;
    private final int mIconResId;

    MainTab(@StringRes int textResId, @DrawableRes int iconResId) {
        mTextResId = textResId;
        mIconResId = iconResId;
    }

    @StringRes
    public int getTextResId() {
        return mTextResId;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Builds a new screen on each call; the DOCUMENTS tab maps to DocumentSectionScreen. The
     * default branch is reached only by a constant that has no case here, so any new constant
     * needs one.
     */
    public UIScreen createScreen(Context context) {
        switch (this) {
            case DASHBOARD:
                return new DashboardScreen(context);
            case AUDIT:
                return new AuditDashScreen(context);
            case PLANNER:
                return new PlannerScreen(context);
            case NOTES:
                return new NotesScreen(context);
            case DOCUMENTS:
                return new DocumentSectionScreen(context);
            case SETTINGS:
                return new SettingsScreen(context);
            default:
                throw new IllegalStateException("No UIScreen mapped to MainTab: " + name());
        }
    }
}
