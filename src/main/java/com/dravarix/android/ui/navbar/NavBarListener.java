package com.dravarix.android.ui.navbar;

/**
 * This interface is implemented by the class that
 * uses NavBar to receive event callbacks.
 */
public interface NavBarListener {
    /**
     * Handles a back navigation request.
     */
    void onNavBack();

    /**
     * Called when the menu icon is pressed. The close icon triggers onNavBack instead.
     */
    void onNavMenu();

}
