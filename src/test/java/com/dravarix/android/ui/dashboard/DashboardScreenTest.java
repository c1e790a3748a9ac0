/*
 * Checks the dashboard's tiles and its upgrade banner under two account states. After a plain
 * sign-up, the audit, notes, documents and settings tiles each push their screen and back returns
 * to the dashboard. In that state the guide tile starts GuideActivity and the planner tile sends
 * the user to pricing. With a pro purchase, the banner points to the cloud version and the planner
 * opens. pricingPage reads which pricing page an intent asks for.
 */
package com.dravarix.android.ui.dashboard;

import android.content.Intent;
import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.MainTestCase;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.documents.DocumentsDashboard;
import com.dravarix.android.ui.guide.GuideActivity;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.planner.PlannerScreen;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.settings.SettingsScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DashboardScreenTest extends MainTestCase
{
	@Test
	public void tilesOpenTheirScreensAndTheUnpaidPlannerOpensPricing() throws Exception
	{
		MainActivity main = openMain();
		assertEquals(DashboardScreen.class, top(main).getClass());

		// Each row pairs a tile's view id with the screen class that tile should put on top.
		Object[][] tiles = {{R.id.ll_dashboard_audit, AuditDashScreen.class}, {R.id.ll_dashboard_notes, NotesScreen.class},
				{R.id.ll_dashboard_documents, DocumentsDashboard.class}, {R.id.ll_dashboard_settings, SettingsScreen.class}};
		for (Object[] tile : tiles)
		{
			main.findViewById((Integer) tile[0]).performClick();
			assertEquals(tile[1], top(main).getClass());
			main.onBackPressed();
			assertEquals(DashboardScreen.class, top(main).getClass());
		}
		main.findViewById(R.id.ll_dashboard_guide).performClick();
		assertEquals(GuideActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		main.findViewById(R.id.ll_dashboard_planner).performClick();
		// Without a paid plan the planner tile opens pricing on page 1, and the dashboard stays on
		// top.
		assertEquals(1, pricingPage(main));
		assertEquals(DashboardScreen.class, top(main).getClass());
		assertEquals(getString(R.string.pro), text(main.getWindow().getDecorView(), R.id.txv_version_title));
		View label = main.findViewById(R.id.txv_planner_upgrade_to_pro);
		assertEquals(View.VISIBLE, label.getVisibility());
		// A positive height and a bottom inside the parent mean the label is laid out and not cut
		// off.
		assertTrue(label.getHeight() > 0 && label.getBottom() <= ((View) label.getParent()).getHeight());
		main.findViewById(R.id.ll_dashboard_version_upgrade).performClick();
		assertEquals(1, pricingPage(main));
	}

	@Test
	public void bannerOffersCloudToProAndHidesWithCloud() throws Exception
	{
		MainActivity main = logIn("ifs_auditmanager_pro");
		assertEquals(getString(R.string.banner_cloud_version), text(main.getWindow().getDecorView(), R.id.txv_version_title));
		assertEquals(View.GONE, main.findViewById(R.id.txv_planner_upgrade_to_pro).getVisibility());
		main.findViewById(R.id.ll_dashboard_version_upgrade).performClick();
		// With pro owned, the banner opens pricing on page 2 instead of page 1.
		assertEquals(2, pricingPage(main));
		main.findViewById(R.id.ll_dashboard_planner).performClick();
		assertEquals(PlannerScreen.class, top(main).getClass());
	}

	private static int pricingPage(MainActivity main)
	{
		Intent intent = nextStarted(main);
		assertEquals(PricingPolicyActivity.class.getName(), intent.getComponent().getClassName());
		// Returns 0 when the intent carries no page extra; none of the expected pages is 0.
		return intent.getIntExtra("page_number", 0);
	}

	private static String getString(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
