/*
 * Drives the contact picker of a plan's task wizard under Robolectric, feeding it device contacts
 * from a fake contacts provider and app contacts saved by the test. askForContacts walks a new
 * plan's wizard to the contact button and checks that READ_CONTACTS is requested. openPicker then
 * grants that permission and answers the request by hand, because the shadow activity only records
 * it. The tests read the picker's rows through names and pick, filter them with search, and check
 * what reaches the wizard and the saved task, what is shown when the permission is denied, and how
 * the add-contact form validates.
 */
package com.dravarix.android.ui.contacts;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.Steps;
import com.dravarix.android.ui.planner.PlannerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contact picker, opened from step 3 of the task wizard of a plan. */
public class ContactListDialogTest extends PlannerTestCase
{
	/** The device's contacts (Robolectric has no contacts provider): Carla with an e-mail, dora without. */
	public static class DeviceContacts extends ContentProvider
	{
		/**
		 * Each row must match the projection's column count, since MatrixCursor rejects rows that
		 * don't. With no selection args the query is answered with an id and a name per contact;
		 * with args it is answered with the e-mail of one id. Only id "1" has an address, so the
		 * query for "2" (dora) comes back empty.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			if (args == null)
			{
				cursor.addRow(new Object[] {"1", "Carla"});
				cursor.addRow(new Object[] {"2", "dora"});
			}
			else if (args[0].equals("1"))
			{
				cursor.addRow(new Object[] {"carla@example.com"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/**
	 * Set by askForContacts to the plan it opened, so a test can read the tasks the wizard saves
	 * into it; it is static because the helpers are static.
	 */
	private static Plan sPlan;

	/** Goes to step 3 of the wizard of a new plan (sPlan), opens the picker and grants its contacts request; returns the wizard. */
	private static Dialog openPicker(MainActivity main) throws Exception
	{
		Dialog wizard = askForContacts(main);
		Dialog picker = dialog();
		// The request is read before the result is sent, because its code and permissions are
		// echoed back to onRequestPermissionsResult. Granting through the shadow application first
		// lets a later permission check pass.
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
		Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Waits until the list has an adapter, which the tests take as the sign that the contacts
		// are loaded.
		waitFor("contacts", () -> recycler(picker).getAdapter() != null);
		return wizard;
	}

	/** Goes to step 3 of the wizard of a new plan (sPlan) and opens the picker, which asks for the contacts; returns the wizard. */
	private static Dialog askForContacts(MainActivity main) throws Exception
	{
		// Routes every query on the contacts authority to DeviceContacts, so it must run before
		// the picker opens and queries.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		createPlan(main, "Office", -1);
		sPlan = openPlan(main, 0);
		main.findViewById(R.id.btn_second_action).performClick();
		Dialog wizard = dialog();
		((EditText) wizard.findViewById(R.id.edt_task_name)).setText("Call");
		// The first press leaves the name step; the dates are filled through their pickers before
		// the second press reaches the step with the contact button.
		wizard.findViewById(R.id.btn_new_task).performClick();
		wizard.findViewById(R.id.edt_task_from).performClick();
		pickDate(1);
		wizard.findViewById(R.id.edt_task_to).performClick();
		pickDate(2);
		wizard.findViewById(R.id.btn_new_task).performClick();
		wizard.findViewById(R.id.btn_select_contact).performClick();
		// Only the request is checked here; it stays unanswered until the caller grants or denies
		// it.
		assertEquals(Manifest.permission.READ_CONTACTS, Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		return wizard;
	}

	private static RecyclerView recycler(Dialog picker)
	{
		return picker.findViewById(R.id.rcv_header_list_screen_recycler);
	}

	private static List<String> names(Dialog picker)
	{
		List<String> names = new ArrayList<>();
		for (ContactItem item : Steps.items(recycler(picker), ContactItem.class))
		{
			names.add(item.getContact().getName());
		}
		return names;
	}

	/** Taps the row of the named contact; returns its item. */
	private static ContactItem pick(Dialog picker, String name) throws Exception
	{
		FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) recycler(picker).getAdapter();
		int position = 0;
		// The name must be in the list; positions are scanned from the top, past headers and other
		// contacts.
		while (!(adapter.getItem(position) instanceof ContactItem && ((ContactItem) adapter.getItem(position)).getContact().getName().equals(name)))
		{
			position++;
		}
		tap(picker.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, position);
		return (ContactItem) adapter.getItem(position);
	}

