/*
 * Robolectric tests of the home screen, each starting from a sticky charging broadcast at 80% so
 * the status is filled in during setup. They check the battery labels and the CHARGING flag, the
 * alarm switch starting and stopping the watch and bubble, the ringtone picker result, the popup
 * selectors that keep REPEAT and SNOOZE either both zero or both set, the seek bars and toggles
 * writing their preferences, the floating switch's overlay request, the menu intents and the ad
 * banner. Interstitials are counted from "show <placement>" entries logged under the
 * InterstitialAd tag, so a test can tell when a toggle triggers one.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);

    /** The sticky ACTION_BATTERY_CHANGED that the system keeps, as a device sends it. */
    static Intent battery(int level, int status, int plugged) {
        // Temperature is in tenths of a degree and voltage in millivolts: 312 is shown as 31.2°C
        // and 4200 as 4.2V.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    private HomeActivity home() {
        // Sent as sticky, so a receiver registered while the screen is being set up still gets
        // this current state.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Delivers the posted broadcast before the test reads any labels.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int interstitialsShown(String placement) {
        int shown = 0;
        // Only an exact "show " + placement message counts, so logs for other placements are not
        // counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            if (item.msg.equals("show " + placement)) shown++;
        }
        return shown;
    }

    @Test
    public void batteryStatusIsShownAndChargingStored() {
        HomeActivity activity = home();
        // The first activity Home starts is the permission screen.
        assertEquals(CheckPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Charging with AC Charger", text(activity, R.id.txtBatteryStatus));
        assertEquals("\nLevel: 80%\n\nTemperature: 31.2\u00B0C\n\nVoltage: 4.2V\n\nTechnology: Li-ion", text(activity, R.id.txtBatterylevel));
        assertEquals(1, prefs.getInt("CHARGING", -1));

        app.sendBroadcast(battery(79, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowLooper.idleMainLooper();
        assertEquals("Charging with USB Cable", text(activity, R.id.txtBatteryStatus));
        // Discharging is what sets CHARGING back to 0.
        app.sendBroadcast(battery(79, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Discharging", text(activity, R.id.txtBatteryStatus));
        assertEquals(0, prefs.getInt("CHARGING", -1));
        // A full battery changes the label and leaves the last stored flag
        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowLooper.idleMainLooper();
        assertEquals("-", text(activity, R.id.txtBatteryStatus));
        assertEquals(0, prefs.getInt("CHARGING", -1));
    }

    @Test
    public void alarmSwitchStartsAndStopsTheWatch() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(BatteryAppWidgetProvider.class, R.layout.appwidget);
        // A stored previous level, so the test can see disabling the alarm clear it.
        app.getSharedPreferences("pTime", Context.MODE_PRIVATE).edit().putString("pPrevLevel", "80").commit();
        HomeActivity activity = home();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An extra notification, so the test can see disabling the alarm cancel everything (size
        // 0).
        nm.notify(1, new Notification());

        // The switch starts on, so the first click disables the alarm: it stops the watch and then
        // the bubble, and updates the widget text.
        activity.findViewById(R.id.swEnable).performClick();
        assertEquals(0, prefs.getInt("ENABLE", -1));
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(app.getSharedPreferences("pTime", Context.MODE_PRIVATE).getString("pPrevLevel", null));
        assertEquals(0, shadowOf(nm).size());
        TextView widgetText = shadowOf(widgets).getViewFor(widget).findViewById(R.id.txtwidgettext);
        assertEquals("Alarm : Disabled", widgetText.getText().toString());

        // The second click enables the alarm again, starting the watch and resetting the widget to
        // "Alarm : Enabled".
        activity.findViewById(R.id.swEnable).performClick();
        assertEquals(1, prefs.getInt("ENABLE", -1));
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Alarm : Enabled", ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.txtwidgettext)).getText().toString());
        // No interstitial after the first off-and-on, one after the second, so the ad comes on a
        // later toggle and not on every one.
        assertEquals(0, interstitialsShown("placement_interstitial_1"));
        activity.findViewById(R.id.swEnable).performClick();
        activity.findViewById(R.id.swEnable).performClick();
        assertEquals(1, interstitialsShown("placement_interstitial_1"));
    }

    @Test
    public void pickedToneIsStoredAndAPickWithNoToneIsRefused() {
        HomeActivity activity = home();
        activity.findViewById(R.id.txtRingtoneSelect).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker is started for a result with request code 1, which is the result the screen
        // then handles.
        assertEquals(1, picker.requestCode);

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Media info for the picked URI, so a shadow player given this URI can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("NOTIFICATION", null));
        assertEquals("7", text(activity, R.id.txtRingtoneSelect));

        // A result with no picked URI must be refused with a toast and leave the stored tone as it
        // was.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.AlarmToneError), ShadowToast.getTextOfLatestToast());
        assertEquals(tone.toString(), prefs.getString("NOTIFICATION", null));
    }

    private void pick(HomeActivity activity, int selector, int position) {
        activity.findViewById(selector).performClick();
        // Each selector shows its choices as a ListView inside popupWindow; item positions are the
        // values stored.
        ListView list = (ListView) activity.popupWindow.getContentView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void repeatAndSnoozeStayBothZeroOrBothSet() {
        HomeActivity activity = home();
        activity.findViewById(R.id.txtRepeatSelect).performClick();
        assertTrue(activity.popupWindow.isShowing());
        // Six entries, so positions 0 to 5 can be picked.
        assertEquals(6, ((ListView) activity.popupWindow.getContentView()).getAdapter().getCount());

        // Repeat 3 while SNOOZE is 0 also sets SNOOZE to 1, so a repeat always has a gap.
        pick(activity, R.id.txtRepeatSelect, 3);
        assertEquals(3, prefs.getInt("REPEAT", -1));
        assertEquals(1, prefs.getInt("SNOOZE", -1));
        assertFalse(activity.popupWindow.isShowing());
        assertEquals("Alarm will repeat 3 time(s) if not attended", text(activity, R.id.txtRepeatSelect));
        pick(activity, R.id.txtSnoozeSelect, 5);
        assertEquals(3, prefs.getInt("REPEAT", -1));
        assertEquals("Alarm will snooze after every 5 min(s) while repeating", text(activity, R.id.txtSnoozeSelect));
        // Snooze 0 forces REPEAT to 0, and snooze 2 while REPEAT is 0 then sets REPEAT to 1;
        // clearing REPEAT clears SNOOZE the same way.
        pick(activity, R.id.txtSnoozeSelect, 0);
        assertEquals(0, prefs.getInt("REPEAT", -1));
        assertEquals("Alarm will not repeat", text(activity, R.id.txtRepeatSelect));
        pick(activity, R.id.txtSnoozeSelect, 2);
        assertEquals(1, prefs.getInt("REPEAT", -1));
        pick(activity, R.id.txtRepeatSelect, 0);
        assertEquals(0, prefs.getInt("SNOOZE", -1));
        assertEquals("Alarm will not snooze", text(activity, R.id.txtSnoozeSelect));
        pick(activity, R.id.txtDelaySelect, 2);
        assertEquals(2, prefs.getInt("DELAY", -1));
        assertEquals("Alarm will ring after 2 min(s) of reaching 100%", text(activity, R.id.txtDelaySelect));
    }

    @Test
    public void volumeBarStoresVolume() {
        HomeActivity activity = home();
        ((SeekBar) activity.findViewById(R.id.sbVolume)).setProgress(55);
        assertEquals(55, prefs.getInt("VOLUME", -1));
    }

    @Test
    public void notifyBarStoresThresholdAndClearsNotified() {
        // Notified is set first so the test can see a new threshold reset it to 0.
        prefs.edit().putInt("Notified", 1).commit();
        HomeActivity activity = home();
        ((SeekBar) activity.findViewById(R.id.sbNotify)).setProgress(80);
        assertEquals(80, prefs.getInt("NOTIFY", -1));
        assertEquals(0, prefs.getInt("Notified", -1));
        assertEquals("Notify when charged to 80 %", text(activity, R.id.txtNotifySelect));
    }

    @Test
    public void silentSwitchStoresSilent() {
        HomeActivity activity = home();
        // SILENT starts off, so one click stores 1; KEEPSCREEN below starts on, so one click
        // stores 0.
        activity.findViewById(R.id.tbtnSilent).performClick();
        assertEquals(1, prefs.getInt("SILENT", -1));
    }

    @Test
    public void keepScreenSwitchStoresKeepScreen() {
        HomeActivity activity = home();
        activity.findViewById(R.id.tbtnKeepScreen).performClick();
        assertEquals(0, prefs.getInt("KEEPSCREEN", -1));
    }

    @Test
    public void vibrateSwitchStoresVibrateAndEverySecondOnShowsAnAd() {
        HomeActivity activity = home();
        activity.findViewById(R.id.tbVibrate).performClick();
        assertEquals(1, prefs.getInt("VIBRATE", -1));
        activity.findViewById(R.id.tbVibrate).performClick();
        assertEquals(0, prefs.getInt("VIBRATE", -1));
        // Clicks so far are on, off; the third click, which turns vibrate on again, is the one
        // that logs a show.
        assertEquals(0, interstitialsShown("placement_interstitial_2"));
        activity.findViewById(R.id.tbVibrate).performClick();
        assertEquals(1, interstitialsShown("placement_interstitial_2"));
    }

    @Test
    public void floatingSwitchAsksForOverlayAndStartsTheBubble() {
        HomeActivity activity = home();
        // Drops the permission screen queued on create, leaving only the overlay request in the
        // result queue.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.swFloatingNotification).performClick();
        assertEquals(1, prefs.getInt("FLOATINGNOTIFICATION", -1));
        // Without the grant, switching on stores 1 and opens the overlay grant screen with code
        // 103.
        IntentForResult grant = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, grant.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The returned result is handled with the grant now true, so the bubble service starts and
        // the preference stays 1.
        shadowOf(activity).receiveResult(grant.intent, Activity.RESULT_OK, null);
        assertEquals(1, prefs.getInt("FLOATINGNOTIFICATION", -1));
        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.swFloatingNotification).performClick();
        assertEquals(0, prefs.getInt("FLOATINGNOTIFICATION", -1));
        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, interstitialsShown("placement_interstitial_3"));
        // Turning the switch on a second time logs one interstitial for this placement.
        activity.findViewById(R.id.swFloatingNotification).performClick();
        assertEquals(1, interstitialsShown("placement_interstitial_3"));
    }

    @Test
    public void menuSharesRatesAndToastsWhenNoBrowser() {
        HomeActivity activity = home();
        // Drops the permission screen start, so the next started activity is the share chooser.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share wraps an ACTION_SEND with the sharethisapp text inside an ACTION_CHOOSER.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.sharethisapp), send.getStringExtra(Intent.EXTRA_TEXT));

        // No activity resolves a browser intent yet, so more_apps ends in the no_browser_app
        // toast.
        shadowOf(activity).clickMenuItem(R.id.more_apps);
        assertEquals(app.getString(R.string.no_browser_app), ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.strAppUrl)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a resolver for viewing the app URL, after which rate starts that view intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerIsAddedToItsContainer() {
        HomeActivity activity = home();
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        // The banner container's first child must be an AdView once setup has run.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }
}
