/*
 * Shows a full-screen alarm over the lock screen and rings and vibrates according to the
 * BATTERY100ALARM preferences. onCreate registers an unplug receiver and a call-state listener.
 * When CHARGING is 1, it also starts a countdown of DELAY minutes. When that countdown ends,
 * startAlarm rings once, or startSnoozeTimer rings repeatedly if REPEAT is nonzero. The player,
 * the vibrator, the ringer override and both timers are shared fields that AlarmOK tears down
 * before closing the screen, whether it is called from the button or on unplug. onDestroy undoes
 * the two registrations made in onCreate.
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
import android.widget.TextView;
import android.widget.Toast;

public class AlarmActivity extends Activity {

    /**
     * Registered in onCreate for ACTION_POWER_DISCONNECTED. On unplug it clears the
     * charging-session state in both preference files and removes notifications 0 and 1, the
     * progress and unplug notifications that BatteryWatch posts. It also stops the bubble service,
     * then dismisses the alarm through AlarmOK even if that cleanup threw.
     */
    public BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
             {
                 try
                 {
                     SharedPreferences sharedPref = context.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor = sharedPref.edit();
                     // CHARGING 0 keeps BatteryWatch from launching this screen or NotifyActivity
                     // again, and Notified 0 rearms the one-shot level alert for the next charge.
                     editor.putInt("CHARGING",0);
                     editor.putInt("Notified",0);
                     editor.commit();

                     SharedPreferences sharedPref1 = context.getSharedPreferences("pTime", Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor1 =sharedPref1.edit();
                     // putString with null removes the key, so BatteryWatch finds no previous
                     // level and starts timing afresh. Reading Time then falls back to its default
                     // of 2 minutes per percent.
                     editor1.putString("pPrevLevel",null);
                     editor1.putString("pPrevTime",null);
                     editor1.putString("Time",null);
                     editor1.putInt("REPEATCOUNTDOWN",0);
                     editor1.commit();
                     NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                     manager.cancel(0);
                     manager.cancel(1);

                     Intent serviceIntent = new Intent(context, FloatingBubbleService.class);
                     context.stopService(serviceIntent);
                 }
                 catch (Exception ex)
                 {
                     Toast.makeText(context,ex.toString(), Toast.LENGTH_LONG).show();
                 }
                 // AlarmOK never reads its View argument, so null is fine here.
                 AlarmOK(null);
             }
         }
     };
    /**
     * Set only in startAlarm when VIBRATE is 1, which is why every cancel is null-checked.
     */
    public Vibrator vibrator;

    /**
     * ringerChanged, together with ringerState ("V" or "S"), records that startAlarm forced the
     * ringer to normal, so AlarmOK can put it back. finishRequested lets the completion listener
     * close the screen after the last ring.
     */
    public boolean ringerChanged=false,finishRequested=false;
    public String ringerState;
    /**
     * Player for the current ring. startAlarm replaces it; AlarmOK, the call listener and the
     * completion listener release it and reset it to null.
     */
    public MediaPlayer mp;
    public CountDownTimer delayTimer;
    public CountDownTimer snoozeTimer;
    /**
     * Kept in a field so onDestroy can pass the same instance with LISTEN_NONE.
     */
    public PhoneStateListener phoneStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
            // These flags let the screen appear over the lock screen, dismiss the keyguard, wake
            // the display and keep it lit while shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_alarm);
            // Registered before any timer starts, so an unplug during the delay countdown also
            // dismisses the screen.
            registerReceiver(powerDisconnectReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // An incoming call ends the current ring for good: the player is released
                    // rather than paused, and vibration stops.
                    if (state==TelephonyManager.CALL_STATE_RINGING) {
                       try
                       {
                           if(mp != null && mp.isPlaying()){

                               mp.stop();
                               mp.reset();
                               mp.release();
                               mp = null;

                           }

                           if (null!=vibrator) {
                               vibrator.cancel();
                           }
                       }
                       catch (Exception ex) {
                           Toast.makeText(AlarmActivity.this, getString(R.string.UnexpectedError) + " : " +ex.toString(), Toast.LENGTH_SHORT).show();
                        return;
                       }
                    }
                    else if (state==TelephonyManager.CALL_STATE_IDLE) {
                        if(mp != null && mp.isPlaying()){
                            mp.start();
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // If no TelephonyManager is returned, call state is simply not watched.
            if(mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Only a charging session starts the countdown. Otherwise the screen stays up silently
            // until it is dismissed.
            if (sharedPref.getInt("CHARGING",0)==1) {
                // DELAY is in minutes. For example, DELAY 3 gives 180000 ms with one tick per
                // second. With DELAY 0 the timer finishes at once and the alarm starts with no
                // countdown text.
                long delay = 60000L * sharedPref.getInt("DELAY", 0);
                delayTimer = new CountDownTimer(delay, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Example: 125000 ms left gives minutes 2 and seconds 125, shown as
                        // "02:05".
                        long minutes = millisUntilFinished / 60000;
                        long seconds = millisUntilFinished / 1000;
                        TextView tx = findViewById(R.id.txtADelay);
                        tx.setText("Delay Timer Countdown " + String.format("%02d", minutes) + ":" + String.format("%02d", seconds - minutes * 60));
                    }

                    public void onFinish() {
                        TextView tx = findViewById(R.id.txtADelay);
                        tx.setText("");
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                        // REPEAT 0 rings once; any other value hands over to the snooze cycle.
                        if (sharedPref.getInt("REPEAT", 0) == 0) {
                            startAlarm();
                            if (sharedPref.getInt("KEEPSCREEN",1)!=1)
                            {
                                // Setting this after startAlarm returns is early enough, because
                                // the flag is read only when playback completes. With KEEPSCREEN
                                // other than 1, the single ring closes the screen when it ends.
                                finishRequested = true;
                            }
                        } else {
                            startSnoozeTimer();
                        }
                    }
                }.start();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Unable to play notification", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the OK button and is also called on unplug. It restores any ringer mode that
     * startAlarm overrode, releases a playing player, stops BatteryWatch and the bubble service,
     * and stops vibration. The finally block cancels both timers and finishes even after an error,
     * so a pending delay or snooze cannot ring after dismissal.
     */
    public void AlarmOK(View v)
    {
        try
        {

            // Restore the ringer mode that was overridden to play the alarm
            if (ringerChanged) {
                AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (ringerState==("V")){
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                else if (ringerState==("S")) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                ringerChanged = false;
            }

            // A player that already finished was released and set to null by the completion
            // listener, so only a still-playing one needs releasing here.
            if(mp != null && mp.isPlaying()){

                mp.stop();
                mp.reset();
                mp.release();
                mp = null;

            }
            // Stopping BatteryWatch ends its battery broadcasts and its notification and widget
            // updates.
            getApplicationContext().stopService(new Intent(getApplicationContext(), BatteryWatch.class));
            getApplicationContext().stopService(new Intent(getApplicationContext(), FloatingBubbleService.class));
            if (null!=vibrator) {
                vibrator.cancel();
            }
            Toast.makeText(AlarmActivity.this, R.string.AlarmStopped, Toast.LENGTH_LONG).show();
        }
        catch (IllegalStateException e) {
               }
        catch (Exception ex) {
            Toast.makeText(AlarmActivity.this, "Unexpected error occurred" + ex.toString(), Toast.LENGTH_LONG).show();
        }
        finally {
            if (null != delayTimer) {
                delayTimer.cancel();
            }
            if (null != snoozeTimer) {
                snoozeTimer.cancel();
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
        unregisterReceiver(powerDisconnectReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Back does nothing, so it cannot close the screen while skipping the cleanup in AlarmOK.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Rings every SNOOZE minutes over REPEAT+1 intervals. For example, SNOOZE 5 and REPEAT 2 give
     * a 15-minute timer with 5-minute ticks. Each tick and the final onFinish call startAlarm,
     * which stops a still-playing ring before starting the next.
     */
    public final void startSnoozeTimer() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
        int snoozeTime= sharedPref.getInt("SNOOZE", 0);
        long snoozeMillis = 60000L * snoozeTime;
        int repeat=sharedPref.getInt("REPEAT",0) + 1;
        snoozeTimer=new CountDownTimer(snoozeMillis * repeat, snoozeMillis) {

            public void onTick(long millisUntilFinished) {
                startAlarm();
            }

            public void onFinish() {
                startAlarm();
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                // finishRequested is set only here, after the last startAlarm, so only the final
                // snooze ring can close the screen.
                if (sharedPref.getInt("KEEPSCREEN",1)!=1) {
                    finishRequested = true;
                }
            }
        }.start();
    }

    /**
     * Plays the NOTIFICATION ringtone URI once on the alarm stream, falling back to the default
     * ringtone if none is set. It builds a fresh player each time at VOLUME percent, with
     * completionListener attached, and optionally starts a looping vibration.
     */
    public final void startAlarm() {
        try
       {
           final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                String notification = sharedPref.getString("NOTIFICATION", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                int vol = sharedPref.getInt("VOLUME", 90);
                // A snooze ring stops the earlier sound if it is still playing.
                if(mp != null && mp.isPlaying()){

                    mp.stop();
                    mp.reset();
                    mp.release();
                    mp = null;

                }
                mp = new MediaPlayer();
                mp.setDataSource(this, Uri.parse(notification));
                // VOLUME is a percentage, 90 by default; 90 becomes a player volume of 0.9 on both
                // channels.
                final float volume = vol / 100f;
                AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // With SILENT 1, a vibrate or silent ringer is switched to normal and the earlier
                // mode is recorded for AlarmOK. On later snooze rings the ringer is already
                // normal, so ringerState keeps the mode recorded on the first ring. With SILENT 0
                // the ringer is left alone and a hint is appended to txtAlarmSilent.
                if (sharedPref.getInt("SILENT", 0) == 1) {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        ringerChanged = true;
                        ringerState="V";
                    }
                    else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        ringerChanged = true;
                        ringerState="S";
                    }
                }
                else
                {
                    if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)||(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT))
                    {
                        TextView tx = findViewById(R.id.txtAlarmSilent);
                        tx.setText(tx.getText() + getString(R.string.SilentDisable));
                    }
                }

            // When the notification stream volume is 0, nothing plays and vibration is skipped
            // too, although the sound itself is routed to STREAM_ALARM below.
            if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                try {
                    // The stream type must be set before prepare() to take effect.
                    mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mp.setVolume(volume, volume);
                    mp.prepare();
                    mp.start();
                    // With no looping, each ring ends and fires onCompletion, which stops
                    // vibration and may finish the screen.
                    mp.setLooping(false);
                    mp.setOnCompletionListener(completionListener);
                    mp.setScreenOnWhilePlaying(true);
                    if (sharedPref.getInt("VIBRATE", 0) == 1) {
                        long[] pattern = { 0, 100, 200, 300, 400 };
                        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                        // Repeat index 0 loops the pattern until cancel(): wait 0, vibrate 100 ms,
                        // pause 200 ms, vibrate 300 ms, pause 400 ms, then start again.
                        vibrator.vibrate(pattern,0);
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
     * Stops vibration, releases the finished player and clears the field. The screen closes only
     * if finishRequested was set by a KEEPSCREEN value other than 1.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                if (null != vibrator) {
                    vibrator.cancel();
                }
                if (mp != null) {
                    mp.reset();
                    mp.release();
                    // The parameter shadows the field, so the field is cleared through
                    // AlarmActivity.this.
                    AlarmActivity.this.mp = null;
                    if (finishRequested){
                        finish();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(AlarmActivity.this, "Unexpected error occurred" + ex.toString(), Toast.LENGTH_LONG).show();
            }

        }
    };
}
