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
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		drawer(main, R.id.nav_settings);
		main.findViewById(R.id.txv_language).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Language.GERMAN.ordinal());

		assertEquals(Language.GERMAN, App.getSettingsStore().getLanguage());
		assertTrue(main.isFinishing());
		Intent restart = waitStarted(main, MainActivity.class);
		assertEquals(MainTab.DASHBOARD, restart.getSerializableExtra(MainActivity.KEY_CURRENT_TAB));
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
