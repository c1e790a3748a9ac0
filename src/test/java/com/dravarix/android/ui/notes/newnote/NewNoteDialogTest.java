/*
 * Checks that a note's text is carried into the task dialog when the note is exported as a task of
 * a chosen plan. A plan is created first and the planner is left with back. The notes entry then
 * opens its new-note dialog, and that dialog's export choice opens a plan picker.
 */
package com.dravarix.android.ui.notes.newnote;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.planner.PlannerTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewNoteDialogTest extends PlannerTestCase
{
	@Test
	public void noteExportsAsTaskOfAChosenPlan() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Garden", -1);
		// Back leaves the planner, so the dashboard's notes entry below can be clicked.
		main.onBackPressed();
		main.findViewById(R.id.ll_dashboard_notes).performClick();
		main.findViewById(R.id.btn_action).performClick();
		Dialog note = dialog();
		((EditText) note.findViewById(R.id.edt_explanation)).setText("Water the roses");
		note.findViewById(R.id.lnl_export_as_task).performClick();
		View plans = dialog().getWindow().getDecorView();
		// The plan list fills asynchronously, so the tap waits until the list has an adapter.
		waitFor("plans", () -> adapter(plans, R.id.rcv_header_list_screen_recycler) != null);
		// Row 0 is the "select plan" header.
		tap(plans, R.id.rcv_header_list_screen_recycler, 1);
		// dialog() now returns the task dialog opened by the plan tap, and its name field must
		// already hold the note's text.
		assertEquals("Water the roses", ((EditText) dialog().findViewById(R.id.edt_task_name)).getText().toString());
	}
}
