/*
 * Debounces text edits: every change reschedules a single pending task on the main thread, so the
 * subclass hooks run only after typing pauses for the debounce delay (200 ms unless changed). The
 * task calls onClear for empty or, optionally, whitespace-only text and onChange otherwise, and
 * skips text equal to the last value it handled. The IME go, search and done actions skip the
 * delay and call onKeyboardSubmit.
 */
package com.dravarix.android.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class TextListener implements TextWatcher, TextView.OnEditorActionListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Updater mUpdater;
    private long mDeBounce = 200; // ms
    private boolean mTreatBlankAsClear = true;
    private String mLastText;

    /**
     * {@inheritDoc}
     */
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * {@inheritDoc}
     */
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * {@inheritDoc}
     */
    public void afterTextChanged(Editable s) {
        if (mUpdater != null) {
            // Cancelling the pending task restarts the delay, so fast typing gives one update
            // after the last keystroke.
            mHandler.removeCallbacks(mUpdater);
        }

        // The Editable itself is kept, so the task reads the text as it is when it runs, not a
        // snapshot taken here.
        mUpdater = new Updater(s);

        mHandler.postDelayed(mUpdater, mDeBounce);
    }

    /**
     * {@inheritDoc}
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
        ) {
            onKeyboardSubmit(v.getText().toString());
        }

        // Returning false leaves the action unconsumed, so the IME's default handling still runs.
        return false;
    }

    /**
     * Set the delay between the last key stroke recorded and the view to
     * be considered 'updated'.
     *
     * @param ms
     */
    public void setDeBounce(long ms) {
        // Negative delays are clamped to 0, which still posts the update to the queue rather than
        // running it inline.
        mDeBounce = Math.max(0, ms);
    }

    public void setTreatBlankAsClear(boolean b) {
        mTreatBlankAsClear = b;
    }

    protected void onChange(String text) {
        // dummy
    }

    protected void onKeyboardSubmit(String text) {
        // dummy
    }

    protected void onClear() {
        // dummy
    }

    private void update(Editable s) {
        String update = s.toString();

        if (mLastText != null && mLastText.equals(update)) {
            return;
        }

        // This is recorded before the branch, so a repeated clear is also skipped: "" followed by
        // "" calls onClear once.
        mLastText = update;

        // With mTreatBlankAsClear on, "   " counts as cleared; with it off, that text goes to
        // onChange.
        if (update.length() < 1 || (mTreatBlankAsClear && update.matches("[\\s]+"))) {
            onClear();
        } else {
            onChange(update);
        }
    }

    private class Updater implements Runnable {
        private final Editable mUpdate;

        public Updater(Editable s) {
            mUpdate = s;
        }

        @Override
        public void run() {
            update(mUpdate);
        }
    }
}
