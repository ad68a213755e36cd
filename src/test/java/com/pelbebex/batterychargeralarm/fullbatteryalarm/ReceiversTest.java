/*
 * Drives the app's broadcast receivers and widget provider under Robolectric: each test sends a
 * platform broadcast, drains the main looper, and then checks which services were started or
 * stopped, what was left in the "BATTERY100ALARM" and "pTime" preferences, which notifications
 * remain and what the widget shows. Robolectric gives each test a fresh application, so the
 * preferences start empty. With "ENABLE" never written, these expectations treat the alarm as
 * enabled.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Creating the widget runs the provider's first update, which is why the widget already shows
     * "Alarm : Enabled" before any update broadcast is sent.
     */
    private final int widget = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.appwidget);

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Delivery is posted to the main looper, so without idling it the assertions would still
        // see the state from before the broadcast.
        ShadowLooper.idleMainLooper();
    }

    private String widgetText() {
        // Reads the text that the provider last pushed into the widget's remote views, as the
        // shadow renders it.
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.txtwidgettext)).getText().toString();
    }

    @Test
    public void chargerPluggedStartsTheWatchAndUnplugResetsTheSession() {
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The default of -1 tells "never written" apart from the 0 that an unplug writes.
        assertEquals(1, prefs.getInt("CHARGING", -1));
        assertEquals("Charger Connected\nAlarm : Enabled", widgetText());

        // Seeds what a charging session leaves behind: the notified flag, a previous level in
        // "pTime", and the notifications with ids 0 and 1, so the unplug can be shown to clear all
        // of it.
        prefs.edit().putInt("Notified", 1).commit();
        app.getSharedPreferences("pTime", Context.MODE_PRIVATE).edit().putString("pPrevLevel", "80").commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, new Notification());
        nm.notify(1, new Notification());
        send(Intent.ACTION_POWER_DISCONNECTED);
        // getNextStoppedService pops stops in the order they were requested, so the watch must be
        // stopped before the bubble service.
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, prefs.getInt("CHARGING", -1));
        assertEquals(0, prefs.getInt("Notified", -1));
        assertNull(app.getSharedPreferences("pTime", Context.MODE_PRIVATE).getString("pPrevLevel", null));
        // A size of 0 means both seeded notifications were cancelled.
        assertEquals(0, shadowOf(nm).size());
        assertEquals("Charger Removed\nAlarm : Enabled", widgetText());
    }

    @Test
    public void withTheAlarmOffOnlyTheWidgetsChange() {
        prefs.edit().putInt("ENABLE", 0).commit();
        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedService());
        // -1 shows that CHARGING was never written while the alarm was off.
        assertEquals(-1, prefs.getInt("CHARGING", -1));
        assertEquals("Charger Connected\nAlarm : Disabled", widgetText());
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("Charger Removed\nAlarm : Disabled", widgetText());
    }

    @Test
    public void bootStartsTheWatchOnlyOnAcOrUsbPower() {
        // No sticky battery broadcast exists yet, so the receiver cannot read the charging state
        // and only shows the toast.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("Unable to identify charging status. Kindly start Battery 100% Alarm manually, if required",
                ShadowToast.getTextOfLatestToast());

        // Wireless charging starts nothing even though the status is charging.
        app.sendStickyBroadcast(HomeActivityTest.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());

        // The new sticky intent replaces the wireless one; USB power starts the watch.
        app.sendStickyBroadcast(HomeActivityTest.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // ENABLE at 0 overrides USB power on boot.
        prefs.edit().putInt("ENABLE", 0).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void widgetShowsTheAlarmStateAndOpensHome() {
        assertEquals("Alarm : Enabled", widgetText());
        prefs.edit().putInt("ENABLE", 0).commit();
        // The update is aimed only at this widget id, so the provider rereads ENABLE and redraws
        // it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        ShadowLooper.idleMainLooper();
        assertEquals("Alarm : Disabled", widgetText());
        // Clicking the widget's root fires its pending intent, and the shadow records the activity
        // start.
        widgets.getViewFor(widget).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
