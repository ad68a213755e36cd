/*
 * Tests the charging watch service from the plug-in broadcast onward. Each battery-changed
 * broadcast is expected to update an ongoing progress notification with id 0, start the bubble
 * service with the same text and set the widget text. The remaining-time estimate comes from the
 * previous level and time kept in the "pTime" preferences, which the estimate helper sets
 * directly. Arrival at the NOTIFY level opens the notice once, guarded by the "Notified" flag, and
 * 100% swaps notification 0 for notification 1, opens the alarm and stops the watch.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
    /**
     * Holds pPrevLevel as a string and pPrevTime in epoch milliseconds, the previous reading the
     * estimate is based on.
     */
    private final SharedPreferences pTime = app.getSharedPreferences("pTime", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * A widget bound to the app's provider, so its text view can be read after each update.
     */
    private final int widget = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.appwidget);

    /** Plugs the charger in: PowerStatusReceiver starts the watch, built here from its intent. */
    private void plugIn() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // Robolectric only records startService, so the watch is built from the recorded intent
        // and started by hand.
        Robolectric.buildService(BatteryWatch.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void charge(int level) {
        // Reuses HomeActivityTest's battery intent, always charging on AC.
        app.sendBroadcast(HomeActivityTest.battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The estimate after the level rose by one percent in the given minutes. */
    private String estimate(int level, int minutes) {
        // Pretends the level was one lower a given number of minutes ago. E.g. (85, 3): 15 points
        // left at 3 minutes each gives 45 mins; (86, 0) is counted as 1 minute per point, giving
        // 14. The extra second keeps the elapsed time above the whole-minute mark.
        pTime.edit().putString("pPrevLevel", String.valueOf(level - 1))
                .putLong("pPrevTime", System.currentTimeMillis() - minutes * 60000L - 1000).commit();
        charge(level);
        return text(0);
    }

    @Test
    public void batteryChangePostsProgressAndHandsItsTextOn() {
        prefs.edit().putInt("FLOATINGNOTIFICATION", 1).commit();
        plugIn();
        charge(85);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("85% Charged, approx. 30 mins to reach 100%", text(0));
        // FLAG_ONGOING_EVENT marks notification 0 as ongoing rather than dismissable.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(85, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // With FLOATINGNOTIFICATION 1 the watch starts the bubble service, passing the
        // notification text as extra_msg.
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(FloatingBubbleService.class.getName(), bubble.getComponent().getClassName());
        assertEquals(text(0), bubble.getStringExtra("extra_msg"));
        assertEquals(text(0), ((TextView) widgets.getViewFor(widget).findViewById(R.id.txtwidgettext)).getText().toString());
    }

    @Test
    public void estimateUsesTheMinutesOfTheLastPercentAndAtLeastOne() {
        plugIn();
        // Worked values: 30 points at 2 minutes is 60, shown as "1 hr"; 60 at 2 is "2 hrs"; 70 at
        // 1 is "1 hr 10 mins"; 1 point left is the singular "1 min".
        assertEquals("85% Charged, approx. 45 mins to reach 100%", estimate(85, 3));
        assertEquals("86% Charged, approx. 14 mins to reach 100%", estimate(86, 0));
        assertEquals("99% Charged, approx. 1 min to reach 100%", estimate(99, 0));
        assertEquals("70% Charged, approx. 1 hr to reach 100%", estimate(70, 2));
        assertEquals("40% Charged, approx. 2 hrs to reach 100%", estimate(40, 2));
        assertEquals("30% Charged, approx. 1 hr 10 mins to reach 100%", estimate(30, 1));
    }

    @Test
    public void noticeOpensOncePerArrivalAtNotifyWhileCharging() {
        prefs.edit().putInt("NOTIFY", 80).commit();
        plugIn();
        charge(80);
        assertEquals(NotifyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Notified is set to 1 on arrival, which is why a second 80 does not open the notice
        // again.
        assertEquals(1, prefs.getInt("Notified", -1));
        charge(80);
        assertNull(shadowOf(app).getNextStartedActivity());
        charge(81);
        // Moving off the threshold clears Notified, so a later return to 80 may open the notice
        // once more.
        assertEquals(0, prefs.getInt("Notified", -1));

        // With CHARGING 0 the notice stays closed even when the level is at the threshold.
        prefs.edit().putInt("CHARGING", 0).commit();
        charge(80);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withTheAlarmOffTheWatchPostsNothingAndStopsCleanly() {
        prefs.edit().putInt("ENABLE", 0).commit();
        // The watch is only created, with no start command, and must still accept broadcasts and
        // be destroyed without error.
        ServiceController<BatteryWatch> watch = Robolectric.buildService(BatteryWatch.class).create();
        charge(85);
        assertNull(shadowOf(nm).getNotification(0));
        watch.destroy();
    }

    @Test
    public void fullChargePostsUnplugAndOpensTheAlarm() {
        plugIn();
        charge(99);
        // Drops the bubble starts from earlier updates, so the reads below see only what the 100%
        // broadcast started.
        shadowOf(app).clearStartedServices();
        charge(100);
        String unplug = app.getString(R.string.Unplug);
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals(unplug, text(1));
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Skips the first service started by the 100% update; the second one carries the unplug
        // text.
        shadowOf(app).getNextStartedService();
        assertEquals(unplug, shadowOf(app).getNextStartedService().getStringExtra("extra_msg"));
        assertEquals(unplug, ((TextView) widgets.getViewFor(widget).findViewById(R.id.txtwidgettext)).getText().toString());
    }
}
