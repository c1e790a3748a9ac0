/*
 * Receives an alarm broadcast for a Task and shows a notification that opens TaskActivity for that
 * task, but only while alarms are enabled in the settings store. It reads the extras that
 * AlarmUtil.setAlarmForTask puts on the intent. Unlike the action receiver, its requirement extra
 * is a list of strings.
 */
package com.dravarix.android.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.ui.planner.TaskActivity;

public class AlarmReceiverForTask extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if(App.getSettingsStore().isAlarmEnabled()) {
            // Build a notification to inform the user.
            Intent redirectTo = new Intent(context, TaskActivity.class);
            redirectTo.putExtra("taskUUId", intent.getStringExtra("taskUUId"));
            // The alarmUniqueId is used as the request code so that PendingIntents for different
            // tasks stay distinct; their Intents differ only in extras, and PendingIntent matching
            // ignores extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("alarmUniqueId", 0), redirectTo, 0);
            // The requirement list is rendered with ArrayList.toString, giving text such as "[a,
            // b]". The extra must be present, since a null list cannot be turned into text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ifs_channel_id")
                    .setContentTitle(intent.getStringExtra("task"))
                    .setContentText(context.getString(R.string.action_notification_message) + intent.getStringArrayListExtra("requirement").toString())
                    .setSmallIcon(R.drawable.push_note)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ifs_logo));
            }

            Notification notif = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id matches the request code, so a repeated alarm for one task
            // replaces its notification.
            manager.notify(intent.getIntExtra("alarmUniqueId", 0), notif);
        }
    }
}
