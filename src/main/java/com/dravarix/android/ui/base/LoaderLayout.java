package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds content (its children) and a centred progress indicator. The content shows, without the
 * indicator, until one of the show methods says otherwise.
 */
public class LoaderLayout extends FrameLayout {

    private final ProgressBar mProgress;
    private boolean mContentHidden;

    public LoaderLayout(Context context) {
        this(context, null);
    }

    public LoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the indicator alone; the content is hidden. */
    public void showProgress() {
        show(false, VISIBLE);
    }

    /** Shows the indicator on top of the content. */
    public void showProgressOverContent() {
        show(true, VISIBLE);
    }

    /** Shows the content alone. */
    public void showContents() {
        show(true, GONE);
    }

    private void show(boolean content, int progress) {
        // Children are touched only when the content turns hidden or shown, so the visibility the
        // screens give their views is otherwise kept.
        if (content == mContentHidden) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mProgress) {
                    child.setVisibility(content ? VISIBLE : INVISIBLE);
                }
            }
            mContentHidden = !content;
        }
        // XML children are added after the indicator, so it is brought in front of them.
        mProgress.bringToFront();
        mProgress.setVisibility(progress);
    }
}
