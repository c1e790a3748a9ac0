package com.dravarix.android.ui.navbar;

import android.graphics.drawable.Drawable;

/**
 * This interface defines an action that can be included in NavBar.
 */
public interface NavAction {
    /**
     * Gets icon to show as the button action.
     *
     * @return Action's icon.
     */
    Drawable getIcon();

    /**
     * Called when the user presses the action.
     */
    void onClicked();
}
