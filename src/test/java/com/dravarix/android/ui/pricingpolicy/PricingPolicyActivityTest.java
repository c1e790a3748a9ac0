/*
 * Exercises the pricing screen from three entry points: the dashboard banner, a direct intent
 * naming a page, and the welcome screen before any login. Unpaid purchases must end in an error
 * toast with neither the premium nor the subscription flag set, while owning both products in
 * PaidStore makes the pro and cloud buttons set their flag, close the screen and start the main
 * screen. The pricing helper waits for the pager's adapter and lays the pager out so page buttons
 * can be found; tap then moves to a page and clicks a button on it.
 */
package com.dravarix.android.ui.pricingpolicy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.App;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncService;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PricingPolicyActivityTest extends AppTestCase
{
	/** Starts the pricing screen from the intent an entry point sent, and waits for its pages. */
	private static PricingPolicyActivity pricing(Intent intent) throws Exception
	{
		// The screen is built from the intent exactly as sent, so it sees the same extras as when
		// the app starts it.
		PricingPolicyActivity pricing = Robolectric.buildActivity(PricingPolicyActivity.class, intent).setup().get();
		ViewPager pager = pricing.findViewById(R.id.pricing_policy_pager);
		waitFor("the pages", () -> pager.getAdapter() != null);
		// Laying the pager out at a fixed size lets it attach its page views, which tap then looks
		// up by id.
		pager.measure(0, 0);
		pager.layout(0, 0, 480, 800);
		return pricing;
	}

	private static void tap(PricingPolicyActivity pricing, int page, int button)
	{
		ViewPager pager = pricing.findViewById(R.id.pricing_policy_pager);
		// findViewById searches only the pages the pager has attached, so the page is selected
		// first to make sure its button is among them.
		pager.setCurrentItem(page);
		pager.findViewById(button).performClick();
	}

	@Test
	public void dashboardBannerOpensFourPagesWithIndicator() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_version_upgrade).performClick();
		// nextStarted returns the intent the banner click recorded, which is then used to build
		// the pricing screen.
		PricingPolicyActivity pricing = pricing(nextStarted(main));

		ViewPager pager = pricing.findViewById(R.id.pricing_policy_pager);
		// Four pages, opening on the pro page with the indicator shown and the button labelled for
		// the cloud offer.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(PricingPolicyActivity.PAGE_PRO_VERSION, pager.getCurrentItem());
		assertEquals(View.VISIBLE, pricing.findViewById(R.id.pager_indicator).getVisibility());
		TextView next = pricing.findViewById(R.id.btn_pricing_policy);
		assertEquals(pricing.getString(R.string.cloud_subscription), next.getText().toString());

		// The next button moves to the cloud page and hides itself; the compare button then jumps
		// to the comparison page and hides as well.
		next.performClick();
		assertEquals(PricingPolicyActivity.PAGE_CLOUD_VERSION, pager.getCurrentItem());
		assertEquals(View.GONE, next.getVisibility());
		pricing.findViewById(R.id.btn_compare_versions).performClick();
		assertEquals(PricingPolicyActivity.PAGE_COMPARE_VERSION, pager.getCurrentItem());
		assertEquals(View.GONE, pricing.findViewById(R.id.btn_compare_versions).getVisibility());

		// The user signed up without buying, so the planner tile routes to the pricing screen
		// instead of the planner.
		main.findViewById(R.id.ll_dashboard_planner).performClick();
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void buyingProOrCloudFailsWhileUnpaid() throws Exception
	{
		signUp();
		// Page 1 is the index tap uses for the pro button, and page 2 for the cloud button below.
		PricingPolicyActivity pricing = pricing(PricingPolicyActivity.createIntent(RuntimeEnvironment.getApplication(), 1));

		tap(pricing, 1, R.id.txv_purchase_pro_version);
		// The store answers asynchronously, so the test waits for a toast before reading it.
		waitFor("the store's answer", () -> lastToast() != null);
		assertEquals(pricing.getString(R.string.unknown_error), lastToast());
		// Resetting the toasts lets the second wait see only the cloud purchase's answer.
		ShadowToast.reset();
		tap(pricing, 2, R.id.txv_subscribe_cloud);
		waitFor("the store's answer", () -> lastToast() != null);
		assertEquals(pricing.getString(R.string.unknown_error), lastToast());

		assertFalse(pricing.isFinishing());
		assertFalse(App.getSettingsStore().isPremiumEnabled());
		assertFalse(App.getSettingsStore().isSubscriptionEnabled());
	}

	@Test
	public void paidStoreBuyingProSetsPremiumAndCloudSetsSubscription() throws Exception
	{
		signUp();
		// Owning both products in the store makes both purchase flows succeed.
		PaidStore.own("ifs_auditmanager_pro", "ifs_auditmanager_cloud");
		PricingPolicyActivity pro = pricing(PricingPolicyActivity.createIntent(RuntimeEnvironment.getApplication(), 1));
		tap(pro, 1, R.id.txv_purchase_pro_version);
		// The screen finishing marks the end of a successful purchase; the flag is checked only
		// after that.
		waitFor("premium", () -> pro.isFinishing());
		assertTrue(App.getSettingsStore().isPremiumEnabled());
		assertEquals(MainActivity.class.getName(), nextStarted(pro).getComponent().getClassName());

		PricingPolicyActivity cloud = pricing(PricingPolicyActivity.createIntent(RuntimeEnvironment.getApplication(), 2));
		tap(cloud, 2, R.id.txv_subscribe_cloud);
		waitFor("subscription", () -> cloud.isFinishing());
		assertTrue(App.getSettingsStore().isSubscriptionEnabled());
		// Besides returning to the main screen, the cloud purchase starts the data sync service.
		assertEquals(DataSyncService.class.getName(), Shadows.shadowOf(cloud).getNextStartedService().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), nextStarted(cloud).getComponent().getClassName());
	}

	@Test
	public void welcomeLinkWithoutLoginAsksToLogInInsteadOfBuying() throws Exception
	{
		// No signUp here, so no user is logged in when the pricing screen opens.
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		welcome.findViewById(R.id.txv_pricing_policy).performClick();
		PricingPolicyActivity pricing = pricing(nextStarted(welcome));

		tap(pricing, 1, R.id.txv_purchase_pro_version);
		// Instead of buying, the screen shows an alert asking to log in, and confirming it closes
		// the pricing screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pricing.getString(R.string.login_alert), Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", pricing::isFinishing);
	}
}
