package com.dravarix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base of tests that start at the main screen: a new user signs up and the app is started at its launcher. */
public abstract class MainTestCase extends AppTestCase
{
	protected static MainActivity openMain() throws Exception
	{
		signUp();
		Activity welcome = launch(WelcomeActivity.class);
		return Robolectric.buildActivity(MainActivity.class, nextStarted(welcome)).setup().get();
	}

	/** Picks an item of the drawer menu. */
	protected static void drawer(MainActivity main, int itemId)
	{
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(itemId, 0);
	}

	protected static void confirm()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the app starts the given activity (started intents are taken newest first); returns the intent. */
	protected static Intent waitStarted(Activity from, Class<?> type) throws Exception
	{
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			Intent next = nextStarted(from);
			while (next != null && !next.getComponent().getClassName().equals(type.getName()))
			{
				next = nextStarted(from);
			}
			found[0] = next;
			return next != null;
		});
		return found[0];
	}
}
