/*
 * Robolectric tests that drive the notice, alarm and delay-timer screens through the shared
 * "BATTERY100ALARM" preferences, a shadow media player and the paused main looper used as the
 * clock. setUp gives the default ringtone a 5 s length, so a tone ends once the looper is idled
 * past 5000 ms. minutes() turns fractional minutes into that idle time. Each test writes its
 * preferences before it builds the screen, then steps time and checks the player, vibrator, ringer
 * mode, labels and which services were stopped. Both the notice and the alarm screen go through
 * one shared check of the call-and-unplug path.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preference file the service and the screens read, so values put here are the ones they
     * see.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
    /**
     * Used both to raise the notification volume and to set and check the ringer mode around a
     * ring.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** The device holds the default tone, 5 s long, its notification volume is up, the charger plugged in. */
    @Before
    public void setUp() {
        // The shadow player needs media info for each data source it is given; MediaInfo(5000, 0)
        // is a 5000 ms tone that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Notification stream volume 5, so it is not at zero when the tests start.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // CHARGING starts at 1, so the unplug check can see it drop to 0.
        prefs.edit().putInt("CHARGING", 1).commit();
    }

    /**
     * The cast truncates, so 0.1 gives 6000 ms (just past the 5 s tone) and 0.5 gives 30000 ms.
     */
    private static void minutes(double minutes) {
        ShadowLooper.idleMainLooper((long) (minutes * 60000), TimeUnit.MILLISECONDS);
    }

    private static boolean playing(MediaPlayer player) {
        // Null-safe because a screen may clear its player field once the tone ends;
        // isReallyPlaying reflects actual playback on the shadow.
        return player != null && shadowOf(player).isReallyPlaying();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An incoming call silences the tone; unplugging ends the session and closes the screen. Once
     * destroyed, the screen no longer listens for calls.
     */
    private void callSilencesAndUnplugCloses(ActivityController<? extends Activity> screen, MediaPlayer player) {
        // Takes the player before any event, since the screen may clear its own field afterwards.
        Activity activity = screen.get();
        assertTrue(playing(player));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Setting the call state on the shadow reaches listeners at once, so the check on the next
        // line needs no idle.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing(player));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The broadcast is delivered on the main looper and only takes effect once it is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs.getInt("CHARGING", -1));
        screen.destroy();
        // Reads the shadow's private registration map by reflection; if it is empty after destroy,
        // no call-state listener is left registered.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(phone, "phoneStateRegistrations")).isEmpty());
    }

    @Test
    public void noticePlaysTheToneThenOkClosesAndRestoresTheRinger() {
        // VOLUME 40 should come out as a left volume of 0.4, i.e. the percentage divided by 100.
        // With SILENT 1 and a vibrate ringer, the ringer must be normal while the tone plays and
        // set back afterwards.
        prefs.edit().putInt("NOTIFY", 80).putInt("VOLUME", 40).putInt("VIBRATE", 1).putInt("SILENT", 1).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        assertEquals("Battery charged notification - 80", text(activity, R.id.txtNotify));
        assertTrue(playing(activity.mediaPlayer));
        assertEquals(0.4f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0.001);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // 6000 ms passes the 5000 ms tone, so by now the player is cleared, the button reads
        // "Close" and vibration has stopped.
        minutes(0.1);
        assertNull(activity.mediaPlayer);
        assertEquals("Close", text(activity, R.id.btnAlarmOKNotify));
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        activity.findViewById(R.id.btnAlarmOKNotify).performClick();
        assertTrue(activity.isFinishing());
        // The ringer mode from before the notice, vibrate, comes back only after the user closes
        // the screen.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void noticeIsSilencedByACallAndClosedByUnplugging() {
        // A silent ringer with SILENT left unset should make the screen show the SilentDisable
        // text.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityController<NotifyActivity> screen = Robolectric.buildActivity(NotifyActivity.class).setup();
        assertEquals(app.getString(R.string.SilentDisable), text(screen.get(), R.id.txtNotifySilent));
        callSilencesAndUnplugCloses(screen, screen.get().mediaPlayer);
    }

    @Test
    public void alarmCountsTheDelayDownThenRingsOnce() {
        // DELAY 1 means one minute before ringing; VOLUME 70 should become 0.7.
        prefs.edit().putInt("DELAY", 1).putInt("VOLUME", 70).putInt("VIBRATE", 1).putInt("KEEPSCREEN", 0).commit();
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        minutes(0.5);
        // Halfway through the minute, the countdown is still shown and no player has been created.
        assertTrue(text(activity, R.id.txtADelay).startsWith("Delay Timer Countdown 00:"));
        assertNull(activity.mp);
        // The second half brings the total to 60000 ms, the full delay, so the text is cleared and
        // the tone starts.
        minutes(0.5);
        assertEquals("", text(activity, R.id.txtADelay));
        assertTrue(playing(activity.mp));
        assertEquals(0.7f, shadowOf(activity.mp).getLeftVolume(), 0.001);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        // REPEAT is unset here, so no snooze timer may be armed.
        assertNull(activity.snoozeTimer);
        // KEEPSCREEN 0: the screen closes when the tone ends
        minutes(0.1);
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmRepeatsSnoozeMinutesApartUntilOk() {
        // REPEAT 2 with SNOOZE 1 should give a second ring one minute after the first; SILENT 1
        // lifts the silent ringer for the ring.
        prefs.edit().putInt("REPEAT", 2).putInt("SNOOZE", 1).putInt("SILENT", 1).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With no DELAY the first ring is posted without a delay, so idling without a time is
        // enough to start it.
        ShadowLooper.idleMainLooper();
        MediaPlayer first = activity.mp;
        assertTrue(playing(first));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // 30 s in, the 5 s tone is over and the player is cleared, but the snooze minute has not
        // passed yet.
        minutes(0.5);
        assertNull(activity.mp);
        // At 60 s the snooze fires and a new player instance is made.
        minutes(0.5);
        MediaPlayer second = activity.mp;
        assertNotSame(first, second);
        assertTrue(playing(second));
        // OK after the tone has ended
        minutes(0.1);

        // The OK button has no id used here; it is taken as the last child of the layout that
        // holds txtAlarmSilent.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.txtAlarmSilent).getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(app.getString(R.string.AlarmStopped), ShadowToast.getTextOfLatestToast());
        // Stopped services are read in order: the watch first, then the bubble.
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FloatingBubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Two more minutes with no new player shows that OK also cancelled the ring that REPEAT
        // still allowed.
        minutes(2);
        assertNull(activity.mp);
    }

    @Test
    public void aSnoozeRingStopsTheToneStillPlaying() {
        // Registering the same URI again replaces setUp's info with a 90 s tone, which is still
        // playing when the one-minute snooze fires.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        prefs.edit().putInt("REPEAT", 1).putInt("SNOOZE", 1).commit();
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MediaPlayer first = activity.mp;
        // At 60 s the first 90 s tone is still running, so the snooze ring itself must stop it
        // before a new player starts.
        minutes(1);
        assertFalse(playing(first));
        assertTrue(playing(activity.mp));
    }

    @Test
    public void alarmIsSilencedByACallAndClosedByUnplugging() {
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class).setup();
        // Idling starts the immediate ring before the shared check asserts that it plays.
        ShadowLooper.idleMainLooper();
        callSilencesAndUnplugCloses(screen, screen.get().mp);
    }

    @Test
    public void delayTimerCountsDownThenOpensTheAlarm() {
        // DELAY 1 gives a one-minute countdown; this screen formats minutes without the leading
        // zero the alarm screen uses.
        prefs.edit().putInt("DELAY", 1).commit();
        DelayTimerActivity activity = Robolectric.buildActivity(DelayTimerActivity.class).setup().get();
        minutes(0.5);
        assertTrue(text(activity, R.id.txtADelay).startsWith("Delay Timer Countdown 0:"));
        minutes(0.5);
        // Once the full 60000 ms has passed, the timer opens AlarmActivity and finishes.
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh timer, so the OK path is checked before any countdown has ended.
        activity = Robolectric.buildActivity(DelayTimerActivity.class).setup().get();
        activity.findViewById(R.id.btnAlarmOK_Delay).performClick();
        assertEquals(BatteryWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
