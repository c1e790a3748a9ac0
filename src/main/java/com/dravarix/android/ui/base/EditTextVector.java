/*
 * An EditText whose compound drawables, including vector ones, are set from the XML attributes by
 * UiUtil once the superclass constructor has run.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.Nullable;

/**
 * Derived from {@link EditText} but specifically supports vector drawables set on the
 * relative drawables.
 */
public class EditTextVector
    extends EditText
{
    public EditTextVector(Context context)
    {
        super(context);
        initView(null);
    }

    public EditTextVector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(attrs);
    }

    public EditTextVector(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * The one-argument constructor passes null, as there are no XML attributes to read.
     */
    private void initView(@Nullable AttributeSet attrs)
    {
        UiUtil.setVectorCompoundDrawables(this,attrs);
    }
}
