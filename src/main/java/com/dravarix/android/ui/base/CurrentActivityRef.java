package com.dravarix.android.ui.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Maintains a weak reference to the current activity via a lifecycle watcher.
 */
public class CurrentActivityRef
{
    /**
     * Set only in onActivityCreated, so this holds the most recently created activity, not
     * necessarily the one in front. Going back to an older activity does not restore it.
     */
    private WeakReference<Activity> mCurrentActivityRef;

    public CurrentActivityRef(Application application)
    {
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    /**
     * Gets the current active activity.
     */
    @Nullable
    public Activity getCurrentActivity()
    {
        if (null == mCurrentActivityRef)
            return null;
        return mCurrentActivityRef.get();
    }

    /**
     * Detects when the current activity has changed.
     */
    private class LifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // Keep a weak reference to the newly created activity.
            mCurrentActivityRef = new WeakReference<>(activity);
        }

        /**
         * The reference is cleared only when the destroyed activity is the one held. Destroying an
         * older activity leaves a newer reference in place.
         */
        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // Clear out the reference.
            if (null != mCurrentActivityRef && mCurrentActivityRef.get() == activity)
                mCurrentActivityRef = null;
        }

        // Not using the rest.

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
