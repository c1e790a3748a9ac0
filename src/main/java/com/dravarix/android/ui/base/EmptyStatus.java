/*
 * An immutable pair of a drawable and a string resource that describes an empty or failed data
 * state.
 */
package com.dravarix.android.ui.base;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dravarix.android.R;

/**
 * Defines an empty data status.
 */
public class EmptyStatus
{
    /**
     * Both shared presets pass 0 as the drawable resource and differ only in their message string.
     */
    public static final EmptyStatus NO_DATA = new EmptyStatus(0, R.string.err_no_data);
    public static final EmptyStatus LOAD_ERROR = new EmptyStatus(0, R.string.err_data_load);

    private @DrawableRes int mDrawableRes;
    private @StringRes int mStringRes;

    public EmptyStatus(@DrawableRes int drawableRes, @StringRes int stringRes)
    {
        mDrawableRes = drawableRes;
        mStringRes = stringRes;
    }

    public @DrawableRes int getDrawableRes()
    {
        return mDrawableRes;
    }

    public @StringRes int getStringRes()
    {
        return mStringRes;
    }
}
