/*
 * Bundles a Context with a list of AppFile objects into one object, and its two getters return
 * exactly what the constructor received.
 */
package com.dravarix.android.synchronisation.datasyncronisation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dravarix.android.models.AppFile;

import java.util.List;

public class SyncFilesEvent {

    private Context mContext;
    private List<AppFile> mAppFiles;

    /**
     * The list is stored as given, so later changes by the caller show through getAppFiles.
     */
    public SyncFilesEvent(@NonNull final Context context, @NonNull final List<AppFile> appFiles) {
        this.mContext = context;
        this.mAppFiles = appFiles;
    }

    public Context getContext() {
        return mContext;
    }

    public List<AppFile> getAppFiles() {
        return mAppFiles;
    }
}
