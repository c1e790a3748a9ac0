/*
 * Checks a plan's detail screen and its exports. Tasks and actions are listed together by end
 * date, and swipes remove them from the plan. Deleting the audit of the only future action leaves
 * the plan completed, spanning the action that is left. The CSV export keeps a name holding quotes
 * and a comma as one column, and the Excel export names its file and sheet after the plan. Exports
 * are started directly and read back from a folder under the external files directory.
 */
package com.dravarix.android.ui.planner;

import android.content.DialogInterface;
import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.export.plan.PlanCSVExporter;
import com.dravarix.android.export.plan.PlanExcelExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.action.ActionItem;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.google.android.material.navigation.NavigationView;

import org.apache.commons.lang.text.StrTokenizer;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import jxl.Sheet;
import jxl.Workbook;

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
		// End day offsets are 6 for Paint, 4 for Fix door and 2 for Clean, so the screen lists
		// Clean, Fix door, Paint even though they were added in another order.
		Task late = addTask(plan, "Paint", 2, 6);
		Action action = newAction("Fix door", 1, 4);
		plan.addActionList(Collections.singletonList(action));
		addTask(plan, "Clean", 1, 2);

		openPlan(main, 0);
		assertEquals("Clean", ((TaskItem) list(main).getItem(0)).getTask().getName());
		assertEquals(action, ((ActionItem) list(main).getItem(1)).getAction());
		assertEquals(late, ((TaskItem) list(main).getItem(2)).getTask());
		assertEquals(plan.getFormattedStartDate() + " - " + plan.getFormattedEndDate(), text(main.getWindow().getDecorView(), R.id.txv_nav_subtitle));

		// The last row is swiped first, so position 1 still points at the action afterwards.
		swipe(main, 2);
		swipe(main, 1);
		assertEquals(1, list(main).getItemCount());
		assertTrue(late.getDataObject().getBoolean("deleted"));
		// Only Clean is left, because Paint was flagged deleted and dropped from the plan's tasks.
		assertEquals(1, plan.getTasks().size());
		assertTrue(plan.getActions().isEmpty());
	}

	@Test
	public void planDatesFollowTheActionsLeftWhenAnAuditIsDeleted() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		// Paint runs from 3 days before to 1 day before the day offset 0, and Fix door lies after
		// it.
		Action paint = newAction("Paint wall", -3, -1);
		plan.addActionList(Arrays.asList(paint, newAction("Fix door", 1, 4)));
		openPlan(main, 0);

		// The drawer replaces the plan's detail by the audit list, so the planner stays beneath it.
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_audits));
		// The audit list fills asynchronously, and auditRow gives -1 until the row appears.
		waitFor("audits", () -> auditRow(main, "Audit of Fix door") > -1);
		swipe(main, auditRow(main, "Audit of Fix door"));
		// The wait matches the delete-audit message, so an alert shown earlier cannot satisfy it.
		waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& main.getString(R.string.delete_audit_alert_msg).equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("audit deleted", () -> auditRow(main, "Audit of Fix door") == -1);
		// Back closes the audit list and returns to the planner that stayed beneath it.
		main.onBackPressed();

		// Only the past action is left, so the plan is completed and spans that action's dates.
		View root = main.getWindow().getDecorView();
		assertEquals(0, list(main).getItemCount());
		assertEquals(1, adapter(root, R.id.rcv_completed_plans_recycler).getItemCount());
		tap(root, R.id.rcv_completed_plans_recycler, 0);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		assertEquals(format.format(paint.getDateStart()) + " - " + format.format(paint.getDateEnd()), text(root, R.id.txv_nav_subtitle));
	}

	/**
	 * Scans the current list for an AuditItem with that name and returns its position, or -1 when
	 * there is none, so callers can both wait for the row and swipe it.
	 */
	private static int auditRow(MainActivity main, String name)
	{
		for (int i = 0; i < list(main).getItemCount(); i++)
		{
			if (list(main).getItem(i) instanceof AuditItem && ((AuditItem) list(main).getItem(i)).getAudit().getName().equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void csvExportKeepsATaskNameWithQuotesInItsColumn() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		// The name holds quotes and a comma, which must come back as a single CSV field.
		Task task = addTask(plan, "Buy \"paint, brushes\"", 1, 2);
		openPlan(main, 0);
		// Starts the export as the plan screen's CSV choice does.
		new PlanCSVExporter(plan, main).export();
		File dir = new File(main.getExternalFilesDir(null), "IFSAudits");
		// The file is written in the background, so the test waits until exactly one non-empty
		// file exists.
		waitFor("csv file", () -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
		// The bytes are decoded as CP1252 and split on "\n", with row 1 holding the task.
		// StrTokenizer's CSV instance undoes the quoting, so the name must come back whole as the
		// third of six columns.
		String[] rows = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "CP1252").split("\n");
		assertEquals(Arrays.asList(task.getFormattedStartDate(), task.getFormattedEndDate(), "Buy \"paint, brushes\"", "", "", ""),
				Arrays.asList(StrTokenizer.getCSVInstance(rows[1]).getTokenArray()));
	}

	@Test
	public void excelExportOfAPlanWithoutAuditIsNamedAfterThePlan() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		addTask(plan, "Buy paint", 1, 2);
		openPlan(main, 0);
		// Starts the export as the plan screen's Excel choice does.
		new PlanExcelExporter(plan, main).export();
		// The export shows a dialog while it runs, and that dialog closing marks the end.
		waitFor("the export", () -> !ShadowDialog.getLatestDialog().isShowing());
		File[] files = new File(main.getExternalFilesDir(null), "IFSAudits").listFiles();
		assertTrue(files[0].getName().startsWith("House_"));
		Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
		assertEquals("House", sheet.getName());
		// Cell (2, 1) is the third column of the second row, where the task name is written.
		assertEquals("Buy paint", sheet.getCell(2, 1).getContents());
	}
}
