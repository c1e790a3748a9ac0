/*
 * Receives an alarm broadcast for an Action and shows a notification for it, but only while alarms
 * are enabled in the settings store. Tapping the notification opens ActionActivity for that
 * action. The extras it reads are the ones AlarmUtil.setAlarmForAction puts on the intent.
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
import com.dravarix.android.ui.action.ActionActivity;

public class AlarmReceiverForAction extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // 알람설정이 활성화된경우만 발송
        if(App.getSettingsStore().isAlarmEnabled()) {
            // Build a notification to inform the user.
            Intent redirectTo = new Intent(context, ActionActivity.class);
            redirectTo.putExtra("actionUUId", intent.getStringExtra("actionUUId"));
            // The alarmUniqueId is used as the request code because these Intents differ only in
            // their extras, which PendingIntent matching ignores. A distinct request code keeps
            // each action's tap target apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("alarmUniqueId", 0), redirectTo, 0);
            // The content text is the fixed message string followed by the requirement extra; a
            // missing extra is appended as the text "null".
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ifs_channel_id")
                    .setContentTitle(intent.getStringExtra("action"))
                    .setContentText(context.getString(R.string.action_notification_message) + intent.getStringExtra("requirement"))
                    .setSmallIcon(R.drawable.push_note)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ifs_logo));
            }

            Notification notif = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the same value as the request code, so a second alarm for the
            // same action replaces its notification instead of adding another.
            manager.notify(intent.getIntExtra("alarmUniqueId", 0), notif);
        }
    }
}
