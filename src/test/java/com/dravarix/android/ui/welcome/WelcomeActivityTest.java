package com.dravarix.android.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.MainTestCase;
import com.dravarix.android.ui.login.LoginActivity;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.register.RegisterActivity;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WelcomeActivityTest extends MainTestCase
{
	@Test
	public void launcherIntentShowsSignUpAndLogIn() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

		View signUp = welcome.findViewById(R.id.btn_signup);
		View logIn = welcome.findViewById(R.id.btn_login);
		assertEquals(View.VISIBLE, signUp.getVisibility());
		assertEquals(View.VISIBLE, logIn.getVisibility());

		signUp.performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		logIn.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		welcome.findViewById(R.id.txv_pricing_policy).performClick();
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		// the reference classes were fetched into the local pin
		assertTrue(ParseQuery.getQuery("UserGroup").fromPin("local").count() >= 3);
	}

	@Test
	public void loggedInUserGoesStraightToMain() throws Exception
	{
		signUp();
		waitStarted(launch(WelcomeActivity.class), MainActivity.class);
	}

	@Test
	public void invalidSessionLogsOutBackToWelcome() throws Exception
	{
		// the server ends the session behind the app's back
		HttpURLConnection logout = (HttpURLConnection) new URL(System.getProperty("parse.server") + "logout").openConnection();
		logout.setRequestMethod("POST");
		logout.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
		logout.setRequestProperty("X-Parse-Session-Token", signUp().getSessionToken());
		assertEquals(200, logout.getResponseCode());

		waitStarted(launch(WelcomeActivity.class), WelcomeActivity.class);
		assertEquals("Your session has expired. Please log in again.", lastToast());
		assertNull(ParseUser.getCurrentUser());
	}
}
