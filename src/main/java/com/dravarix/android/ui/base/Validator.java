package com.dravarix.android.ui.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs checks on form input and shows the message of a failed check. Calls chain, and isValid
 * tells whether every check so far passed.
 */
public class Validator {

    private boolean mValid = true;
    private final Set<TextView> mFailed = new HashSet<>();

    /**
     * Checks the field's text. On the first failed check the message becomes the field's error;
     * a field that failed an earlier call keeps its error and is not checked again.
     */
    @SuppressWarnings("unchecked")
    public Validator validate(TextView field, @StringRes int message, Validation... checks) {
        if (mFailed.contains(field)) {
            return this;
        }
        String text = field.getText().toString();
        for (Validation check : checks) {
            if (!check.isValid(text)) {
                field.setError(field.getContext().getString(message));
                mValid = false;
                mFailed.add(field);
                break;
            }
        }
        return this;
    }

    /**
     * Shows the message in errorView while the check fails on the values, and hides it otherwise.
     */
    public Validator validate(List<?> values, TextView errorView, @StringRes int message, Validation<List<?>> check) {
        if (check.isValid(values)) {
            errorView.setText(null);
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
            mValid = false;
        }
        return this;
    }

    public boolean isValid() {
        return mValid;
    }
}
