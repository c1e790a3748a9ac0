/*
 * Checks the new-task wizard from a plan's screen and from an action's screen, where it makes a
 * subtask of the action. fillWizard opens the wizard with the given button and enters the name. It
 * steps on, picks the start and end days through pickDate, and presses the wizard button twice
 * more. The first test also reads the alarm the new task scheduled: its receiver and its trigger
 * hour.
 */
package com.dravarix.android.ui.planner;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.data.AlarmReceiverForTask;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreateTaskDialogTest extends PlannerTestCase
{
	/**
	 * button is the screen's own button that opens the wizard, and from and to are day offsets
	 * handed to pickDate. btn_new_task is pressed once after the name and twice after the dates,
	 * in this order.
	 */
	private static void fillWizard(MainActivity main, int button, String name, int from, int to)
	{
		main.findViewById(button).performClick();
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.edt_task_name)).setText(name);
		dialog.findViewById(R.id.btn_new_task).performClick();
		dialog.findViewById(R.id.edt_task_from).performClick();
		pickDate(from);
		dialog.findViewById(R.id.edt_task_to).performClick();
		pickDate(to);
		dialog.findViewById(R.id.btn_new_task).performClick();
		dialog.findViewById(R.id.btn_new_task).performClick();
	}

	@Test
	public void createsTaskWithReminderAtTheAlarmHour() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Garden", -1);
		Plan plan = openPlan(main, 0);
		fillWizard(main, R.id.btn_second_action, "Mow", 1, 3);
		Task task = ((TaskItem) list(main).getItem(0)).getTask();
		assertEquals("Mow", task.getName());
		// The task is attached to the plan object the test holds, not only shown as a list row.
		assertEquals(Collections.singletonList(task), plan.getTasks());

		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// Only the next scheduled alarm is read, and its PendingIntent must target
		// AlarmReceiverForTask.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiverForTask.class.getName(), Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The trigger is checked by hour only, in the default time zone used by
		// Calendar.getInstance.
		assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
		at.setTime(task.getTaskStartDate());
		// day(1).getDate() is the day of month for offset 1, and the task's start date must fall
		// on that day.
		assertEquals(day(1).getDate(), at.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void createsSubtaskFromAnActionInThePlan() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Doors", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Action action = newAction("Fix door", 1, 4);
		// The action is added to the plan model directly, not through the UI.
		plan.addActionList(Collections.singletonList(action));
		openPlan(main, 0);
		// Row 0 of the plan's list is the action, and tapping it opens the action's screen.
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		waitFor("action screen", () -> main.findViewById(R.id.txv_details_for_action) != null);
		// On the action's screen btn_action starts the wizard, and the task it makes must be a
		// subtask listed by the action.
		fillWizard(main, R.id.btn_action, "Oil hinge", 1, 2);
		Task subtask = ((TaskItem) list(main).getItem(0)).getTask();
		assertTrue(subtask.isSubtask());
		assertEquals(Collections.singletonList(subtask), action.getSubtasks());
	}
}
