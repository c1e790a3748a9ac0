/*
 * Uses the right-hand compound drawable of an EditTextVector as a clear button. The icon is shown
 * only while the field is focused and holds text, and a tap released over it empties the text. The
 * view registers itself with the superclass as touch and focus listener. Listeners set from
 * outside are kept in fields and receive the events this view does not consume. When no right
 * drawable exists at construction, none of this is wired up and the stored listeners are never
 * called.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClearableEditText extends EditTextVector
		implements View.OnTouchListener, View.OnFocusChangeListener {

	private Drawable mDrawable;

	private View.OnTouchListener touchListener;
	private View.OnFocusChangeListener focusChangeListener;

	public ClearableEditText(Context context) {
		super(context);
		initView();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Slot 2 of the compound drawables (left, top, right, bottom) is the right drawable. It is
		// kept here so it can be removed and restored later.
		this.mDrawable = getCompoundDrawables()[2];
		if (mDrawable != null) {
			mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
			setClearIconVisible(false);

			// Calls the View setters directly, because this class's overrides only store
			// listeners.
			super.setOnTouchListener(this);
			super.setOnFocusChangeListener(this);
		}
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		touchListener = l;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener f) {
		focusChangeListener = f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Drawable x = getCompoundDrawables()[2];
		// Example: width 400, right padding 16 and a 48 px icon give a hit area of x > 336. Every
		// event in that area is consumed, but only ACTION_UP clears the text. While the icon is
		// hidden, all touches go to the outside listener, or return false when there is none.
		if ( x != null && event.getX() > getWidth() - getPaddingRight() - mDrawable.getIntrinsicWidth() ) {
			if ( event.getAction() == MotionEvent.ACTION_UP ) {
				setText("");
			}
			return true;
		}
		else {
			return touchListener != null && touchListener.onTouch(v, event);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus shows the icon only for non-empty text; losing focus always hides it.
		if ( hasFocus )
			setClearIconVisible( getText().length() > 0 );
		else
			setClearIconVisible( false );

		if ( focusChangeListener != null )
			focusChangeListener.onFocusChange(v, hasFocus);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Only while focused, so text set on an unfocused field does not show the icon.
		if ( isFocused() )
			setClearIconVisible(getText().length() > 0);
	}

	private void setClearIconVisible( boolean visible ) {
		// only if visibility changes
		boolean wasVisible = getCompoundDrawables()[2] != null;
		if ( visible != wasVisible ) {
			Drawable x = visible ? mDrawable : null;
			setCompoundDrawables(
					getCompoundDrawables()[0],
					getCompoundDrawables()[1],
					x,
					getCompoundDrawables()[3]);
		}
	}
}
