/*
 * Action that gives a label and handles its click, each using a Context.
 */
package com.dravarix.android.ui.base;

import android.content.Context;

public interface UiMessageAction {
    String getActionName(Context context);
    void onActionClick(Context context);
}
