/*
 * Logs out from MainActivity's drawer and confirms the dialog, then checks that WelcomeActivity
 * starts with FLAG_ACTIVITY_CLEAR_TASK, that no Parse user is left, and that the alarm setting
 * switched off before the logout reads enabled again.
 */
package com.dravarix.android.ui;

import android.content.Intent;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.parse.ParseUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DrawerLogoutTest extends MainTestCase
{
	@Test
	public void logoutFromDrawerReturnsToWelcomeWithSettingsCleared() throws Exception
	{
		MainActivity main = openMain();
		App.getSettingsStore().setAlarmEnabled(false);
		drawer(main, R.id.nav_logout);
		confirm();
		Intent welcome = waitStarted(main, WelcomeActivity.class);
		assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(ParseUser.getCurrentUser());
		assertTrue(App.getSettingsStore().isAlarmEnabled());
	}
}
