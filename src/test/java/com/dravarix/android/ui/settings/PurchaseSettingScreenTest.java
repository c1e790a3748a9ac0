package com.dravarix.android.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.App;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PurchaseSettingScreenTest extends AppTestCase
{
	/** The root view of the screen on top of the main stack. */
	static View top(MainActivity main)
	{
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tvs_container)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void drawerUpgradeItemShowsUnpaidStateAndRestoreFindsNothing() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_app_upgrade));
		View screen = top(main);

		assertEquals(main.getString(R.string.msg_buy_pro), text(screen, R.id.txv_purchase_pro_settings));
		assertEquals(main.getString(R.string.msg_buy_cloud), text(screen, R.id.txv_purchase_cloud_settings));
		screen.findViewById(R.id.ll_cloud_settings).performClick();
		assertEquals(2, nextStarted(main).getIntExtra("page_number", 0));
		screen.findViewById(R.id.ll_pro_settings).performClick();
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		screen.findViewById(R.id.btn_restore_purchase).performClick();
		waitFor("the restore", () -> lastToast() != null);
		assertEquals(main.getString(R.string.msg_no_purchase), lastToast());
	}

	@Test
	public void settingsPurchasesRestoreStoresOwnedProAndRestarts() throws Exception
	{
		signUp();
		PaidStore.own("ifs_auditmanager_pro");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		top(main).findViewById(R.id.txv_purchases).performClick();

		top(main).findViewById(R.id.btn_restore_purchase).performClick();
		waitFor("the restart", () -> main.isFinishing());
		assertTrue(App.getSettingsStore().isPremiumEnabled());
		assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}
