package com.dravarix.android.ui.planner;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.action.ActionItem;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlanDetailScreenTest extends PlannerTestCase
{
	@Test
	public void showsTasksAndActionsByEndDateAndRemovesThemBySwipe() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Task late = addTask(plan, "Paint", 2, 6);
		Action action = newAction("Fix door", 1, 4);
		plan.addActionList(Collections.singletonList(action));
		addTask(plan, "Clean", 1, 2);

		openPlan(main, 0);
		assertEquals("Clean", ((TaskItem) list(main).getItem(0)).getTask().getName());
		assertEquals(action, ((ActionItem) list(main).getItem(1)).getAction());
		assertEquals(late, ((TaskItem) list(main).getItem(2)).getTask());
		assertEquals(plan.getFormattedStartDate() + " - " + plan.getFormattedEndDate(), text(main.getWindow().getDecorView(), R.id.txv_nav_subtitle));

		swipe(main, 2);
		swipe(main, 1);
		assertEquals(1, list(main).getItemCount());
		assertTrue(late.getDataObject().getBoolean("deleted"));
		assertEquals(1, plan.getTasks().size());
		assertTrue(plan.getActions().isEmpty());
	}
}
