/*
 * Callback fired when a standard is picked, along with a class name.
 */
package com.dravarix.android.ui.standard;

import com.dravarix.android.models.Standard;

public interface OnStandardSelected {
    void onStandardSelected(Standard standard, String className);
}