	private static void search(Dialog picker, String text)
	{
		((EditText) picker.findViewById(R.id.cet_search_text)).setText(text);
		// Moves the main looper's clock on by 300 ms, so work that the text change posts with a
		// delay of up to that runs before the list is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void picksAppAndDeviceContactsForANewTask() throws Exception
	{
		MainActivity main = openPlanner();
		Contact anna = new Contact();
		anna.setName("anna");
		anna.setEmail("anna@example.com");
		anna.saveSync();
		// anna is saved to the app's store before the picker opens, so the list shows her next to
		// the two device contacts.
		Dialog wizard = openPicker(main);
		Dialog picker = dialog();

		// The order ignores case: by plain character order "Carla" would come before "anna".
		assertEquals(Arrays.asList("anna", "Carla", "dora"), names(picker));
		List<String> headers = new ArrayList<>();
		for (SectionHeaderItem header : Steps.items(recycler(picker), SectionHeaderItem.class))
		{
			// Upper-cased, so the check holds whatever case the header titles use.
			headers.add(header.getTitle().toUpperCase());
		}
		assertEquals(Arrays.asList("A", "C", "D"), headers);
		search(picker, "CAR");
		assertEquals(Arrays.asList("Carla"), names(picker));
		assertTrue(pick(picker, "Carla").isSelected());
		// Clearing the search brings back all three rows, while the selection made during
		// filtering is what the save hands to the wizard.
		search(picker, "");
		assertEquals(3, names(picker).size());

		picker.findViewById(R.id.dialog_select_contact_save).performClick();
		assertEquals("Carla", text(wizard.getWindow().getDecorView(), R.id.txv_contact_list));
		wizard.findViewById(R.id.btn_new_task).performClick();
		// The address comes from the provider's e-mail query for id 1, since the listed row
		// carries only an id and a name.
		assertEquals("carla@example.com", sPlan.getTasks().get(0).getContacts().get(0).getEmail());
	}

	@Test
	public void showsAndSearchesAppContactsWhenDeviceContactsAreDenied() throws Exception
	{
		MainActivity main = openPlanner();
		Contact anna = new Contact();
		anna.setName("anna");
		anna.setEmail("anna@example.com");
		anna.saveSync();
		// Unlike in openPicker, nothing is granted here, and the request is answered as denied.
		askForContacts(main);
		Dialog picker = dialog();
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

		// The test waits because the list may fill after the denial is handled; only anna, an app
		// contact, may match.
		search(picker, "ann");
		waitFor("anna", () -> names(picker).equals(Arrays.asList("anna")));
	}

	@Test
	public void choosesOnlyContactsWithAnEmailAndAddsOnlyValidOnes() throws Exception
	{
		MainActivity main = openPlanner();
		openPicker(main);
		Dialog picker = dialog();
		// dora has no e-mail, so tapping her row leaves it unselected.
		assertFalse(pick(picker, "dora").isSelected());

		picker.findViewById(R.id.fab_add_contact).performClick();
		Dialog add = dialog();
		EditText name = add.findViewById(R.id.edt_name);
		EditText email = add.findViewById(R.id.edt_email);
		// Submitting the empty form marks both fields as required; a half address is then rejected
		// and the dialog stays open.
		add.findViewById(R.id.btn_add_contact).performClick();
		assertEquals(main.getString(R.string.required), name.getError().toString());
		assertEquals(main.getString(R.string.required), email.getError().toString());
		name.setText("Ben");
		email.setText("ben@");
		add.findViewById(R.id.btn_add_contact).performClick();
		assertEquals(main.getString(R.string.invalid), email.getError().toString());
		assertTrue(add.isShowing());
		email.setText("ben@example.com");
		add.findViewById(R.id.btn_add_contact).performClick();
		assertFalse(add.isShowing());
		// The new contact appears in the picker's list once the valid form has been submitted and
		// the dialog has closed.
		waitFor("Ben", () -> names(picker).contains("Ben"));
	}
}
