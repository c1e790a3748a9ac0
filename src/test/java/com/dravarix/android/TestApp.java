package com.dravarix.android;

import android.Manifest;

import org.robolectric.Shadows;

/**
 * Robolectric runs this in place of App (its "Test" + application class convention). It only does what Android's
 * installer does before the app starts: grant the manifest's install-time permissions, which Robolectric leaves
 * denied. The dangerous ones stay denied until a test grants them.
 */
public class TestApp extends App
{
	@Override
	public void onCreate()
	{
		Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		super.onCreate();
	}
}
