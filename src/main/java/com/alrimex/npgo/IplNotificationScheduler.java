/*
 * Turns a JSON list of lesson reminders into wall-clock alarms that fire IplReminderReceiver, and
 * keeps the scheduled request codes in private preferences so a later call can find them again.
 * schedule first cancels every saved id, then arms one alarm per valid entry and saves the new id
 * set. cancelAll cancels the alarms for the same saved ids and any notification already posted
 * under them. A reminder's positive requestCode is the shared handle: it is the PendingIntent
 * request code, part of the intent's data URI, and the notification id the receiver posts with.
 */
package com.alrimex.npgo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IplNotificationScheduler {

    static final String CHANNEL_ID = "ipl_lessons";
    static final String EXTRA_ID = "com.alrimex.npgo.extra.IPL_ID";
    static final String EXTRA_TITLE = "com.alrimex.npgo.extra.IPL_TITLE";
    static final String EXTRA_BODY = "com.alrimex.npgo.extra.IPL_BODY";

    private static final String PREFS = "alrimex_ipl_reminders";
    private static final String KEY_IDS = "scheduled_ids";
    private static final String KEY_PERMISSION_ASKED = "permission_asked";
    private static final int PERMISSION_REQUEST = 4107;
    /**
     * 15 × 60 × 1000 = 900,000 ms, so an alarm with trigger time T may be delivered anywhere from
     * T to T + 900,000.
     */
    private static final long REMINDER_WINDOW_MILLIS = 15 * 60 * 1000L;
    private static final String ACTION_REMINDER =
            "com.alrimex.npgo.IPL_REMINDER";
    /**
     * The id is appended to this prefix as intent data, so each reminder's broadcast differs by
     * data as well as by request code; cancelPendingIntent rebuilds the same URI to find it.
     */
    private static final String ALARM_URI_PREFIX =
            "alrimex-ipl://reminder/";

    private IplNotificationScheduler() {
    }

    /**
     * Expects a JSON array of objects with requestCode, triggerAtMillis, title and body; a null
     * payload is read as an empty array, which cancels everything and saves no ids.
     */
    static void schedule(Activity activity, String payload) {
        Context context = activity.getApplicationContext();
        ensureChannel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
        );
        if (alarmManager == null) return;

        // Replace the previously saved schedule instead of accumulating stale alarms.
        for (int id : loadIds(context)) {
            cancelPendingIntent(context, alarmManager, id);
        }

        // Only the ids actually armed in this call are saved, so the next schedule or cancelAll
        // touches exactly these.
        Set<Integer> activeIds = new HashSet<>();
        try {
            // Only this constructor can throw, because the opt accessors return defaults instead;
            // malformed text therefore arms nothing and an empty set is saved.
            JSONArray reminders = new JSONArray(payload == null ? "[]" : payload);
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.optJSONObject(index);
                if (reminder == null) continue;

                int id = reminder.optInt("requestCode", 0);
                long triggerAt = reminder.optLong("triggerAtMillis", 0L);
                String title = reminder.optString("title", "");
                String body = reminder.optString("body", "");
                // A missing key reads as 0 or an empty string, so entries lacking any field are
                // skipped here without error.
                if (id <= 0 || triggerAt <= 0L || title.isEmpty() || body.isEmpty()) {
                    continue;
                }

                // The first entry with a given requestCode wins; with two entries for requestCode
                // 7, only the first is armed, since the second would map to the same
                // PendingIntent.
                if (!activeIds.add(id)) continue;
                PendingIntent pendingIntent = reminderIntent(
                        context,
                        id,
                        title,
                        body
                );
                scheduleAlarm(alarmManager, triggerAt, pendingIntent);
            }
        } catch (JSONException ignored) {
            // Keep the cleanup above; invalid input must not leave old lessons active.
        }

        saveIds(context, activeIds);
    }

    /**
     * Unlike schedule, this also removes notifications already shown, using the same id the
     * receiver passes to notify, and then stores an empty id list.
     */
    static void cancelAll(Activity activity) {
        Context context = activity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
        );
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : loadIds(context)) {
            if (alarmManager != null) {
                cancelPendingIntent(context, alarmManager, id);
            }
            if (notificationManager != null) {
                // Remove reminders which were already posted.
                notificationManager.cancel(id);
            }
        }
        saveIds(context, new HashSet<>());
    }

    /**
     * Asks at most once per install: the asked flag is saved before the prompt, so after a denial
     * or a dismissed prompt this never prompts again. Below API 33, or once the permission is
     * granted, it does nothing.
     */
    static void requestPermissionIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences prefs = preferences(activity);
        if (prefs.getBoolean(KEY_PERMISSION_ASKED, false)) return;
        prefs.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
        // The activity is checked again on the UI thread because it may have started finishing
        // after the checks above.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    PERMISSION_REQUEST
            );
        });
    }

    static boolean canPostNotifications(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    static void ensureChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning early when the channel exists lets schedule and every delivery call this
        // freely; the channel is created only once.
        if (notificationManager == null ||
                notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "IPL lesson reminders",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(
                "Reminds you 30-45 minutes before an upcoming IPL lesson."
        );
        notificationManager.createNotificationChannel(channel);
    }

    private static void scheduleAlarm(
            AlarmManager alarmManager,
            long triggerAt,
            PendingIntent pendingIntent
    ) {
        // Use an inexact window rather than an exact alarm; Android may deliver
        // the reminder anywhere within this window after the trigger time.
        alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                REMINDER_WINDOW_MILLIS,
                pendingIntent
        );
    }

    private static PendingIntent reminderIntent(
            Context context,
            int id,
            String title,
            String body
    ) {
        Intent intent = new Intent(context, IplReminderReceiver.class);
        intent.setAction(ACTION_REMINDER);
        intent.setData(Uri.parse(ALARM_URI_PREFIX + id));
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        // FLAG_UPDATE_CURRENT lets a rescheduled id replace the extras of an existing matching
        // PendingIntent, so a changed title or body takes effect.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    /**
     * Rebuilds an intent with the same component, action and data as reminderIntent so the lookup
     * matches it; extras are not part of that match. FLAG_NO_CREATE returns null when no such
     * PendingIntent exists, so ids that were never armed are skipped.
     */
    private static void cancelPendingIntent(
            Context context,
            AlarmManager alarmManager,
            int id
    ) {
        Intent intent = new Intent(context, IplReminderReceiver.class);
        intent.setAction(ACTION_REMINDER);
        intent.setData(Uri.parse(ALARM_URI_PREFIX + id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the comma-separated list written by saveIds and drops blank, malformed and
     * non-positive entries; "3, x,-1,5" yields {3, 5}, and an empty string yields an empty set.
     */
    private static Set<Integer> loadIds(Context context) {
        Set<Integer> ids = new HashSet<>();
        String raw = preferences(context).getString(KEY_IDS, "");
        if (raw == null || raw.isEmpty()) return ids;
        for (String value : raw.split(",")) {
            try {
                int id = Integer.parseInt(value.trim());
                if (id > 0) ids.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * Ids are joined in the set's iteration order, which loadIds does not rely on; an empty set is
     * stored as an empty string.
     */
    private static void saveIds(Context context, Set<Integer> ids) {
        StringBuilder raw = new StringBuilder();
        for (int id : ids) {
            if (raw.length() > 0) raw.append(',');
            raw.append(id);
        }
        preferences(context).edit().putString(KEY_IDS, raw.toString()).apply();
    }
}
