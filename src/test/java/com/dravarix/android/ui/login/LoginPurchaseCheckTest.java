/*
 * Checks that logging in for an account whose product was registered through PaidStore.own ends by
 * starting the main screen, with premium set and subscription unset in the settings store. The
 * test signs up, logs out and waits for that to finish, registers the product, then types the
 * credentials and taps login.
 */
package com.dravarix.android.ui.login;

import android.widget.EditText;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.App;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginPurchaseCheckTest extends AppTestCase
{
	@Test
	public void loginStoresFlagsFromStoreThenOpensMain() throws Exception
	{
		String email = signUp().getEmail();
		bolts.Task<Void> logOut = ParseUser.logOutInBackground();
		// The log-out runs in the background, so waiting on its task makes the login below start
		// from a logged-out state.
		waitFor("log out", logOut::isCompleted);
		PaidStore.own("ifs_auditmanager_pro");

		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.edt_email)).setText(email);
		((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();

		// The login screen finishing marks the end of the flow, so only then are the started
		// intent and the settings read.
		waitFor("main", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(App.getSettingsStore().isPremiumEnabled());
		assertFalse(App.getSettingsStore().isSubscriptionEnabled());
	}
}
