package com.dravarix.android.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.login.LoginActivity;
import com.dravarix.android.ui.register.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class WelcomeActivityTest extends AppTestCase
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
	}
}
