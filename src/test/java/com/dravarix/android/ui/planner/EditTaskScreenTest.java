/*
 * Checks the task edit screen opened from a plan's list. One test saves a changed name,
 * description and dates and expects the task's alarm to follow the new start day; it then toggles
 * finished and reloads. The other reloads a subtask with one requirement and saves a new name.
 * btn_finish_task saves on the first press and reports finished on the second, as the toasts show.
 * Both tests build plans, actions and tasks in the model and reach them through the planner list.
 */
package com.dravarix.android.ui.planner;

import android.app.Notification;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.data.AlarmReceiverForTask;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditTaskScreenTest extends PlannerTestCase
{
	@Test
	public void savesEditsThenTogglesFinished() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Task task = addTask(plan, "Paint", 1, 2);
		// Its alarm was keyed while the task had only its local id; now getId gives the server's objectId.
		waitFor("task on the server", () -> task.getDataObject().getObjectId() != null);
		openPlan(main, 0);
		// Row 0 of the plan's list is the task, and tapping it opens the edit screen.
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		((EditText) main.findViewById(R.id.edt_task_name)).setText("Paint walls");
		((EditText) main.findViewById(R.id.edt_task_description)).setText("white");
		main.findViewById(R.id.edt_task_from).performClick();
		pickDate(3);
		main.findViewById(R.id.edt_task_to).performClick();
		pickDate(4);
		// The first press saves the edits, as the toast checked next shows.
		main.findViewById(R.id.btn_finish_task).performClick();
		assertEquals(main.getString(R.string.task_saved), lastToast());
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
		// The subtitle shows the new range as two dd.MM.yyyy dates joined by " - ".
		assertEquals(date.format(day(3)) + " - " + date.format(day(4)), text(main.getWindow().getDecorView(), R.id.txv_nav_subtitle));
		// One task alarm is left, on the new start day, and its notification shows the new name.
		List<String> days = new ArrayList<>();
		// Each scheduled task alarm is turned into the notification its receiver posts. The list
		// must hold one entry, so the alarm for the old start day is gone: moving the start from
		// day 1 to day 3 leaves only day 3's date followed by "Paint walls".
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(main, AlarmReceiverForTask.class))
		{
			Notification shown = postedNotification(main, new AlarmReceiverForTask(), alarm);
			days.add(date.format(new Date(alarm.triggerAtTime)) + " " + shown.extras.getString(Notification.EXTRA_TITLE));
		}
		assertEquals(Collections.singletonList(date.format(day(3)) + " Paint walls"), days);
		// A second press on the same button marks the task finished.
		main.findViewById(R.id.btn_finish_task).performClick();
		assertEquals(main.getString(R.string.finished), lastToast());

		// Two backs leave the task screen and the plan screen, so refresh reloads the planner
		// list.
		main.onBackPressed();
		main.onBackPressed();
		refresh(main);
		Task loaded = ((PlanItem) list(main).getItem(0)).getPlan().getTasks().get(0);
		assertEquals("Paint walls", loaded.getName());
		assertEquals("white", loaded.getExplanation());
		assertTrue(loaded.isFinished());
	}

	@Test
	public void loadedSubtaskKeepsItsRequirementsOnSave() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Doors", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Action action = newAction("Fix door", 1, 4);
		plan.addActionList(Collections.singletonList(action));
		Task subtask = new Task(action);
		subtask.setName("Oil hinge");
		subtask.setStartDate(day(1));
		subtask.setEndDate(day(2));
		subtask.markAsSubTask(true);
		// "r112" is looked up in the action's audit, and the saved subtask must still list that
		// id.
		subtask.setRequirements(Collections.singletonList(action.getAudit().getRequirement("r112")));
		action.addSubtask(subtask);
		// Waiting until the subtask is no longer new makes the refresh below load it from the
		// store.
		waitFor("subtask saved", () -> !subtask.isNew());

		refresh(main);
		openPlan(main, 0);
		// The first tap opens the action and the second opens its subtask. The subtask's row
		// object is read between them.
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		Task loaded = ((TaskItem) list(main).getItem(0)).getTask();
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		((EditText) main.findViewById(R.id.edt_task_name)).setText("Oil both hinges");
		main.findViewById(R.id.btn_finish_task).performClick();
		// The task object loaded for the row gets the new name and keeps its requirement ids.
		assertEquals("Oil both hinges", loaded.getName());
		assertEquals(Collections.singletonList("r112"), loaded.getRequirementIds());
	}
}
