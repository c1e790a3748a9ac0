/*
 * Tests MainActivity's drawer and screen stack through MainTestCase's helpers, which read the
 * stack by reflection. The first test picks each drawer item, checks the screen on top and the
 * stack depth, then tries the items that start an activity or a dialog, and finally walks Back
 * down until the activity finishes. The second test checks that a screen is registered with the
 * default EventBus while it is shown and unregistered once it is popped or replaced.
 */
package com.dravarix.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravarix.android.R;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.company.CompanyListScreen;
import com.dravarix.android.ui.dashboard.DashboardScreen;
import com.dravarix.android.ui.documents.DocumentsDashboard;
import com.dravarix.android.ui.guide.GuideActivity;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.settings.PurchaseSettingScreen;
import com.dravarix.android.ui.settings.SettingsScreen;
import com.dravarix.android.ui.settings.WebViewScreen;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends MainTestCase
{
	@Test
	public void drawerItemsOpenTheirScreensAndBackGoesDownTheStack() throws Exception
	{
		MainActivity main = openMain();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		NavigationView nav = main.findViewById(R.id.nav_view);

		main.findViewById(R.id.imv_nav_menu).performClick();
		settle(main);
		// The drawer opens from the END side.
		assertTrue(drawer.isDrawerOpen(GravityCompat.END));

		// Pairs of a menu item id and the screen class it should put on top; data policy and
		// imprint both open WebViewScreen.
		Object[][] items = {{R.id.nav_audits, AuditDashScreen.class}, {R.id.nav_documents, DocumentsDashboard.class},
				{R.id.nav_notes, NotesScreen.class}, {R.id.nav_app_upgrade, PurchaseSettingScreen.class},
				{R.id.nav_data_policy, WebViewScreen.class}, {R.id.nav_imprint, WebViewScreen.class},
				{R.id.nav_settings, SettingsScreen.class}};
		for (Object[] item : items)
		{
			nav.getMenu().performIdentifierAction((Integer) item[0], 0);
			// Settling after each pick lets the drawer's closing slide run.
			settle(main);
			assertEquals(item[1], top(main).getClass());
			// a drawer screen replaces the one the drawer was opened on
			assertEquals(2, depth(main));
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.END));

		nav.getMenu().performIdentifierAction(R.id.nav_planner, 0);
		// Planner and guide start activities instead of pushing a screen; nextStarted takes the
		// intent each one started.
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		nav.getMenu().performIdentifierAction(R.id.nav_guide, 0);
		assertEquals(GuideActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
		// Logout only shows a confirmation; dismissing it keeps the user logged in for the rest of
		// the test.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// The settings screen opened last holds the companies entry, so the stack becomes
		// dashboard, settings, company list, and Back pops them in that reverse order.
		main.findViewById(R.id.txv_companies).performClick();
		assertEquals(CompanyListScreen.class, top(main).getClass());
		main.onBackPressed();
		assertEquals(SettingsScreen.class, top(main).getClass());
		main.onBackPressed();
		assertEquals(DashboardScreen.class, top(main).getClass());
		main.onBackPressed();
		// Back on the last screen finishes MainActivity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSecondVisitGetsANewSubscribedScreenAndTheFirstStopsListening() throws Exception
	{
		MainActivity main = openMain();
		// the default bus is built with the generated subscriber index
		assertTrue(EventBus.getDefault().toString().contains("indexCount=1"));
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
		UIScreen first = top(main);
		assertTrue(EventBus.getDefault().isRegistered(first));
		main.onBackPressed();
		// Popping the screen with Back unregisters it from the bus.
		assertFalse(EventBus.getDefault().isRegistered(first));

		// The dashboard's settings tile opens a new SettingsScreen instance, not the popped one.
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		UIScreen second = top(main);
		assertEquals(SettingsScreen.class, second.getClass());
		assertTrue(EventBus.getDefault().isRegistered(second));
		TabEvent.send(1, 0);
		// Picking settings from the drawer replaces the second instance with a new one: the old
		// one unregisters and the new one registers.
		nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
		assertFalse(EventBus.getDefault().isRegistered(second));
		assertTrue(EventBus.getDefault().isRegistered(top(main)));
	}

	/** Runs the drawer's slide to its end: the drawer moves as the window draws its frames. */
	private static void settle(MainActivity main)
	{
		// The frames are drawn into this bitmap only to drive the slide.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Fifteen 40 ms steps advance the main looper by 600 ms in all, drawing one frame per
		// step.
		for (int i = 0; i < 15; i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			main.getWindow().getDecorView().draw(canvas);
		}
	}
}
