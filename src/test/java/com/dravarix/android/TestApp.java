package com.dravarix.android;

import android.Manifest;

import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Robolectric runs this in place of App (its "Test" + application class convention). It only does what Android does
 * before the app starts: grant the manifest's install-time permissions, which Robolectric leaves denied (the dangerous
 * ones stay denied until a test grants them), and create the manifest's provider, which Robolectric creates only on
 * a query (Picasso.get() needs it).
 */
public class TestApp extends App
{
	@Override
	public void onCreate()
	{
		Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Robolectric.setupContentProvider(PicassoProvider.class);
		try
		{
			// A new process has no default EventBus yet (a thread left from an earlier test may have made one).
			AppTestCase.clearStatic(EventBus.class, "defaultInstance");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
