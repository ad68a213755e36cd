/*
 * Runs the app end to end as a printed walk-through with no assertions. First it plays the host's
 * part: it grants permissions, registers a 5000 ms default ringtone, sets the notification volume,
 * creates one widget and sends sticky battery broadcasts. Then it launches the start screen, taps
 * through to home, sets the notify seek bar, plugs in the charger and steps through each level in
 * the "levels" property. Robolectric only records start and stop requests, so after every host
 * event runStarted builds or destroys whatever the app asked for. After each level it prints the
 * views, notifications 0 and 1 and the widget. The services map ties later requests to the
 * controllers already built.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, its host: {@code mvn -B test -Dtest=RunApp -Dlevels=80,100}
 * (optional {@code -Dnotify=80}, the level the user picks for the notice). It does the host's part
 * only: the device's battery, tone and volume, the user's taps, and creating what the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    /**
     * Holds one controller per running service, keyed by class name, so a repeated start reaches
     * the same instance instead of creating a second one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set by runStarted when it builds a HomeActivity. run uses it right after the first tap, so
     * that tap has to start HomeActivity.
     */
    private HomeActivity home;

    @Test
    public void run() throws Exception {
        // For example "80, 100" splits into "80" and " 100", which is why every entry is trimmed.
        // An empty or non-numeric entry makes parseInt throw and ends the run.
        String[] levels = System.getProperty("levels", "80,100").split(",");
        int first = Integer.parseInt(levels[0].trim());
        host.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it. Here that is a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryAppWidgetProvider.class, R.layout.appwidget);
        // The battery starts one step below the first level and discharging. With levels 80,100 it
        // starts at 79, so the first listed level is reached only inside the loop.
        battery(first - 1, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        print("Launch screen", start.findViewById(android.R.id.content));
        // The tap is expected to start HomeActivity, which runStarted builds and stores in home.
        start.findViewById(R.id.ll_start).performClick();
        runStarted();
        ((SeekBar) home.findViewById(R.id.sbNotify)).setProgress(Integer.getInteger("notify", 80));

        System.out.println("\n== charger plugged in");
        // The sticky intent is switched to AC charging, still one level below the first, before
        // the connect broadcast. Anything the app reads from it after connecting therefore already
        // sees AC power.
        battery(first - 1, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runStarted();
        for (String level : levels) {
            System.out.println("\n== battery level " + level.trim());
            // Each level replaces the sticky intent, and registered receivers get it once the
            // looper is idled.
            battery(Integer.parseInt(level.trim()), BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
            runStarted();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Ids 0 and 1 are the two notification ids that an unplug cancels in ReceiversTest; an
            // id with nothing posted prints "-".
            for (int id = 0; id <= 1; id++) {
                Notification n = shadowOf(nm).getNotification(id);
                System.out.println("Notification " + id + ": " + (n == null ? "-" : n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + ")"));
            }
            print("Widget", shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget));
        }
        print("HomeActivity", home.findViewById(android.R.id.content));
    }

    /** The sticky ACTION_BATTERY_CHANGED that the device keeps and sends. */
    private void battery(int level, int status, int plugged) {
        app.sendStickyBroadcast(HomeActivityTest.battery(level, status, plugged));
        ShadowLooper.idleMainLooper();
    }

    /** Creates, as the system does, each service and activity the app started, and ends those it stopped. */
    private void runStarted() throws Exception {
        ShadowLooper.idleMainLooper();
        // Stops are drained first. Removing a stopped controller means a later start of that class
        // builds and creates a fresh instance.
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (services.containsKey(name)) {
                // Flags 0 and startId 1 are passed to onStartCommand of the service that is
                // already running.
                services.get(name).withIntent(intent).startCommand(0, 1);
            } else {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1));
            }
            // The recursion handles any service or activity that the new service itself started or
            // stopped before the outer loop looks for more.
            runStarted();
        }
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            // setup takes the activity through create, start and resume with the recorded intent,
            // so it sees the extras the app put there.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            if (activity instanceof HomeActivity) home = (HomeActivity) activity;
            // "(closed)" marks an activity that finished during setup.
            print(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""), activity.findViewById(android.R.id.content));
            // The players are read straight from the activities' fields; any other activity has no
            // tone to check.
            MediaPlayer tone = activity instanceof AlarmActivity ? ((AlarmActivity) activity).mp
                    : activity instanceof NotifyActivity ? ((NotifyActivity) activity).mediaPlayer : null;
            if (tone != null && shadowOf(tone).isReallyPlaying()) System.out.println("   (tone playing)");
            runStarted();
        }
    }

    private static void print(String title, View view) {
        System.out.println("-- " + title);
        print(view);
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A CompoundButton is also a TextView, so a checkbox or switch prints its text
            // followed by [on] or [off].
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            // Blank lines are collapsed and each continued line is indented. For example "A\n\nB"
            // prints as "   A" and then "   B".
            System.out.println("   " + ((TextView) view).getText().toString().trim().replace("\n\n", "\n").replace("\n", "\n   ") + state);
        } else if (view instanceof SeekBar) {
            System.out.println("   [" + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
