/*
 * The help dialog's three tabs, in display order. Each constant pairs a title string resource with
 * a one-letter type value and can build its own page view from a list of help items.
 */
package com.dravarix.android.ui.helpservices;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import com.dravarix.android.R;
import com.dravarix.android.models.HelpItem;

import java.util.List;

/**
 * There's no need for any other data here, no hierarchy visible here
 * The View is separately implemented displaying the data
 */
public enum  HelpServicesTab {
    PURPOSE(R.string.purpose,"P"), AUDITOR_PERSPECTIVE(R.string.auditor_perspective,"A"), HOW_TO_IMPLEMENT(R.string.how_to_implement,"H");
    private final @StringRes
    int mTextResId;
    private String mTypeValue;

    HelpServicesTab(@StringRes int textResId,String typeValue) {
        mTextResId = textResId;
        mTypeValue = typeValue;
    }

    public String getTypeValue() {
        return mTypeValue;
    }
    public @StringRes
    int getTextResId() {
        return mTextResId;
    }
    /**
     * Every current constant builds a HelpServicesView over the given items; the default branch
     * throws, so a constant added without a case fails when its page is built.
     */
    public View createView(Context context, List<HelpItem> helpItem) {
        switch (this) {
            case PURPOSE:
            case AUDITOR_PERSPECTIVE:
            case HOW_TO_IMPLEMENT:
                return new HelpServicesView(context, helpItem, this);
            default:
                throw new IllegalStateException("No View mapped to Tab: " + name());
        }
    }
}
