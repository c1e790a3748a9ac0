/*
 * A message action labelled with the share string; clicking it hands the file given at
 * construction to IntentUtil.shareFile.
 */
package com.dravarix.android.ui.base;

import android.content.Context;

import com.dravarix.android.R;

import java.io.File;

public class OpenFileAction implements UiMessageAction {

    /**
     * The file to share, fixed at construction; it is passed on as given.
     */
    private final File mFile;

    public OpenFileAction(File file) {
        mFile = file;
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.share);
    }

    @Override
    public void onActionClick(Context context) {
        IntentUtil.shareFile(context, mFile);
    }

}
