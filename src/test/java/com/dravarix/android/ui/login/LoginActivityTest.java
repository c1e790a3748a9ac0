/*
 * Drives the log-in screen against the backend, using accounts made by signUp and then logged out.
 * openLogin reaches LoginActivity the way a user does, from the welcome screen's button. The tests
 * check a good log-in with a pro purchase, a wrong password, and the forgotten-password dialog for
 * a known and an unknown address.
 */
package com.dravarix.android.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.App;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestCase
{
	/** Opens the log-in screen from the welcome screen. */
	private static Activity openLogin()
	{
		Activity welcome = launch(WelcomeActivity.class);
		welcome.findViewById(R.id.btn_login).performClick();
		// Built from the intent the welcome screen started, so LoginActivity gets the same extras.
		return Robolectric.buildActivity(LoginActivity.class, nextStarted(welcome)).setup().get();
	}

	private static void logIn(Activity a, String email, String password)
	{
		((EditText) a.findViewById(R.id.edt_email)).setText(email);
		((EditText) a.findViewById(R.id.edt_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void goodCredentialsGoThroughPurchaseCheckToMain() throws Exception
	{
		// signUp creates the account, and logging out leaves the log-in screen to sign in again.
		String email = signUp().getEmail();
		ParseUser.logOut();
		// With the pro product owned, logging in enables premium but not the subscription.
		PaidStore.own("ifs_auditmanager_pro");
		Activity a = openLogin();
		logIn(a, email, PASSWORD);
		waitFor("main screen", () -> {
			Intent next = nextStarted(a);
			return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
		});
		assertEquals(email, ParseUser.getCurrentUser().getUsername());
		assertTrue(App.getSettingsStore().isPremiumEnabled());
		assertFalse(App.getSettingsStore().isSubscriptionEnabled());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception
	{
		String email = signUp().getEmail();
		ParseUser.logOut();
		Activity a = openLogin();
		logIn(a, email, "wrong-password");
		waitFor("message", () -> "Invalid username/password.".equals(lastToast()));
		// The button is enabled again after the failure, and no screen is started.
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
		assertNull(nextStarted(a));
		assertNull(ParseUser.getCurrentUser());
	}

	private static Dialog forgotPassword(String email)
	{
		// Each call opens a fresh log-in screen, so the second dialog does not depend on the
		// first.
		openLogin().findViewById(R.id.txv_forgot_password).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_email)).setText(email);
		dialog.findViewById(R.id.btn_send).performClick();
		return dialog;
	}

	@Test
	public void forgotPasswordSendsMailToKnownEmailOnly() throws Exception
	{
		String email = signUp().getEmail();
		ParseUser.logOut();
		Dialog known = forgotPassword(email);
		waitFor("e-mail sent", () -> "E-mail sent".equals(lastToast()) && !known.isShowing());

		Dialog unknown = forgotPassword(newEmail());
		// An address with no account gets its own message, and the dialog closes as well.
		waitFor("no account", () -> "No account with this e-mail".equals(lastToast()) && !unknown.isShowing());
	}
}
