package com.dravarix.android.ui.notes.imagelisting;

import android.app.Activity;

/**
 * What ImageHandlerView shows: the note's pictures, whether they may be changed, and the host
 * activity that receives the picked pictures under request code 100.
 */
public class ImageHandlerState {

    private final NoteImageHandler mHandler;
    private final boolean mEditable;
    private final Activity mActivity;

    public ImageHandlerState(NoteImageHandler handler, boolean editable, Activity activity) {
        mHandler = handler;
        mEditable = editable;
        mActivity = activity;
    }

    public NoteImageHandler getHandler() {
        return mHandler;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
