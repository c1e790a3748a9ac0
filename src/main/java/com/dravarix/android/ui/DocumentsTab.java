/*
 * Defines two tabs for the documents area, each tied to a string resource for its label, and
 * builds the matching screen on request from a Context and a NavBar.
 */
package com.dravarix.android.ui;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.documentlisting.DocumentListScreen;
import com.dravarix.android.ui.glossary.GlossaryListScreen;
import com.dravarix.android.ui.navbar.NavBar;

public enum DocumentsTab {
    GLOSSARY(R.string.glossary),
    DOCUMENTS(R.string.documents);

    private final int mTextResId;

    DocumentsTab(@StringRes int textResId) {

        mTextResId = textResId;
    }

    @StringRes
    public int getTextResId() {
        return mTextResId;
    }

    /**
     * Only DOCUMENTS passes navBar on; GLOSSARY builds its screen from the context alone.
     */
    public UIScreen createScreen(final Context context, NavBar navBar) {
        switch (this) {
            case DOCUMENTS:
                return new DocumentListScreen(context, navBar);
            case GLOSSARY:
                return new GlossaryListScreen(context);

        }
        // Reached only if a constant has no case above.
        throw new IllegalStateException("No UIScreen mapped to MainTab: " + this.name());
    }
}
