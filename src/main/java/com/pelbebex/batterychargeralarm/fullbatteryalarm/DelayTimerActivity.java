/*
 * Shows a countdown screen over the lock screen. While the phone is charging, it waits the stored
 * number of minutes and then opens AlarmActivity. Both the stop button and the end of the
 * countdown finish the screen. The stop button also stops the BatteryWatch service and cancels the
 * shared countDownTimer. Back is ignored, so those two are the only ways to leave.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DelayTimerActivity extends Activity {

     /**
      * Created only when CHARGING is 1, so it stays null otherwise, which is why the stop listener
      * checks it before cancelling.
      */
     public CountDownTimer countDownTimer;


    /**
     * The finally block cancels the timer and closes the screen even when stopping the service
     * throws. An IllegalStateException is dropped silently, while any other exception shows its
     * text in a toast.
     */
    public View.OnClickListener stopButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                try {
                    DelayTimerActivity.this.getApplicationContext().stopService(new Intent(DelayTimerActivity.this.getApplicationContext(), BatteryWatch.class));

                    Toast.makeText(DelayTimerActivity.this, R.string.AlarmStopped, Toast.LENGTH_LONG).show();
                }catch (IllegalStateException i) {

                }
                catch (Exception e) {
                    Toast.makeText(DelayTimerActivity.this, ("Unexpected error occurred" + e.toString()), Toast.LENGTH_LONG).show();
                }

            }
            finally {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                DelayTimerActivity.this.finish();
            }

        }
    };

    public void onBackPressed() {
       // Back is ignored while the delay timer runs
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      /*
      Show over the lock screen, dismiss the keyguard, turn the screen on
      and keep it on while the countdown runs.
      */
        try {

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            this.setContentView(R.layout.activity_delay_timer);
            Button btnAlarmOK = findViewById(R.id.btnAlarmOK_Delay);

            btnAlarmOK.setOnClickListener(stopButtonListener);


            // The countdown only starts while charging

                if( sharedPreferences.getInt("CHARGING", 0) == 1) {
                    // DELAY is read as minutes: a stored 5 gives 300000 ms, and a missing key
                    // gives a zero-length timer.
                    long duration = 60000L * sharedPreferences.getInt("DELAY", 0);
                    // Fires onTick once a second until the duration runs out.
                    countDownTimer = new CountDownTimer(duration, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // Seconds are the remainder after whole minutes. At 125000 ms, minutes
                            // is 2 and seconds is 125 - 120 = 5, shown as "2:5" with no zero
                            // padding.
                            long minutes = millisUntilFinished / (1000 * 60);

                            TextView txtDelay = findViewById(R.id.txtADelay);

                            txtDelay.setText("Delay Timer Countdown " + String.valueOf(minutes) + ":" + String.valueOf((millisUntilFinished / 1000) - minutes * 60));
                        }

                        public void onFinish() {
                            TextView txtDelay = findViewById(R.id.txtADelay);

                            txtDelay.setText("");

                            // Hands off to AlarmActivity and then finishes, so the countdown
                            // screen does not stay in the back stack behind the alarm.
                            final Intent alarm = new Intent(getApplicationContext(), AlarmActivity.class);
                            alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DelayTimerActivity.this.startActivity(alarm);

                            DelayTimerActivity.this.finish();
                        }
                    }.start();


                }



        }

        catch(Exception e) {
            Toast.makeText(getApplicationContext(),"Unable to play notification",Toast.LENGTH_LONG).show();

        }

    }

}
