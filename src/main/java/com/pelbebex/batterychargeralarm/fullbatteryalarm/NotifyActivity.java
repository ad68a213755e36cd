/*
 * Shows a full-screen alarm over the lock screen once charging is done, plays the chosen tone and
 * optional vibration, and shuts it all down when the charger is unplugged or AlarmOK runs.
 * onCreate registers an unplug receiver and a call-state listener, then calls playAlarm only if
 * the "BATTERY100ALARM" preferences hold CHARGING as 1. playAlarm may lift silent or vibrate mode
 * and records the old mode in silentModeChanged and previousRingerMode, so that AlarmOK can put it
 * back. The mediaPlayer and vibrator fields are shared: AlarmOK, the call listener and
 * completionListener each stop and clear them. onDestroy undoes what onCreate registered.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class NotifyActivity extends Activity {

    public CountDownTimer timer;
    public MediaPlayer mediaPlayer;
    public CountDownTimer fallbackTimer;
    /**
     * Holds "V" or "S" when playAlarm has switched the ringer from vibrate or silent to normal,
     * and is read only while silentModeChanged is true.
     */
    public String previousRingerMode;
    public Vibrator vibrator;
    public PhoneStateListener phoneStateListener;

    // Resets the charging state and closes the alarm when the charger is removed
    public BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                try {
                    // Clears the same charge state that PowerStatusReceiver clears on unplug, so
                    // the next plug-in starts fresh: CHARGING and Notified go to 0, the pTime
                    // strings go to null and REPEATCOUNTDOWN goes to 0.
                    SharedPreferences.Editor editor = context.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).edit();
                    editor.putInt("CHARGING", 0); // 1-charging 0-not charging
                    editor.putInt("Notified", 0);
                    editor.commit();

                    SharedPreferences.Editor ed = context.getSharedPreferences("pTime", Context.MODE_PRIVATE).edit();
                    ed.putString("pPrevLevel", null);
                    ed.putString("pPrevTime", null);
                    ed.putString("Time", null);
                    ed.putInt("REPEATCOUNTDOWN", 0);
                    ed.commit();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the posted notifications with ids 0 and 1, so these ids must match
                    // the ones used when they are posted.
                    notificationManager.cancel(0);
                    notificationManager.cancel(1);

                    context.stopService(new Intent(context, FloatingBubbleService.class));
                } catch (Exception e) {
                    // A failure here only shows a toast, and AlarmOK below still runs, so the
                    // alarm closes even if the reset did not finish.
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
                // AlarmOK does not read its View argument, so null is enough here.
                AlarmOK(null);
            }
        }
    };
    /**
     * Set only when playAlarm has changed the ringer mode, and cleared once AlarmOK restores it,
     * so AlarmOK never touches a ringer that playAlarm left alone.
     */
    public boolean silentModeChanged = false;

    /**
     * The back key is swallowed, so the screen closes only through AlarmOK, whether it is called
     * directly or from the unplug receiver.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Restores the ringer mode if needed, stops the player if it is still playing, cancels
     * vibration and finishes. The finally block cancels both timers and calls finish again, so the
     * activity closes even if a step above throws.
     */
    public void AlarmOK(View v) {
        try {
            if (silentModeChanged) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (previousRingerMode == "V") {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (previousRingerMode == "S") {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                silentModeChanged = false;
            }

            // A player that has already stopped is not touched here, because completionListener
            // has released it and set the field to null.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

            if (vibrator != null) {
                vibrator.cancel();
            }
            finish();
        } catch (IllegalStateException i) {
        } catch (Exception e) {
            Toast.makeText(this, "Unexpected error occurred" + e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            if (timer != null) {
                timer.cancel();
            }
            if (fallbackTimer != null) {
                fallbackTimer.cancel();
            }

            finish();
        }
    }

    /**
     * Lets go of the unplug receiver and the call listener that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(powerReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            SharedPreferences prefsBatteryAlarm = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);

            // Together these flags show the alarm above the lock screen, dismiss the keyguard and
            // turn the display on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            setContentView(R.layout.activity_notify);
            TextView txtNotify = findViewById(R.id.txtNotify);
            // Shows the NOTIFY counter kept in preferences, or 0 if none is stored.
            txtNotify.setText("Battery charged notification - " + prefsBatteryAlarm.getInt("NOTIFY", 0));
            // Paired with the unregister in onDestroy. If registration is skipped here, that
            // unregister throws, and if the unregister is dropped, the receiver leaks.
            registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // When a call rings, the alarm player is released and vibration stops so the
                    // ringtone can be heard. Nothing recreates the player once the call ends.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        try {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            }

                            if (vibrator != null) {
                                vibrator.cancel();
                            }
                        } catch (Exception e) {
                            Toast.makeText(NotifyActivity.this, getString(R.string.UnexpectedError) + " : " + e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // After the ringing branch has released the player the field is null, so
                        // this only acts on a player that was not released.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Sound plays only while PowerStatusReceiver has recorded the charger as connected, so
            // an alarm opened after unplugging shows in silence.
            if (prefsBatteryAlarm.getInt("CHARGING", 0) == 1) {
                playAlarm();
            }
        } catch (Exception e) {
            // Any failure above, including during registration, ends in this toast and leaves the
            // activity open.
            Toast.makeText(getApplicationContext(), "Unable to play notification", Toast.LENGTH_LONG).show();
        }
    }

    public final void playAlarm() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            SharedPreferences prefsBatteryAlarm = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
            // Falls back to the default ringtone URI when no tone has been chosen.
            String strNotificationTone = prefsBatteryAlarm.getString("NOTIFICATION", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            int volPercentage = prefsBatteryAlarm.getInt("VOLUME", 90);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(strNotificationTone));

            float vol = volPercentage / 100.0f;

            AudioManager am = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // SILENT=1 lets the alarm override silent or vibrate mode. The default is 0.
            if (prefsBatteryAlarm.getInt("SILENT", 0) == 1) {
                // Temporarily switch to normal mode; AlarmOK restores the previous mode
                if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    silentModeChanged = true;
                    previousRingerMode = "V";
                } else if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    silentModeChanged = true;
                    previousRingerMode = "S";
                }
            } else {
                // Without the override, a silent or vibrate ringer only adds the SilentDisable
                // text to the screen.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    TextView txtNotifySilent = findViewById(R.id.txtNotifySilent);
                    txtNotifySilent.setText(txtNotifySilent.getText() + getString(R.string.SilentDisable));
                }
            }

            // Playback is skipped entirely when the notification stream volume is 0, even though
            // the tone itself plays on the alarm stream.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }

                    // The stream type has to be set before prepare for MediaPlayer to use it.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.setVolume(vol, vol);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // The tone plays once, so completionListener runs when that single pass ends.
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    if (prefsBatteryAlarm.getInt("VIBRATE", 0) == 1) {
                        // Waits 0 ms, vibrates for 100, pauses for 200, vibrates for 300 and
                        // pauses for 400. A repeat index of 0 loops the whole pattern until cancel
                        // is called.
                        long[] pattern = {0, 100, 200, 300, 400};
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(pattern, 0);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to play notification", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Unable to play notification", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The parameter shadows the field, so this releases the player that finished and then clears
     * the field. The OK button is relabelled "Close".
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                // The vibration pattern repeats with no end, so it has to be cancelled when the
                // tone finishes.
                if (vibrator != null) {
                    vibrator.cancel();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    NotifyActivity.this.mediaPlayer = null;
                    final Button btnAlarmOK = findViewById(R.id.btnAlarmOKNotify);
                    // The activity stays open after the tone ends, until AlarmOK closes it.
                    btnAlarmOK.setText("Close");
                }
            } catch (Exception e) {
                Toast.makeText(NotifyActivity.this, "Unexpected error occurred" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };
}
