package com.dravarix.android.ui.navbar;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.UIScreen;

/**
 * Screen that implements a basic layout with a navigation bar.
 * This is extended by any screen that needs a navigation bar to handle its content.
 *
 * @param <V> Type of view inflated by this screen.
 * @param <S> Type of screen state.
 */
public abstract class NavBarScreen<V extends View, S> extends UIScreen<View, S> {

    /**
     * Assigned in onWrapContentView and set to null in onDestroyView. Outside that span getNavBar
     * returns null and setNavBarShown throws.
     */
    private NavBar mNavBar;

    public NavBarScreen(Context context) {
        super(context);
    }

    public NavBarScreen(Context context, S state) {
        super(context, state);
    }

    /**
     * Wraps content in the screen.
     * @param rawContentView Raw view from onCreateView().
     * @return Wrapped view.
     */
    @Override
    protected View onWrapContentView(View rawContentView) {
        //Inflates the basic layout.
        View baseLayout = inflateLayout(R.layout.screen_nav_bar);

        //Initializes the member variables.
        mNavBar = baseLayout.findViewById(R.id.nvb_nav_bar);
        FrameLayout contentFrame = baseLayout.findViewById(R.id.frl_container);

        // The raw content goes through the superclass wrapping before it is placed in the frame,
        // and a null result leaves the frame empty. The base layout is then wrapped in turn as the
        // returned view.
        View contentViewWrap = super.onWrapContentView(rawContentView);
        if (contentViewWrap != null) {
            contentFrame.addView(contentViewWrap);
        }

        return super.onWrapContentView(baseLayout);
    }

    @Override
    protected void onViewCreated(View viewWrappedContent, S savedScreenState) {
        super.onViewCreated(viewWrappedContent, savedScreenState);

        //Enables back navigation bar based on if this is the root screen.
        mNavBar.setBackNavEnabled(!isRoot());

        mNavBar.setTitle(getTitle());

        mNavBar.setListener(new NavBarListener() {
            @Override
            public void onNavBack() {
                // Returning true from onInterceptBackNav consumes the press and keeps the screen
                // open.
                if (!onInterceptBackNav()) {
                    finish();
                }
            }

            @Override
            public void onNavMenu() {
                //Casts the activity to MainActivity and calls its method to show the navigation menu.
                ((MainActivity) getActivity()).openNavMenu();
            }
        });
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();

        // The actions and the listener are released before the reference is dropped, so no click
        // can reach a screen whose view is gone.
        mNavBar.clearNavActions();
        mNavBar.setListener(null);
        mNavBar = null;
    }

    /**
     * Gets the screen's NavBar.
     * @return NavBar of the screen.
     */
    protected NavBar getNavBar() {
        return mNavBar;
    }

    /**
     * Sets the NavBar visible or invisible.
     * @param visible Whether the NavBar is visible.
     */
    protected void setNavBarShown(boolean visible) {
        mNavBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the title of the screen.
     * @return Title of the screen.
     */
    protected String getTitle() {
        return null;
    }
}
