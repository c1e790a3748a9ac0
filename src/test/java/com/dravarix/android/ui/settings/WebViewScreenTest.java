package com.dravarix.android.ui.settings;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravarix.android.App;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.data.Language;
import com.dravarix.android.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebViewScreenTest extends AppTestCase
{
	@Test
	public void drawerImprintLoadsPageOfAppLanguageAndLinksLeaveTheApp() throws Exception
	{
		signUp();
		App.getSettingsStore().setLanguage(Language.GERMAN);
		MainActivity main = launch(MainActivity.class);
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_imprint));
		WebView web = PurchaseSettingScreenTest.top(main).findViewById(R.id.web_view);
		assertEquals("https://app.example/pages/de/imprint.html", Shadows.shadowOf(web).getLastLoadedUrl());

		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@app.example"));
		assertEquals(Intent.ACTION_SENDTO, nextStarted(main).getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+4912345"));
		assertEquals(Intent.ACTION_DIAL, nextStarted(main).getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/", browser.getDataString());
	}

	@Test
	public void settingsDataPolicyShowsItsTitleAndPage() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		PurchaseSettingScreenTest.top(main).findViewById(R.id.txv_data_policy).performClick();
		View screen = PurchaseSettingScreenTest.top(main);

		assertEquals(main.getString(R.string.data_policy), text(screen, R.id.txv_nav_title));
		WebView web = screen.findViewById(R.id.web_view);
		assertEquals("https://app.example/pages/en/data-policy.html", Shadows.shadowOf(web).getLastLoadedUrl());
	}
}
