/*
 * Opens the profile through the settings screen and checks that edits reach the server and that a
 * password change needs the old password first. Saving with no user group ticked is refused with a
 * Required error; after one group is ticked the test polls the server until the new first name
 * arrives, then checks the other fields and the group relation. The password flow passes through
 * two dialogs, the second shown only once the old password checks out, and ends by logging in with
 * the new one.
 */
package com.dravarix.android.ui.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.MainTestCase;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ProfileScreenTest extends MainTestCase
{
	/** Settings, then profile, with the user groups shown. */
	private MainActivity openProfile() throws Exception
	{
		MainActivity main = openMain();
		drawer(main, R.id.nav_settings);
		main.findViewById(R.id.txv_profile).performClick();
		LinearLayout groups = main.findViewById(R.id.lnl_user_group_container);
		// The groups load after the screen opens, so the container is polled until it holds six or
		// more rows before one is tapped.
		waitFor("user groups", () -> groups.getChildCount() >= 6);
		return main;
	}

	private static void type(Object root, int id, String text)
	{
		// Both a dialog and the activity expose their views through their window, so either is
		// searched from its decor view.
		View view = root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : ((MainActivity) root).getWindow().getDecorView();
		((EditText) view.findViewById(id)).setText(text);
	}

	@Test
	public void editedProfileIsSavedToServer() throws Exception
	{
		MainActivity main = openProfile();
		String email = newEmail();
		type(main, R.id.edt_first_name, "Eva");
		type(main, R.id.edt_last_name, "Berg");
		type(main, R.id.edt_email, email);
		main.findViewById(R.id.btn_save).performClick();
		// The first save has no group ticked, so it stops at the group error.
		assertEquals("Required", text(main.getWindow().getDecorView(), R.id.error_user_group));

		((LinearLayout) main.findViewById(R.id.lnl_user_group_container)).getChildAt(1).performClick();
		main.findViewById(R.id.btn_save).performClick();
		ParseUser user = ParseUser.getCurrentUser();
		// Saving is asynchronous; the user is fetched again from the server by id until the first
		// name matches, rather than trusting the cached current user.
		waitFor("saved profile", () -> {
			ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
			return "Eva".equals(saved.getString("firstName"));
		});
		ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
		assertEquals("Berg", saved.getString("lastName"));
		assertEquals(email, saved.getUsername());
		// Ticking a single row must leave exactly one group in the relation.
		assertEquals(1, saved.getRelation("userGroups").getQuery().count());
	}

	@Test
	public void passwordChangesAfterOldOneIsChecked() throws Exception
	{
		MainActivity main = openProfile();
		String email = ParseUser.getCurrentUser().getUsername();
		main.findViewById(R.id.txv_change_password).performClick();
		Dialog old = ShadowDialog.getLatestDialog();
		type(old, R.id.edt_old_password, "wrong-password");
		old.findViewById(R.id.btn_validate_old_pass).performClick();
		EditText oldField = old.findViewById(R.id.edt_old_password);
		// The old password is checked asynchronously, so the test waits for the field's error
		// before reading it.
		waitFor("old password error", () -> oldField.getError() != null);
		assertEquals("Passwords do not match", oldField.getError().toString());

		type(old, R.id.edt_old_password, PASSWORD);
		old.findViewById(R.id.btn_validate_old_pass).performClick();
		// The latest dialog changes only once the new-password dialog is shown, and the old one
		// must be closed by then.
		waitFor("new password dialog", () -> ShadowDialog.getLatestDialog() != old);
		assertFalse(old.isShowing());
		Dialog set = ShadowDialog.getLatestDialog();
		type(set, R.id.edt_new_password, "new-secret");
		type(set, R.id.edt_new_confirm_password, "new-secret");
		set.findViewById(R.id.btn_set_new_pass).performClick();
		assertEquals("Password changed", lastToast());

		// Logging in throws ParseException until the new password is active; returning false keeps
		// the wait polling.
		waitFor("log-in with new password", () -> {
			try
			{
				return ParseUser.logIn(email, "new-secret") != null;
			}
			catch (ParseException e)
			{
				return false;
			}
		});
	}
}
