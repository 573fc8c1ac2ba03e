/*
 * Robolectric tests that drive MainActivity through its launch, its notification reminders and its
 * install-result status line. The screen is read by position: the root LinearLayout holds the
 * status TextView at index 1 and the two buttons at 2 and 3, so reordering the views in
 * MainActivity.onCreate breaks these lookups. Status text reaches the screen through a post to the
 * main looper, so every status read idles that looper first. The reminder and install tests reach
 * IplNotificationScheduler and InstallResultReceiver only through their static calls and a
 * broadcast PendingIntent.
 */
package com.alrimex.npgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The root LinearLayout that onCreate hands to setContentView is the first child of the
     * android.R.id.content frame.
     */
    private static ViewGroup screen(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * showStatus posts its text to the main looper, so without idling first this read would still
     * see the previous text.
     */
    private static String status(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((TextView) screen(activity).getChildAt(1)).getText().toString();
    }

    @Test
    public void launchResolvesItsResourcesStartsTheRefreshAndOpensBothScreens() {
        // setup() runs create, start and resume, so MainActivity's static shown field points at
        // this activity and posted status text lands on its TextView.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = activity;
        // The launcher activity is expected to run under the launch theme.
        assertEquals(R.style.Theme_NPGo_Launch, (int) shadowOf(activity).callGetThemeResId());
        // Each name that resolves proves the resource is packaged under exactly that name, so
        // renaming one in the resources fails this test.
        assertEquals("npgo_logo", context.getResources().getResourceEntryName(R.drawable.npgo_logo));
        assertEquals("ic_launcher_foreground",
                context.getResources().getResourceEntryName(R.drawable.ic_launcher_foreground));
        assertEquals("ic_launcher_monochrome",
                context.getResources().getResourceEntryName(R.drawable.ic_launcher_monochrome));
        assertEquals("ic_launcher", context.getResources().getResourceEntryName(R.mipmap.ic_launcher));
        assertEquals("ic_launcher_round",
                context.getResources().getResourceEntryName(R.mipmap.ic_launcher_round));
        assertEquals("alrimex_window_background",
                context.getResources().getResourceEntryName(R.color.alrimex_window_background));
        assertEquals("ic_launcher_background",
                context.getResources().getResourceEntryName(R.color.ic_launcher_background));
        assertEquals(R.mipmap.ic_launcher, context.getApplicationInfo().icon);

        // A launch with no saved state sets this text just before it starts the silent refresh.
        assertEquals("Signing in\u2026", status(activity));
        // A non-empty log under SsoActivity's tag is the test's sign that the sign-in work started
        // on launch.
        assertFalse(ShadowLog.getLogsForTag("NPGoSSO").isEmpty());
        Button signIn = (Button) screen(activity).getChildAt(2);
        Button scan = (Button) screen(activity).getChildAt(3);
        assertEquals("Sign in", signIn.getText().toString());
        assertEquals("Scan class QR code", scan.getText().toString());

        signIn.performClick();
        Intent window = shadowOf(activity).getNextStartedActivity();
        assertEquals(SsoActivity.class.getName(), window.getComponent().getClassName());
        assertEquals(MainActivity.NPGO_URL, window.getStringExtra("authorize_url"));
        assertTrue(window.getBooleanExtra("auto_login", false));
        // The default given here is true, so this passes only if openSignIn puts silent=false
        // explicitly.
        assertFalse(window.getBooleanExtra("silent", true));
        assertTrue(window.getBooleanExtra("clear_npgo", false));
        assertEquals("auto", window.getStringExtra("render_mode"));

        scan.performClick();
        assertEquals(QrScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remindersArmFireOpenTheAppAndCancel() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first launch is expected to request the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant comes after the request so the scheduler can post notifications in the rest of
        // the test.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        NotificationManager notifications = application.getSystemService(NotificationManager.class);

        // One minute ahead, so every entry's trigger time lies in the future.
        long at = System.currentTimeMillis() + 60_000;
        IplNotificationScheduler.schedule(activity, "[{\"requestCode\":7,\"triggerAtMillis\":" + at
                + ",\"title\":\"Physics\",\"body\":\"Lab 3 at 10:00\"},"
                + "{\"requestCode\":8,\"triggerAtMillis\":" + at + ",\"body\":\"no title\"},"
                + "{\"requestCode\":9,\"triggerAtMillis\":" + at + ",\"title\":\"Maths\",\"body\":\"Room 2\"}]");
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Three entries arm only two alarms. The checks below accept either titled entry as the
        // first alarm, so they fix neither the order of the armed alarms nor which titled entry
        // fires first.
        assertEquals(2, armed.size());

        // The main looper is idled before notifications are read, so anything the alarm delivery
        // queued there has already run.
        alarms.fireAlarm(armed.get(0));
        ShadowLooper.idleMainLooper();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        String title = posted.get(0).extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title.equals("Physics") || title.equals("Maths"));
        assertEquals(title.equals("Physics") ? "Lab 3 at 10:00" : "Room 2",
                posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Earlier starts are cleared so the next assertion sees only the activity opened by
        // tapping the notification.
        shadowOf(application).clearNextStartedActivities();
        posted.get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        IplNotificationScheduler.schedule(activity, "[{\"requestCode\":11,\"triggerAtMillis\":" + at
                + ",\"title\":\"Chemistry\",\"body\":\"Lab 1\"}]");
        // A later schedule call replaces the earlier set: only the one new entry's alarm is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        IplNotificationScheduler.schedule(activity, "[{\"requestCode\":7,\"triggerAtMillis\":" + at
                + ",\"title\":\"Physics\",\"body\":\"Lab 3\"}]");
        // cancelAll must clear the armed alarms and also the notification already posted.
        IplNotificationScheduler.cancelAll(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A second launch does not ask again.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission was revoked just above, so a check of the grant alone would ask again.
        // The test expects no new request.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void installResultsReachTheStatusLine() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent result = new Intent(InstallResultReceiver.ACTION_INSTALL_RESULT)
                .setClass(activity, InstallResultReceiver.class);
        // FLAG_MUTABLE is needed for send() to merge the EXTRA_STATUS fill-in intent into the
        // broadcast.
        PendingIntent installer = PendingIntent.getBroadcast(activity, 0, result,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        installer.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS));
        assertEquals("Update installed", status(activity));
        installer.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_CONFLICT));
        // 5 is the value of PackageInstaller.STATUS_FAILURE_CONFLICT, shown on the status line as
        // the raw number.
        assertEquals("Update not installed (status 5)", status(activity));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result that carries a confirmation intent must start that intent
        // from the application and leave the status line as it was.
        installer.send(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(confirm.getAction(), shown.getAction());
        assertEquals("Update not installed (status 5)", status(activity));

        installer.send(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        // Without a confirmation intent, the same pending result is expected to be reported as 1,
        // the value of PackageInstaller.STATUS_FAILURE.
        assertEquals("Update not installed (status 1)", status(activity));
    }
}
