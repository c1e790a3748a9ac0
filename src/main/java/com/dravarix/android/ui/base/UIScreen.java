package com.dravarix.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/**
 * A screen with a view of type V and a state of type S, run by a UIScreenStack. Methods that call
 * ensureAttached throw unless the screen is in a stack between onPreCreate and onPostDestroy.
 */
@SuppressWarnings("unused")
public abstract class UIScreen<V extends View, S> {
    private final Context mContext;
    private V mView;
    private View mRootView;
    private UIScreenStack mStack;
    private S mState;

    public UIScreen(Context context) {
        mContext = context;
    }

    public UIScreen(Context context, S state) {
        mContext = context;
        mState = state;
    }

    public Context getContext() {
        return mContext;
    }

    public S getState() {
        return mState;
    }

    public V getView() {
        ensureAttached();

        return mView;
    }

    /**
     * Unlike getView, skips the attachment check, so it returns null before creation and after
     * destroy instead of throwing.
     */
    public V getScreenView() {
        return mView;
    }

    protected View getRootView() {
        ensureAttached();

        return mRootView;
    }

    @Nullable
    public UIScreenStack getStack() {
        return mStack;
    }

    private void ensureAttached() {
        if (mStack == null) {
            throw new IllegalStateException("UIScreen it not attached to a UIScreenStack." +
                    "Ensure that onCreateView() has been called and onDestroyView() is not called yet.");
        }
    }

    protected View inflateLayout(@LayoutRes int layoutResId) {
        ensureAttached();

        // The container supplies layout params, but the view is not attached to it; the stack adds
        // the root view itself.
        return LayoutInflater.from(mContext).inflate(layoutResId, mStack.getContainerView(), false);
    }

    /**
     * The stack is set first so inflateLayout works inside onCreateView. The root view is whatever
     * onWrapContentView returns.
     */
    void onPreCreate(UIScreenStack stack) {
        mStack = stack;

        // A state given to the constructor or to setState before creation is kept, and
        // onCreateState runs only when there is none.
        if (mState == null) {
            mState = onCreateState();
        }

        mView = onCreateView(mContext, stack.getContainerView(), mState);
        mRootView = onWrapContentView(mView);
    }

    void onPostCreate() {
        onViewCreated(mView, mState);
    }

    void onPreDestroy() {
        onDestroyView();
    }

    void onPostDestroy() {
        // Only the stack and view are cleared. The state and the root view reference stay.
        mStack = null;
        mView = null;
    }

    protected MainTabsHolder getMainTabsHolder() {
        ensureAttached();

        return mStack.getMainTabsHolder();
    }

    protected Activity getActivity() {
        ensureAttached();

        return mStack.getActivity();
    }

    public void startScreen(UIScreen screen) {
        ensureAttached();

        mStack.startScreen(screen, false);
    }

    public void clearStartScreen(UIScreen screen) {
        ensureAttached();

        mStack.startScreen(screen, true);
    }

    /**
     * Returns false instead of throwing when not attached.
     */
    public boolean isRoot() {
        return mStack != null && mStack.isAtRoot(this);
    }

    public void finish() {
        ensureAttached();

        mStack.finishScreen(this);
    }

    /**
     * Does not rebuild the view. The new state reaches onCreateView only at the next creation.
     */
    public void setState(S state) {
        mState = state;
    }

    /**
     * Allow screens to intercept back navigation.
     * Example: webviews can intercept back navigation and
     * go back to previous pages without returning to the previous screen.
     *
     * @return true when intercepted, false when not (default)
     */
    public boolean onInterceptBackNav() {
        return false;
    }

    /**
     * Returns null as a default state.
     * Override this to supply a custom state to your screen.
     *
     * @return null
     */
    protected S onCreateState() {
        return null;
    }

    /**
     * Returns a similar view as passed with the onCreateView parameter.
     * You can but must not change the default returning view.
     * Override this to supply a custom wrapper view around your owns.
     *
     * @param view
     * @return view
     */
    protected View onWrapContentView(View view) {
        return view;
    }

    protected abstract V onCreateView(Context context, ViewGroup container, S state);

    /**
     * Invoked after onCreateView.
     * Override this to setup view after UIScreen has been created.
     *
     * @param view
     * @param state
     */
    protected void onViewCreated(V view, S state) {

    }

    /**
     * Invoked before view gets detached from window.
     * Override this to unregister any view related listerns...
     * It will only be called when a view is going to be destroyed.
     * When user starts another screen and returns to this screen
     * the view is reused and onDestroyView is not be called.
     */
    protected void onDestroyView() {

    }


    /**
     * Invoked when this screen is attached to the app display.
     * Override this when your screen needs to do something when becoming visible to the user
     */
    protected void onAttachedToDisplay() {

    }

    /**
     * Invoked when this screen leaves the display.
     * Override this when your screen needs to clean up when the visible content disappears
     */
    protected void onDetachedFromDisplay() {

    }

    /**
     * Invoked when the screen stack received an activity result while this screen is on top.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true if this screen processed the result
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Receives the result of runtime permission requests.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @return true if this screen processed the result with success
     */
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

}
