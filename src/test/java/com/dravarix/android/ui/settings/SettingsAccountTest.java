package com.dravarix.android.ui.settings;

import android.content.Intent;
import android.widget.Switch;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.Language;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.MainTab;
import com.dravarix.android.ui.MainTestCase;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsAccountTest extends MainTestCase
{
	@Test
	public void logoutFromSettingsReturnsToWelcomeWithSettingsCleared() throws Exception
	{
		MainActivity main = openMain();
		drawer(main, R.id.nav_settings);
		((Switch) main.findViewById(R.id.switch_alarm)).performClick();
		assertEquals(false, App.getSettingsStore().isAlarmEnabled());

		main.findViewById(R.id.btn_logout).performClick();
		confirm();
		waitStarted(main, WelcomeActivity.class);
		assertNull(ParseUser.getCurrentUser());
		assertTrue(App.getSettingsStore().isAlarmEnabled());
	}

	@Test
	public void chosenLanguageIsStoredAndScreenRestartsInIt() throws Exception
	{
		MainActivity main = openMain();
		MainActivity german = choose(main, Language.GERMAN);
		assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertShown(german, "Einstellungen", "Abmelden", "Bilder komprimieren");

		MainActivity french = choose(german, Language.FRENCH);
		assertShown(french, "Paramètres", "Se déconnecter", "Compresser les images");
	}

	/** Picks the language in Settings; returns MainActivity as it restarts, on the dashboard. */
	private MainActivity choose(MainActivity main, Language language) throws Exception
	{
		drawer(main, R.id.nav_settings);
		main.findViewById(R.id.txv_language).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language.ordinal());

		assertEquals(language, App.getSettingsStore().getLanguage());
		assertTrue(main.isFinishing());
		Intent restart = waitStarted(main, MainActivity.class);
		assertEquals(MainTab.DASHBOARD, restart.getSerializableExtra(MainActivity.KEY_CURRENT_TAB));
		return start(MainActivity.class, restart);
	}

	/** The dashboard's settings tile, the drawer's log-out item and the settings' compression switch. */
	private static void assertShown(MainActivity main, String settingsTile, String logoutItem, String compressSwitch)
	{
		assertEquals(settingsTile, text(main.getWindow().getDecorView(), R.id.ll_dashboard_settings));
		NavigationView nav = main.findViewById(R.id.nav_view);
		assertEquals(logoutItem, nav.getMenu().findItem(R.id.nav_logout).getTitle().toString());
		drawer(main, R.id.nav_settings);
		assertEquals(compressSwitch, text(main.getWindow().getDecorView(), R.id.switch_compress_image));
	}
}
