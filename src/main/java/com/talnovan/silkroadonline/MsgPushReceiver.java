/*
 * Turns each received broadcast into a system notification built from the intent's title, content
 * and id extras. On Android 8 and later it first creates the notification channel those versions
 * require.
 */
package com.talnovan.silkroadonline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that ShowNotification sets and posts their notification, under the id the
 * game gave so that CancleNotification removes it.
 */
public class MsgPushReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "msg_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this on every broadcast is allowed, because a channel whose id already
            // exists is not created again. The channel is named after the app.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setAutoCancel(true);
        // Notifications with the same id replace each other. Without an id extra, all of them use
        // 0.
        manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
}
