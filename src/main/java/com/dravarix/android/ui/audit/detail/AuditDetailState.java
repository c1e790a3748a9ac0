/*
 * Immutable holder for AuditDetailScreen: the audit to show and a select-mode flag, which the
 * language change sets to false when it rebuilds the screen.
 */
package com.dravarix.android.ui.audit.detail;

import androidx.annotation.NonNull;

import com.dravarix.android.models.Audit;

public class AuditDetailState {
    
    private final Audit mAudit;
    private final boolean mIsSelectMode;


    public AuditDetailState(@NonNull Audit audit, boolean isSelectMode) {
        mAudit = audit;
        mIsSelectMode = isSelectMode;
    }
    
    @NonNull
    public Audit getAudit() {
        return mAudit;
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }
}
