package com.dravarix.android.ui.base;

import android.widget.EditText;

import androidx.core.util.PatternsCompat;

import java.util.List;

/**
 * Checks for Validator. Field checks receive the field's text.
 */
public final class Validations {

    /** Text with more than white space. */
    public static final Validation<String> NOT_EMPTY = text -> text.trim().length() > 0;

    public static final Validation<String> IS_EMAIL = text -> PatternsCompat.EMAIL_ADDRESS.matcher(text).matches();

    /** A list with at least one entry; null (not loaded yet) has none. */
    public static final Validation<List<?>> HAS_ENTRIES = values -> values != null && !values.isEmpty();

    private Validations() {
    }

    /** Text equal to the other field's text, e.g. a password confirmation. */
    public static Validation<String> IS_EQUAL(final EditText other) {
        return text -> text.equals(other.getText().toString());
    }
}
