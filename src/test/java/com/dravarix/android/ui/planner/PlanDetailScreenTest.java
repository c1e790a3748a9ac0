package com.dravarix.android.ui.planner;

import com.dravarix.android.R;
import com.dravarix.android.export.plan.PlanCSVExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.action.ActionItem;

import org.apache.commons.lang.text.StrTokenizer;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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

	@Test
	public void csvExportKeepsATaskNameWithQuotesInItsColumn() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		Task task = addTask(plan, "Buy \"paint, brushes\"", 1, 2);
		openPlan(main, 0);
		// Starts the export as the plan screen's CSV choice does.
		new PlanCSVExporter(plan, main).export();
		File dir = new File(main.getExternalFilesDir(null), "IFSAudits");
		waitFor("csv file", () -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
		String[] rows = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "CP1252").split("\n");
		assertEquals(Arrays.asList(task.getFormattedStartDate(), task.getFormattedEndDate(), "Buy \"paint, brushes\"", "", "", ""),
				Arrays.asList(StrTokenizer.getCSVInstance(rows[1]).getTokenArray()));
	}
}
