/*
 * Checks the planner list. Without a purchase, both the dashboard entry and the drawer entry start
 * pricing instead. With openPlanner, search narrows the list, for example "kit" to "Kitchen", and
 * a plan whose task ended in the past moves to the completed list. A swipe deletes a row, and a
 * tap opens the plan that is left. search types into the search field and advances the main looper
 * 300 ms before the list is read.
 */
package com.dravarix.android.ui.planner;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

public class PlannerScreenTest extends PlannerTestCase
{
	@Test
	public void unpaidPlannerOpensPricing() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_planner).performClick();
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The drawer's planner entry must start pricing just as the dashboard entry did.
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_planner));
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	private static void search(MainActivity main, String text)
	{
		((EditText) main.findViewById(R.id.cet_search_text)).setText(text);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static String name(MainActivity main, int position)
	{
		return ((PlanItem) list(main).getItem(position)).getPlan().getPlanName();
	}

	@Test
	public void listsOpenAndCompletedPlansSearchesAndFollowsChanges() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Kitchen", -1);
		createPlan(main, "Cellar", -1);
		assertEquals(2, list(main).getItemCount());
		search(main, "kit");
		assertEquals(1, list(main).getItemCount());
		assertEquals("Kitchen", name(main, 0));
		search(main, "");
		assertEquals(2, list(main).getItemCount());

		// A task that ended yesterday completes its plan, which moves to the completed list.
		int cellar = "Cellar".equals(name(main, 0)) ? 0 : 1;
		addTask(((PlanItem) list(main).getItem(cellar)).getPlan(), "Sweep", -3, -1);
		View root = main.getWindow().getDecorView();
		// The move to the completed list happens asynchronously, so the test waits for it.
		waitFor("completed plan", () -> adapter(root, R.id.rcv_completed_plans_recycler).getItemCount() == 1);
		assertEquals(1, list(main).getItemCount());

		// After a reload from the store, Kitchen stays open and Cellar stays completed.
		refresh(main);
		assertEquals("Kitchen", name(main, 0));
		assertEquals(1, list(main).getItemCount());
		assertEquals("Cellar", ((CompletedPlanItem) adapter(root, R.id.rcv_completed_plans_recycler).getItem(0)).getPlan().getPlanName());
	}

	@Test
	public void searchWithoutMatchShowsNoPlans() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Kitchen", -1);
		createPlan(main, "Cellar", -1);
		search(main, "garage");
		assertEquals(0, list(main).getItemCount());
	}

	@Test
	public void swipeDeleteLeavesTheOtherPlansToOpen() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "Kitchen", -1);
		createPlan(main, "Cellar", -1);
		swipe(main, 0);
		waitFor("row gone", () -> list(main).getItemCount() == 1);
		View root = main.getWindow().getDecorView();
		// The action button keeps its new-plan label after the swipe.
		assertEquals(main.getString(R.string.new_plan), text(root, R.id.btn_action));

		// A tap opens the remaining plan instead of asking to delete it.
		String name = name(main, 0);
		openPlan(main, 0);
		assertEquals(name, text(root, R.id.txv_nav_title));
	}
}
