package com.dravarix.android.ui.notes;

import android.os.Parcelable;

/**
 * Receives the outcome of permission requests and image picking for a new note.
 */
public interface NewNoteCallback {

    void onAudioPermissionGranted();

    void onReadContactsPermissionGranted();

    void onWriteExternalPermissionGranted();

    void onImagesPicked(Parcelable[] images);
}
