/*
 * Posts the reminder carried by an alarm broadcast from IplNotificationScheduler, reading the id,
 * title and body extras it set and showing them on its channel. The id serves as the notification
 * id, which lets cancelAll remove the notification later. Broadcasts with a non-positive id or
 * empty text are dropped, as is any broadcast that arrives while the notification permission is
 * not granted.
 */
package com.alrimex.npgo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class IplReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        int id = intent.getIntExtra(IplNotificationScheduler.EXTRA_ID, 0);
        String title = intent.getStringExtra(IplNotificationScheduler.EXTRA_TITLE);
        String body = intent.getStringExtra(IplNotificationScheduler.EXTRA_BODY);
        if (id <= 0 || title == null || title.isEmpty() || body == null || body.isEmpty()) {
            return;
        }
        if (!IplNotificationScheduler.canPostNotifications(context)) return;

        IplNotificationScheduler.ensureChannel(context);
        Intent content = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP avoids
        // another MainActivity when one is already on top.
        content.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // These intents are identical apart from the request code, so using the reminder id keeps
        // a separate tap PendingIntent for each reminder.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id,
                content,
                flags
        );

        Notification.Builder builder = new Notification.Builder(
                context,
                IplNotificationScheduler.CHANNEL_ID
        );
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        // A repeated id replaces the visible notification rather than adding a second one.
        if (manager != null) manager.notify(id, builder.build());
    }
}
