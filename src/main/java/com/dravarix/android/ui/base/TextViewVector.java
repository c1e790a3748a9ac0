/*
 * TextView that, while it is built, sets its compound drawables from its VectorCompound XML
 * attributes through UiUtil.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TextViewVector extends TextView {
  public TextViewVector(Context context) {
    super(context);
    // A view built in code has no attributes, so nothing is applied.
    initView(null);
  }

  public TextViewVector(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(attrs);
  }

  public TextViewVector(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(attrs);
  }

  private void initView(@Nullable AttributeSet attributeSet) {
    UiUtil.setVectorCompoundDrawables(this, attributeSet);
  }
}
