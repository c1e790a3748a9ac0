/*
 * Callback with a single notification that audio permission has been granted.
 */
package com.dravarix.android.ui.audit;

public interface NewAuditCallBack {

    void onAudioPermissionGranted();
}
