package com.dravarix.android.ui.planner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravarix.android.R;
import com.dravarix.android.data.AlarmReceiverForAction;
import com.dravarix.android.data.AlarmReceiverForTask;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ReminderTest extends PlannerTestCase
{
	/** Fires the alarm scheduled for the receiver and returns the activity its notification opens. */
	private static Activity fire(MainActivity main, Class<? extends BroadcastReceiver> receiver) throws Exception
	{
		Intent alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : Shadows.shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			Intent intent = Shadows.shadowOf(scheduled.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(receiver.getName()))
			{
				alarm = intent;
			}
		}
		receiver.newInstance().onReceive(main, alarm);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = Shadows.shadowOf(manager).getNotification(alarm.getIntExtra("alarmUniqueId", 0));
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
	}

	@Test
	public void taskAndActionRemindersOpenTheirScreens() throws Exception
	{
		MainActivity main = openPlanner();
		createPlan(main, "House", -1);
		addTask(((PlanItem) list(main).getItem(0)).getPlan(), "Paint", 1, 2);
		Activity task = fire(main, AlarmReceiverForTask.class);
		waitFor("task screen", () -> task.findViewById(R.id.edt_task_name) != null);
		assertEquals("Paint", text(task.getWindow().getDecorView(), R.id.edt_task_name));

		newAction("Fix door", 1, 3);
		Activity action = fire(main, AlarmReceiverForAction.class);
		waitFor("action screen", () -> action.findViewById(R.id.txv_details_for_action) != null);
		assertEquals(main.getString(R.string.details_for) + " Fix door", text(action.getWindow().getDecorView(), R.id.txv_details_for_action));
	}
}
