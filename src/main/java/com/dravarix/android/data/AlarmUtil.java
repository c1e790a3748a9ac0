/*
 * Each set method moves the item's start date to the alarm hour and minute from the settings
 * store. It schedules a one-shot RTC_WAKEUP broadcast to the matching receiver only if that moment
 * is still in the future. Each cancel method rebuilds an equivalent PendingIntent so that
 * AlarmManager can find the scheduled alarm and drop it.
 */
package com.dravarix.android.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravarix.android.App;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Schedules and cancels one alarm per Action or Task. The localUUID's hashCode is both the
 * PendingIntent request code and the notification id; unlike getId, it stays the same once the
 * object reaches the server.
 */
public class AlarmUtil {

    /**
     * Only the hour and minute are replaced, so seconds and milliseconds keep their values from
     * the start date. For example, a start of 09:30:15 with an alarm time of 8:00 becomes 08:00:15
     * on the same day.
     */
    public static void setAlarmForAction(Context context, Action action) {
        Date d = action.getDateStart();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, App.getSettingsStore().getAlarmHour());
        calendar.set(Calendar.MINUTE, App.getSettingsStore().getAlarmMinute());

        Calendar current = Calendar.getInstance();
        // If the alarm time on the start day has already passed, nothing is scheduled, and no
        // later day is tried.
        if (calendar.getTimeInMillis() > current.getTimeInMillis()) {
            Intent intent = new Intent(context, AlarmReceiverForAction.class);

            int alarmUniqueId = action.getUUId().hashCode();
            intent.putExtra("requirement", action.getRequirementId());
            intent.putExtra("action", action.getName());
            intent.putExtra("actionUUId", action.getUUId());
            intent.putExtra("alarmUniqueId", alarmUniqueId);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and
            // replaces its extras. Setting the alarm again for the same action therefore updates
            // that single alarm rather than adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(context, alarmUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Schedule the alarm!
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device when the alarm
            // fires.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    public static void cancelAlarmForAction(Context context, Action action) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverForAction.class);
        // The Intent carries no extras, but it still matches the scheduled one, because matching
        // looks only at the component and the request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, action.getUUId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Follows the same steps as setAlarmForAction, using the task's start date and a separate
     * receiver. Actions and tasks therefore never share a PendingIntent, even when their hashes
     * collide.
     */
    public static void setAlarmForTask(Context context, Task task) {
        Date d = task.getTaskStartDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, App.getSettingsStore().getAlarmHour());
        calendar.set(Calendar.MINUTE, App.getSettingsStore().getAlarmMinute());

        Calendar current = Calendar.getInstance();
        if (calendar.getTimeInMillis() > current.getTimeInMillis()) {
            Intent intent = new Intent(context, AlarmReceiverForTask.class);

            int alarmUniqueId = task.getUUId().hashCode();
            // The requirement ids are copied into a new ArrayList because putStringArrayListExtra
            // accepts only that type.
            intent.putStringArrayListExtra("requirement", new ArrayList<String>(task.getRequirementIds()));
            intent.putExtra("task", task.getName());
            intent.putExtra("taskUUId", task.getUUId());
            intent.putExtra("alarmUniqueId", alarmUniqueId);
            PendingIntent sender = PendingIntent.getBroadcast(context, alarmUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Schedule the alarm!
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // This is a single alarm with no repeat; each start date needs its own call.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Matches on the receiver class and task localUUID hash; extras play no part.
     */
    public static void cancelAlarmForTask(Context context, Task task) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverForTask.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.getUUId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
