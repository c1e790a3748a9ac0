package com.dravarix.android.ui.planner;

import android.app.Dialog;
import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.action.ActionItem;
import com.dravarix.android.ui.audit.dashboard.AuditItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SelectActionDialogTest extends PlannerTestCase
{
	@Test
	public void assignedActionsStayWithThePlan() throws Exception
	{
		MainActivity main = openPlanner();
		Action action = newAction("Fix door", 1, 3);
		Dialog dialog = chooseFirstActionForNewPlan(main);
		dialog.findViewById(R.id.btn_select_action).performClick();
		assertEquals(action, ((ActionItem) list(main).getItem(0)).getAction());

		// Back in the planner, the plans reload from the store and the plan still has its action.
		main.onBackPressed();
		refresh(main);
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		assertEquals(1, list(main).getItemCount());
		assertEquals("Fix door", ((ActionItem) list(main).getItem(0)).getAction().getName());
	}

	@Test
	public void actionChosenBeforeGoingBackStaysChosenAndIsAddedOnce() throws Exception
	{
		MainActivity main = openPlanner();
		newAction("Fix door", 1, 3);
		Dialog dialog = chooseFirstActionForNewPlan(main);
		View root = dialog.getWindow().getDecorView();

		// Back to the audits and into the same audit again: the action is still shown as chosen.
		dialog.findViewById(R.id.ic_back_arrow_select_action).performClick();
		waitFor("audits", () -> adapter(root, R.id.rcv_audit_list).getItem(0) instanceof AuditItem);
		tap(root, R.id.rcv_audit_list, 0);
		assertTrue(((ActionItem) adapter(root, R.id.rcv_audit_list).getItem(0)).getAction().isSelected());
		dialog.findViewById(R.id.btn_select_action).performClick();
		assertEquals(1, list(main).getItemCount());
		assertEquals("Fix door", ((ActionItem) list(main).getItem(0)).getAction().getName());
	}

	/** Creates the plan "Doors", opens it, opens the action picker and chooses the first audit's first action; returns the picker. */
	private Dialog chooseFirstActionForNewPlan(MainActivity main) throws Exception
	{
		createPlan(main, "Doors", -1);
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, 0);
		waitFor("plan detail", () -> main.findViewById(R.id.btn_second_action) != null);
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = dialog();
		View root = dialog.getWindow().getDecorView();
		waitFor("audits", () -> adapter(root, R.id.rcv_audit_list) != null && adapter(root, R.id.rcv_audit_list).getItemCount() > 0);
		tap(root, R.id.rcv_audit_list, 0);
		tap(root, R.id.rcv_audit_list, 0);
		return dialog;
	}
}
