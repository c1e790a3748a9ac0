package com.dravarix.android.ui.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.util.List;

/**
 * Runs checks on form input and shows the message of a failed check. Calls chain, and isValid
 * tells whether every check so far passed.
 */
public class Validator {

    private boolean mValid = true;

    /**
     * Checks the field's text. On the first failed check the message becomes the field's error.
     */
    @SuppressWarnings("unchecked")
    public Validator validate(TextView field, @StringRes int message, Validation... checks) {
        String text = field.getText().toString();
        for (Validation check : checks) {
            if (!check.isValid(text)) {
                field.setError(field.getContext().getString(message));
                mValid = false;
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
