/*
 * Checks both ways of deleting a plan from the planner. A swipe on a row also flags the plan's
 * task and action as deleted. In edit mode, tapping a row asks for confirmation. A final reload
 * shows that neither plan comes back.
 */
package com.dravarix.android.ui.planner;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeletePlanTest extends PlannerTestCase
{
	@Test
	public void swipeAndEditModeDeletePlansWithTheirTasksAndActions() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "First", -1);
		createPlan(main, "Second", -1);
		// The task and action are attached to the plan in row 0, which is the row swiped below.
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Task task = addTask(plan, "Paint", 1, 2);
		Action action = newAction("Fix door", 1, 3);
		plan.addActionList(Collections.singletonList(action));

		swipe(main, 0);
		waitFor("row gone", () -> list(main).getItemCount() == 1);
		// Both child objects must carry the "deleted" flag after the swipe.
		assertTrue(task.getDataObject().getBoolean("deleted"));
		assertTrue(action.getDataObject().getBoolean("deleted"));

		// The delete icon switches the list to a mode where tapping a row asks to delete it.
		main.findViewById(R.id.imv_nav_delete).performClick();
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("list empty", () -> list(main).getItemCount() == 0);
		// A reload from the store must stay empty, so the confirmed deletion was stored and not
		// only removed from the list.
		refresh(main);
		assertEquals(0, list(main).getItemCount());
	}
}
