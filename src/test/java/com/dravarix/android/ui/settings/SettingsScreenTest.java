package com.dravarix.android.ui.settings;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.MainTestCase;
import com.dravarix.android.ui.company.CompanyListScreen;
import com.dravarix.android.ui.profile.ProfileScreen;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsScreenTest extends MainTestCase
{
	@Test
	public void remindersSwitchAndNewTimeRescheduleActionsAndTasks() throws Exception
	{
		MainActivity main = openMain();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		Action action = new Action(new ParseObject("Action"));
		action.getDataObject().put("createdBy", ParseUser.getCurrentUser());
		action.setName("Fix the door");
		action.setDateStart(tomorrow.getTime());
		action.save();
		Task task = new Task((Action) null);
		task.setName("Check the door");
		task.setStartDate(tomorrow.getTime());
		task.save();
		waitFor("saved", () -> !action.isNew() && !task.isNew());

		main.findViewById(R.id.ll_dashboard_settings).performClick();
		SettingsStore store = App.getSettingsStore();
		Switch reminders = main.findViewById(R.id.switch_alarm);
		TextView label = main.findViewById(R.id.txv_alarm_setting);
		reminders.performClick();
		assertFalse(store.isAlarmEnabled());
		assertEquals(main.getString(R.string.alarm_disabled), label.getText().toString());
		reminders.performClick();
		assertTrue(store.isAlarmEnabled());

		Spanned time = (Spanned) label.getText();
		time.getSpans(0, time.length(), ClickableSpan.class)[0].onClick(label);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(18, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(18, store.getAlarmHour());
		assertEquals(45, store.getAlarmMinute());
		assertTrue(label.getText().toString().contains("45"));

		tomorrow.set(Calendar.HOUR_OF_DAY, 18);
		tomorrow.set(Calendar.MINUTE, 45);
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		waitFor("two alarms", () -> alarms.getScheduledAlarms().size() == 2);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			assertEquals(tomorrow.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		}

		Switch compression = main.findViewById(R.id.switch_compress_image);
		boolean compressed = store.isImageCompressionEnabled();
		compression.performClick();
		assertEquals(!compressed, store.isImageCompressionEnabled());
	}

	@Test
	public void linksOpenTheirScreensAndCloudSyncIsHiddenUnpaid() throws Exception
	{
		MainActivity main = openMain();
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ll_cloud_sync_setting).getVisibility());

		Object[][] links = {{R.id.txv_profile, ProfileScreen.class}, {R.id.txv_companies, CompanyListScreen.class},
				{R.id.txv_purchases, PurchaseSettingScreen.class}, {R.id.txv_imprint, "imprint"}, {R.id.txv_data_policy, "data-policy"}};
		for (Object[] link : links)
		{
			main.findViewById((Integer) link[0]).performClick();
			if (link[1] instanceof String)
			{
				assertEquals(WebViewScreen.class, top(main).getClass());
				WebView web = main.findViewById(R.id.web_view);
				assertEquals("https://app.example/pages/en/" + link[1] + ".html", Shadows.shadowOf(web).getLastLoadedUrl());
			}
			else
			{
				assertEquals(link[1], top(main).getClass());
			}
			main.onBackPressed();
			assertEquals(SettingsScreen.class, top(main).getClass());
		}

		main.findViewById(R.id.txv_language).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		main.findViewById(R.id.btn_logout).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cloudSyncShowsWithASubscription() throws Exception
	{
		MainActivity main = logIn("ifs_auditmanager_cloud");
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_cloud_sync_setting).getVisibility());
		Switch wifiOnly = main.findViewById(R.id.switch_sync_over_wifi);
		wifiOnly.performClick();
		assertEquals(wifiOnly.isChecked(), App.getSettingsStore().isSyncImageOnWifiOnly());
	}
}
