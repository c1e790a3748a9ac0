/*
 * Checks the new-plan wizard in the planner. A missing name keeps the wizard on its name step with
 * an error, and a plan named through createPlan gets an icon URL containing "green". Tapping the
 * chosen icon a second time saves the plan without an icon. Each case reloads the planner to see
 * that the stored plan matches what the list showed.
 */
package com.dravarix.android.ui.planner;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreatePlanDialogTest extends PlannerTestCase
{
	@Test
	public void createsPlanWithNameAndServerIcon() throws Exception
	{
		MainActivity main = openPlanner();
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = dialog();
		dialog.findViewById(R.id.btn_new_plan).performClick();
		// Without a name the wizard stays on the name step.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.edt_plan_name).getVisibility());
		assertNotNull(((EditText) dialog.findViewById(R.id.edt_plan_name)).getError());
		// Dismissing this dialog lets createPlan open a fresh one.
		dialog.dismiss();

		createPlan(main, "Kitchen", 1);
		// The plan is read from the first row of the planner list.
		Plan plan = ((PlanItem) list(main).getItem(0)).getPlan();
		assertEquals("Kitchen", plan.getPlanName());
		assertTrue(plan.getIconUrl().contains("green"));

		// Reloaded from the store, the plan keeps its icon.
		refresh(main);
		assertEquals(plan.getIconUrl(), ((PlanItem) list(main).getItem(0)).getPlan().getIconUrl());
	}

	@Test
	public void tappingTheChosenIconAgainSavesThePlanWithoutIcon() throws Exception
	{
		MainActivity main = openPlanner();
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.edt_plan_name)).setText("Kitchen");
		dialog.findViewById(R.id.btn_new_plan).performClick();
		View root = dialog.getWindow().getDecorView();
		// The icon list fills asynchronously, so the taps wait until it has an adapter.
		waitFor("icons", () -> adapter(root, R.id.rcv_assign_icon) != null);
		tap(root, R.id.rcv_assign_icon, 1);
		// A second tap on the same icon row clears the choice.
		tap(root, R.id.rcv_assign_icon, 1);
		// The name step was passed earlier, so this press saves the plan.
		dialog.findViewById(R.id.btn_new_plan).performClick();
		waitFor("plan row", () -> list(main).getItemCount() == 1);
		assertNull(((PlanItem) list(main).getItem(0)).getPlan().getIconUrl());

		// Reloaded from the store, the plan still has no icon.
		refresh(main);
		assertNull(((PlanItem) list(main).getItem(0)).getPlan().getIconUrl());
	}
}
