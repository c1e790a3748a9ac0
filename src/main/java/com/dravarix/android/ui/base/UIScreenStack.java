/*
 * Keeps a stack of UIScreen objects for one Activity and shows only the top screen's root view
 * inside a FrameLayout it owns. Pushing a screen runs its create steps and attaches it to the
 * display; covering it only detaches it; destroying it runs its destroy steps and removes its
 * view. Screens below the top keep their created views, which show re-adds when they come back to
 * the top. Screen callbacks may finish screens, so after each callback the code checks that the
 * screen is still on the stack before going on.
 */
package com.dravarix.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravarix.android.ui.dashboard.DashboardScreen;

import java.util.Stack;

@SuppressWarnings("unused")
public class UIScreenStack {
    private final Activity mActivity;
    private final Stack<UIScreen> mStack = new Stack<>();
    private final FrameLayout mContainerView;
    private final MainTabsHolder mMainTabsHolder;

    public UIScreenStack(Activity activity, MainTabsHolder tabsHolder) {
        mActivity = activity;
        mContainerView = new FrameLayout(activity);
        mMainTabsHolder = tabsHolder;
    }

    public ViewGroup getContainerView() {
        return mContainerView;
    }

    /**
     * Starts a new screen above currently active screen.
     */
    public void startScreen(UIScreen screen, boolean clearStack) {
        if (clearStack) {
            clear();
        }

        if (!mStack.isEmpty()) {
            // The old top is only detached; it stays created beneath the new screen and keeps its
            // view for later reuse.
            mStack.peek().onDetachedFromDisplay();
        }

        mStack.push(screen);

        createShow(screen);
    }

    private void destroy(UIScreen screen) {
        screen.onDetachedFromDisplay();

        if (!mStack.contains(screen)) {
            // onDetachedFromDisplay() may remove this screen from stack
            return;
        }

        screen.onPreDestroy();

        if (!mStack.contains(screen)) {
            // onPreDestroy() may remove this screen from stack
            return;
        }

        // Only a screen that passes both checks has its view removed and its references cleared by
        // onPostDestroy.
        mContainerView.removeView(screen.getRootView());

        screen.onPostDestroy();
    }

    private void createShow(UIScreen screen) {
        screen.onPreCreate(this);

        if (!mStack.contains(screen)) {
            // onPreCreate() may remove this screen from stack
            return;
        }

        // The container holds just the top screen's view, so the previous view is removed first.
        mContainerView.removeAllViews();
        mContainerView.addView(screen.getRootView());

        screen.onPostCreate();

        if (!mStack.contains(screen)) {
            // onPostCreate() may remove this screen from stack
            return;
        }

        screen.onAttachedToDisplay();
    }

    /**
     * Used for a screen created earlier: its view is re-added and it is attached again without
     * repeating the create steps.
     */
    private void show(UIScreen screen) {
        mContainerView.removeAllViews();
        mContainerView.addView(screen.getRootView());
        screen.onAttachedToDisplay();
    }

    private boolean pop() {
        if (mStack.isEmpty()) {
            return false;
        }

        // destroy runs while the screen is still on the stack, because its checks rely on
        // contains; the pop comes afterwards.
        destroy(mStack.peek());

        mStack.pop();

        if (!mStack.isEmpty()) {
            show(mStack.peek());
        }

        return true;
    }

    /**
     * Finishes a single screen. May be in the middle of stack
     * or less the active screen.
     *
     * @param screen
     * @return true if screen has been removed from stack
     */
    public boolean finishScreen(UIScreen screen) {
        if (mStack.isEmpty()) {
            return false;
        }

        if (mStack.peek() == screen) {
            return pop();
        }

        // A screen below the top has no view in the container, so only its destroy callbacks run,
        // with no detach and no view removal.
        boolean removed = mStack.remove(screen);

        if (removed) {
            screen.onPreDestroy();
            screen.onPostDestroy();
        }

        return removed;
    }

    MainTabsHolder getMainTabsHolder() {
        return mMainTabsHolder;
    }

    Activity getActivity() {
        return mActivity;
    }

    public UIScreen getActiveScreen() {
        return mStack.isEmpty() ? null : mStack.peek();
    }

    /**
     * Convenience method to return if a screen is the root screen.
     *
     * @param screen
     * @return true if screen is the bottom-most screen of the stack
     */
    public boolean isAtRoot(UIScreen screen) {
        // Compares the bottom-most entry using equals, not identity.
        return !mStack.isEmpty() && mStack.get(0).equals(screen);
    }

    public int getScreenCount() {
        return mStack.size();
    }

    public void clear() {
        // No DashboardScreen in the stack is destroyed. After clearing, a new DashboardScreen
        // built from the application context becomes the only entry; it is added without being
        // created or shown.
        boolean keepDashboardRoot = false;

        for (UIScreen screen : mStack) {
            if (screen instanceof DashboardScreen) {
                keepDashboardRoot = true;
                continue;
            }

            destroy(screen);
        }

        mStack.clear();

        if (keepDashboardRoot) {
            mStack.add(new DashboardScreen(getActivity().getApplicationContext()));
        }
    }

    public boolean onConsumeBackNav() {
        if (!mStack.isEmpty() && mStack.peek().onInterceptBackNav()) {
            // user-land wants to consume nav:
            return true;
        }

        // Back navigation never pops the root screen: with one screen left it returns false, so
        // the caller handles back itself.
        if (getScreenCount() > 1) {
            return pop();
        }

        return false;
    }

    public boolean hasScreenOfType(Class<? extends UIScreen> screenClass) {
        if (mStack.isEmpty()) {
            return false;
        }

        for (UIScreen screen : mStack) {
            // Needs an exact class match; a subclass of screenClass does not count.
            if (screen.getClass().equals(screenClass)) {
                return true;
            }
        }

        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mStack.isEmpty()) {
            // Only the top screen is asked; screens beneath it never see the result.
            return mStack.peek().onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    public boolean onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!mStack.isEmpty()) {
            // Same routing as activity results: only the top screen can handle it, and an empty
            // stack reports false.
            return mStack.peek().onPermissionResult(requestCode, permissions, grantResults);
        }

        return false;
    }
}
