package com.dravarix.android.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegisterActivityTest extends AppTestCase
{
	/** Opens the sign-up form from the welcome screen and waits for the user groups. */
	private static Activity openForm() throws Exception
	{
		Activity welcome = launch(WelcomeActivity.class);
		welcome.findViewById(R.id.btn_signup).performClick();
		Intent intent = nextStarted(welcome);
		// The form is built from the intent the sign-up button recorded, so it starts as the
		// welcome screen would start it.
		Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		LinearLayout groups = register.findViewById(R.id.lnl_user_group_container);
		waitFor("user groups", () -> groups.getChildCount() >= 6);
		return register;
	}

	private static void fill(Activity a, String first, String last, String email, String pass, String confirm)
	{
		((EditText) a.findViewById(R.id.edt_first_name)).setText(first);
		((EditText) a.findViewById(R.id.edt_last_name)).setText(last);
		((EditText) a.findViewById(R.id.edt_email)).setText(email);
		((EditText) a.findViewById(R.id.edt_password)).setText(pass);
		((EditText) a.findViewById(R.id.edt_confirm_password)).setText(confirm);
		a.findViewById(R.id.btn_register).performClick();
	}

	private static CharSequence error(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getError();
	}

	@Test
	public void formChecksEachFieldThenSignsUpToMain() throws Exception
	{
		Activity a = openForm();
		TextView groupError = a.findViewById(R.id.txv_select_group);
		assertEquals(View.GONE, groupError.getVisibility());

		// A first name of one space still counts as Required, and with no group ticked the group
		// message becomes visible.
		fill(a, " ", "", "", "", "");
		assertEquals("Required", error(a, R.id.edt_first_name));
		assertEquals("Required", error(a, R.id.edt_last_name));
		assertEquals("Required", error(a, R.id.edt_email));
		assertEquals("Required", error(a, R.id.edt_password));
		assertEquals(View.VISIBLE, groupError.getVisibility());
		assertEquals("Required", groupError.getText().toString());

		// With every field filled, only the e-mail format and the password mismatch are reported,
		// and no screen is started.
		fill(a, "Ann", "Lee", "no-mail", PASSWORD, "other");
		assertEquals("Invalid e-mail", error(a, R.id.edt_email));
		assertEquals("Passwords do not match", error(a, R.id.edt_confirm_password));
		assertNull(nextStarted(a));

		LinearLayout groups = a.findViewById(R.id.lnl_user_group_container);
		// Ticking a group hides the group message at once, before the next register tap.
		groups.getChildAt(1).performClick();
		assertEquals(View.GONE, groupError.getVisibility());

		String email = newEmail();
		// The e-mail is typed in upper case, yet the stored username must equal the form newEmail
		// returned.
		fill(a, "Ann", "Lee", email.toUpperCase(), PASSWORD, PASSWORD);
		waitFor("main screen", () -> {
			Intent next = nextStarted(a);
			return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
		});
		ParseUser user = ParseUser.getCurrentUser();
		assertEquals(email, user.getUsername());
		assertEquals(1, user.getRelation("userGroups").getQuery().count());
	}

	@Test
	public void emailWithCapitalIRegistersOnATurkishDevice() throws Exception
	{
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("tr-TR"));
		try
		{
			Activity a = openForm();
			((LinearLayout) a.findViewById(R.id.lnl_user_group_container)).getChildAt(1).performClick();
			String email = "ida." + newEmail();
			// Replacing the first letter of "ida." with "I" gives an address that differs from the
			// expected one only in that capital.
			fill(a, "Ida", "Lee", "I" + email.substring(1), PASSWORD, PASSWORD);
			waitFor("main screen", () -> {
				Intent next = nextStarted(a);
				return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
			});
			assertEquals(email, ParseUser.getCurrentUser().getEmail());
		}
		finally
		{
			// Restoring the locale in finally keeps later tests on the device locale even when
			// this one fails.
			Locale.setDefault(device);
		}
	}

	@Test
	public void takenEmailShowsEmailExists() throws Exception
	{
		// signUp leaves the new user logged in, so logging out lets the welcome screen offer the
		// sign-up form.
		String email = signUp().getEmail();
		ParseUser.logOut();
		Activity a = openForm();
		((LinearLayout) a.findViewById(R.id.lnl_user_group_container)).getChildAt(1).performClick();
		fill(a, "Ann", "Lee", email, PASSWORD, PASSWORD);
		waitFor("message", () -> "This e-mail is already registered".equals(lastToast()));
		// After the rejection the register button is enabled again so the user can retry.
		assertTrue(a.findViewById(R.id.btn_register).isEnabled());
	}
}
