/*
 * Callback interface that receives the Audit a user selected.
 */
package com.dravarix.android.ui.planner;

import com.dravarix.android.models.Audit;

public interface OnSelectAuditListener {
    void onAuditSelected(Audit audit);
}
