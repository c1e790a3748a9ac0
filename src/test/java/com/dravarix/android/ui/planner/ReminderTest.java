/*
 * Takes a planner task and an audit action through to their reminder alarms, then fires each alarm
 * by hand and opens the screen its notification points to. The task is saved straight into the
 * plan, while the action is typed into a requirement page reached from the audit list, so the
 * alarm is set by two different code paths. The fire helper reads the alarms scheduled for one
 * receiver, runs that receiver on the newest one, checks the notification's channel and builds the
 * activity named in its content intent.
 */
package com.dravarix.android.ui.planner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.AlarmReceiverForAction;
import com.dravarix.android.data.AlarmReceiverForTask;
import com.dravarix.android.models.Company;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.chapters.MainChapterItem;
import com.dravarix.android.ui.audit.chapters.RequirementItem;
import com.dravarix.android.ui.audit.chapters.SubChapterItem;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.dravarix.android.ui.base.Steps;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class ReminderTest extends PlannerTestCase
{
	/** Fires the alarm scheduled for the receiver and returns the activity its notification opens. */
	private static Activity fire(MainActivity main, Class<? extends BroadcastReceiver> receiver) throws Exception
	{
		// Alarms come back in the order they were set, so the last entry is the newest for this
		// receiver; with none scheduled, get(-1) throws.
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms(main, receiver);
		Notification notification = postedNotification(main, receiver.newInstance(), set.get(set.size() - 1));
		// A notification posted on a channel that was never created on the manager fails here.
		assertNotNull(((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
		Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		// The activity class comes from the intent's component name, so one helper opens either
		// the task screen or the action screen, and setup runs it with that same intent.
		return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
	}

	@Test
	public void taskAndActionRemindersOpenTheirScreens() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		// The plan is read back from the first row, the one createPlan just added; the task runs
		// from tomorrow to the day after.
		addTask(((PlanItem) list(main).getItem(0)).getPlan(), "Paint", 1, 2);
		Activity task = fire(main, AlarmReceiverForTask.class);
		waitFor("task screen", () -> task.findViewById(R.id.edt_task_name) != null);
		assertEquals("Paint", text(task.getWindow().getDecorView(), R.id.edt_task_name));

		// A new action made on a requirement page's action tab, whose finish tap saves it twice (saveAction, then save).
		// The audit list groups audits by their company's town, so the company gets one.
		Company acme = Steps.newAudit("Acme").getCompany();
		acme.setTown("Berlin");
		acme.save();
		// Calling the drawer's selection handler directly switches the main screen to the audit
		// list without opening the drawer.
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_audits));
		RecyclerView audits = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("audit row", () -> !Steps.items(audits, AuditItem.class).isEmpty());
		Steps.tap(audits, AuditItem.class);
		RecyclerView checklist = main.findViewById(R.id.rcv_header_list_screen_recycler);
		// Chapter, sub-chapter and requirement rows are each awaited and tapped in turn, drilling
		// down until the requirement's details open in a dialog.
		for (Class<?> row : new Class<?>[] {MainChapterItem.class, SubChapterItem.class, RequirementItem.class})
		{
			waitFor("checklist row", () -> !Steps.items(checklist, row).isEmpty());
			Steps.tap(checklist, row);
		}
		ViewGroup pager = dialog().findViewById(R.id.req_details_view_pager);
		// The pager has no pages until its adapter fills it, so the first page is read only once a
		// child exists.
		waitFor("requirement page", () -> pager.getChildCount() > 0);
		View page = pager.getChildAt(0);
		((TabLayout) page.findViewById(R.id.tbl_requirement)).getTabAt(1).select();
		((EditText) page.findViewById(R.id.edt_action)).setText("Fix door");
		// Each date field opens a picker, and pickDate sets the start to one day from today and
		// the end to three.
		page.findViewById(R.id.edt_from_date).performClick();
		pickDate(1);
		page.findViewById(R.id.edt_until_date).performClick();
		pickDate(3);
		page.findViewById(R.id.btn_req_note_finish).performClick();
		// fire uses the newest alarm of the action receiver, the one the finish tap just set.
		Activity action = fire(main, AlarmReceiverForAction.class);
		// The wait also ends if the screen closes itself, and the assertion then reports the last
		// toast as the failure message.
		waitFor("action screen", () -> action.isFinishing() || action.findViewById(R.id.txv_details_for_action) != null);
		assertFalse(lastToast(), action.isFinishing());
		assertEquals(main.getString(R.string.details_for) + " Fix door", text(action.getWindow().getDecorView(), R.id.txv_details_for_action));
	}
}
