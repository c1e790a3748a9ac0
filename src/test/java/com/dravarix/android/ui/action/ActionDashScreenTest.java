/*
 * Tests an audit's actions tab: editing an action in its dialog page, filtering the list by
 * search, swipe to delete, and CSV or Excel export behind the storage permission. actionsTab
 * builds each fixture: a signed-up user, a new audit with one action per given name, and
 * MainActivity opened on that audit's Actions tab, kept in mAudit, mMain and mRoot. Saves and list
 * updates land asynchronously, so results are polled with waitFor, and saved actions are looked up
 * with stored for the audit and a requirement id.
 */
package com.dravarix.android.ui.action;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.AuditJobs;
import com.dravarix.android.ui.base.Steps;

import org.apache.commons.lang.text.StrTokenizer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ActionDashScreenTest extends AuditJobs
{
	private Audit mAudit;
	private MainActivity mMain;
	private View mRoot;

	/** An audit with an action per name (for r111, r112, ...), opened on its actions tab. */
	private void actionsTab(String... names) throws Exception
	{
		signUp();
		mAudit = newAudit();
		// Only two requirement ids, so at most two names can be given.
		String[] reqs = {"r111", "r112"};
		for (int i = 0; i < names.length; i++)
		{
			Action action = new Action(mAudit, mAudit.getRequirement(reqs[i]));
			action.setName(names[i]);
			// Start and end both get the current date, so every action has dates before its tab
			// opens.
			action.setDateStart(new Date());
			action.setDateEnd(new Date());
			action.save();
		}
		mMain = launch(MainActivity.class);
		openAudit(mMain, mAudit);
		mRoot = mMain.getWindow().getDecorView();
		click(mRoot, "Actions");
	}

	private static void pickDate(View field, int daysAhead)
	{
		// The click opens the field's DatePickerDialog. The picker is set to today plus daysAhead,
		// where Calendar.add carries into the next month or year, and then confirmed.
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysAhead);
		// Calendar.MONTH is zero-based, as updateDate expects.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void editedActionGetsReminderAndFinishes() throws Exception
	{
		actionsTab("Fix policy");
		click(mRoot, "Fix policy");
		// The action opens in a dialog, so the test waits until the dialog holds the action page.
		waitFor("action page", () -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_action_tab) != null);
		View page = ShadowDialog.getLatestDialog().findViewById(R.id.ll_action_tab);
		assertEquals(View.VISIBLE, page.getVisibility());
		((EditText) page.findViewById(R.id.edt_action)).setText("Write policy");
		((EditText) page.findViewById(R.id.edt_action_description)).setText("One page");
		pickDate(page.findViewById(R.id.edt_from_date), 2);
		pickDate(page.findViewById(R.id.edt_until_date), 5);
		// The finish button sits outside the page view, so it is looked up from the page's root
		// view.
		View finish = page.getRootView().findViewById(R.id.btn_req_note_finish);
		finish.performClick();
		waitFor("saved action", () -> "Write policy".equals(stored(Action.class, mAudit, "r111").getName()));
		Action action = stored(Action.class, mAudit, "r111");
		assertEquals("One page", action.getExplanation());
		AlarmManager alarms = (AlarmManager) mMain.getSystemService(Context.ALARM_SERVICE);
		// The first finish click saves the edits and schedules a reminder alarm.
		assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());

		// The second click on an action that is already saved marks it finished.
		finish.performClick();
		waitFor("finished", () -> stored(Action.class, mAudit, "r111").isFinished());
		assertEquals(mMain.getString(R.string.action_finished), lastToast());
	}

	@Test
	public void searchAndSwipeDelete() throws Exception
	{
		actionsTab("Fix policy", "Keep records");
		waitFor("actions", () -> find(mRoot, "Fix policy") != null);
		EditText search = (EditText) find(mRoot, v -> v.getId() == R.id.cet_search_text);
		search.setText("records");
		// Advances the main looper by 2 s before the filtered rows are polled.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("filtered", () -> find(mRoot, "Fix policy") == null && find(mRoot, "Keep records") != null);
		// The field is cleared before the second query, so "policy" is a new search rather than
		// text added to "records".
		search.setText("");
		search.setText("policy");
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("row", () -> find(mRoot, "Fix policy") != null);
		View row = find(mRoot, "Fix policy");
		// The RecyclerView that holds the row is the one to swipe on.
		RecyclerView list = (RecyclerView) find(mRoot, v -> v instanceof RecyclerView && find(v, "Fix policy") != null);
		// A left swipe at the row's adapter position deletes the action.
		Steps.swipeLeft(list, list.findContainingViewHolder(row).getAdapterPosition());
		waitFor("deleted action", () -> stored(Action.class, mAudit, "r111") == null);
		// No item left in the adapter may still be the deleted action.
		for (Object item : ((FlexibleAdapter<?>) list.getAdapter()).getCurrentItems())
		{
			assertNotEquals("Fix policy", ((ActionItem) item).getAction().getName());
		}
	}

	@Test
	public void searchWithoutMatchKeepsTheSearchBarToClearIt() throws Exception
	{
		actionsTab("Fix policy", "Keep records");
		waitFor("actions", () -> find(mRoot, "Fix policy") != null);
		EditText search = (EditText) find(mRoot, v -> v.getId() == R.id.cet_search_text);
		search.setText("invoices");
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("no rows", () -> find(mRoot, "Fix policy") == null && find(mRoot, "Keep records") == null);
		// With no matching rows, the search field is still shown so that it can be cleared.
		assertTrue(search.isShown());
		search.setText("");
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("all rows", () -> find(mRoot, "Fix policy") != null && find(mRoot, "Keep records") != null);
	}

	@Test
	public void exportCsvAndExcelAfterStoragePermission() throws Exception
	{
		actionsTab("Fix policy");
		find(mRoot, v -> v.getId() == R.id.btn_action).performClick();
		choose("CSV");
		// The first export asks for READ_EXTERNAL_STORAGE. The test grants it and passes the
		// result with request code 111, which goes on with the CSV export.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, Shadows.shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		mMain.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		exported(mMain, "csv");
		find(mRoot, v -> v.getId() == R.id.btn_action).performClick();
		// The permission is now held, so the Excel export runs without asking again.
		choose("Excel");
		exported(mMain, "xls");
	}

	@Test
	public void csvKeepsAnActionNameWithQuotesInItsColumn() throws Exception
	{
		// Granted up front, so the export runs at once.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Quotes and a comma inside the name test the CSV quoting.
		actionsTab("Print \"Hygiene, Safety\" sign");
		find(mRoot, v -> v.getId() == R.id.btn_action).performClick();
		choose("CSV");
		// The file is decoded as CP1252. StrTokenizer's CSV instance unquotes the third line, so
		// the name must come back as one whole column with its quotes and comma.
		String[] rows = new String(Files.readAllBytes(exported(mMain, "csv").toPath()), "CP1252").split("\n");
		Action action = stored(Action.class, mAudit, "r111");
		assertEquals(Arrays.asList("1.1.1", "A quality policy is written down.", "", "", "Print \"Hygiene, Safety\" sign",
				action.getFormattedDateStart() + " - " + action.getFormattedDateEnd()), Arrays.asList(StrTokenizer.getCSVInstance(rows[2]).getTokenArray()));
	}
}
