/*
 * Stand-in for the phone's activity manager and screen, for Robolectric, which starts no activity
 * by itself. It launches an activity, runs the app for a stretch of its time (the main looper's
 * clock moves in small steps while the app's own threads get real time to answer), brings up each
 * activity the app starts, closes each one that finishes and returns to the one below, and shows
 * the top screen: the texts on it, and a PNG of it. It plays the user answering permission
 * dialogs: each permission is granted unless the setting deny (a comma-separated list) names it.
 */
package com.alrimex.npgo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    private static final long STEP_MS = 50;

    /** Permissions the user denies when asked; every other one is granted. */
    public final Set<String> denied = new HashSet<>(
            Arrays.asList(System.getProperty("deny", "").split(",")));
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shots;

    public Device(Class<? extends Activity> launcher) {
        stack.push(Robolectric.buildActivity(launcher).setup());
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Runs the app for this much of its time. */
    public void run(long millis) {
        for (long ran = 0; ran < millis; ran += STEP_MS) {
            ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper();
            manageActivities();
        }
    }

    /** Runs the app until the check holds, for this much of its time at the most. */
    public boolean runUntil(java.util.function.BooleanSupplier check, long millis) {
        for (long ran = 0; ran < millis && !check.getAsBoolean(); ran += STEP_MS) run(STEP_MS);
        return check.getAsBoolean();
    }

    private void manageActivities() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                answerPermissions();
                continue;
            }
            if (started.getComponent() == null) {
                System.out.println("[device] no screen for " + started);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class);
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(type, started).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("[device] no screen for " + started);
            }
        }
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().start().resume().visible();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The user answers the permission dialog: each permission is granted unless it is denied. */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) return;
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean deny = denied.contains(names[i]);
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (!deny) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            System.out.println("[device] " + names[i] + (deny ? " denied" : " granted"));
        }
        top().onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** Presses the visible view that shows this text. */
    public boolean press(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) return false;
        view.performClick();
        return true;
    }

    public void back() {
        top().onBackPressed();
    }

    /** The texts of the visible views on the top screen. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Prints the top screen's texts and writes a PNG of it into the folder; returns the file. */
    public File show(File folder) throws IOException {
        View root = top().getWindow().getDecorView();
        System.out.println("== screen " + top().getClass().getSimpleName());
        for (String text : texts()) System.out.println("  " + text);
        folder.mkdirs();
        File png = new File(folder, String.format("screen-%02d-%s.png", ++shots,
                top().getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + png.getPath() + ")");
        return png;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
