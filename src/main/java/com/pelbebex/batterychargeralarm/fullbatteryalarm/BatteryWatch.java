/*
 * A sticky service that, when ENABLE is 1 at creation, listens for battery-changed broadcasts. It
 * estimates the time to full from how many minutes the last one-percent step took, kept in the
 * pTime preferences. Each broadcast feeds showNotification, which posts the ongoing progress
 * notification and passes the same text to FloatingBubbleService. showNotification also raises
 * NotifyActivity once at the NOTIFY level and updates every widget. At 100% with CHARGING 1, it
 * posts the unplug notification and launches AlarmActivity, then the service stops itself.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class BatteryWatch extends Service {
    /**
     * Created in onCreate for FloatingBubbleService. Its extra_msg is rewritten before each
     * startService, so the bubble gets the latest text.
     */
    public Intent serviceIntent;
    /**
     * A 20-second countdown built in onCreate whose finish posts the unplug notification with
     * sound. The receiver cancels it when the battery reports discharging.
     */
    public CountDownTimer unplugTimer;
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once and then every later change.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pTime", Context.MODE_PRIVATE);
                String prevLevel=sharedPref.getString("pPrevLevel",null);
                SharedPreferences.Editor editor =sharedPref.edit();
                Calendar prevTime = Calendar.getInstance();
                // Minutes per percent from the last step; with no stored value it defaults to 2.
                int time_diff= sharedPref.getInt("Time", 2);
                // The first broadcast of a session only records the level and time, so the
                // estimate uses the stored or default Time.
                if (null == prevLevel) {
                    editor.putString("pPrevLevel",Integer.toString(level));
                    editor.putLong("pPrevTime",prevTime.getTimeInMillis());
                    editor.commit();
                }
                else {
                    // Minutes taken for the last one percent of charge
                    if(!sharedPref.getString("pPrevLevel",null).equals(Integer.toString(level)) ) {
                        prevTime.setTimeInMillis(sharedPref.getLong("pPrevTime",prevTime.getTimeInMillis()));
                        Calendar now = Calendar.getInstance();
                        // Integer division truncates, so a step that took 150 seconds stores a
                        // Time of 2.
                        long timediff=(now.getTimeInMillis()-prevTime.getTimeInMillis())/1000/60;
                        editor.putInt("Time",(int) timediff);
                        editor.putLong("pPrevTime",now.getTimeInMillis());
                        editor.putString("pPrevLevel",Integer.toString(level));
                        editor.commit();
                        time_diff = (int) timediff;
                    }

                    // This compares against prevLevel as read before the update above, so it still
                    // sees the change. Any level change rearms the NOTIFY alert.
                    if (Integer.valueOf(prevLevel) != level) {
                        SharedPreferences sharedPref1 = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = sharedPref1.edit();
                        editor1.putInt("Notified", 0);
                        editor1.commit();

                    }
                }
                // A step under one minute gives a timediff of 0; clamping to 1 keeps the estimate
                // from dropping to zero.
                if(time_diff < 1)
                {
                    time_diff = 1;
                }
                // For example, level 80 with a time_diff of 3 gives 60 minutes, so hours 1 and
                // minutes 0.
                int minutes = (100 - level) * time_diff;
                int hours = minutes / 60;
                minutes = minutes - (hours * 60);
                showNotification(context,level, hours,minutes,time_diff);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                if (status == BatteryManager.BATTERY_STATUS_DISCHARGING ){
                    unplugTimer.cancel();
            }
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * Builds the status text. For example, level 73 with 1 hour and 21 minutes left gives "73%
     * Charged, approx. 1 hr 21 mins to reach 100%". At 100% with nothing left, only "100% Charged,
     * approx. " remains. That text goes to notification 0, the bubble, HomeActivity's BATSTATUS
     * extra and the widgets.
     */
    public final void showNotification(Context context, int level, int hours, int minutes, int time_diff) {
        try{
            String stat=Integer.toString(level) + "% Charged, approx. ";
            if (hours != 0)
            stat += Integer.toString(hours);
            if (hours==1)
                stat +=  " hr ";
            else if (hours != 0)
                stat += " hrs ";
            if (minutes != 0)
                stat += Integer.toString(minutes);
            if (minutes ==  1)
                stat +=  " min ";
            else if (minutes != 0)
                stat += " mins ";
            if (minutes != 0 || hours != 0)
            stat +=  "to reach 100%";
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pTime", Context.MODE_PRIVATE);
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("BATSTATUS",stat);
            // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the newest BATSTATUS
            // text.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(!sharedPref.getString("pPrevLevel",null).equals(Integer.toString(level)) )
            {
                mNotificationManager.cancel(0);
                stopService(serviceIntent);
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setContentIntent(pIntent);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher,level);
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(stat);
            mBuilder.setTicker(stat);
            mBuilder.setProgress(100, level, false);

            // Reusing id 0 replaces the progress notification on each broadcast; id 1 is kept for
            // the unplug message.
            mNotificationManager.notify(0, mBuilder.build());
            serviceIntent.putExtra("extra_msg", stat);
            startService(serviceIntent);
            SharedPreferences sharedPref1 = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
            int notify= sharedPref1.getInt("NOTIFY", 0);
            // NOTIFY 0 disables the level alert. Otherwise it fires only when the level equals
            // NOTIFY exactly and Notified is 0. Notified is set to 1 first, so further broadcasts
            // at the same level do not relaunch the alert.
            if ((notify> 0) && (level == notify) && (sharedPref1.getInt("Notified", 0) == 0)) {
                SharedPreferences.Editor ed1 = sharedPref1.edit();
                ed1.putInt("Notified", 1);
                ed1.apply();
                try {
                    int charging = sharedPref1.getInt("CHARGING", 0);
                    if (charging==1) {
                        Intent notifier = new Intent(getApplicationContext(), NotifyActivity.class);
                        notifier.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(notifier);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(),"Unable to play notification" + e.toString(),Toast.LENGTH_LONG).show();
                }
            }

        // At 100%, the progress notification is removed. With CHARGING 1, an ongoing unplug
        // notification and AlarmActivity follow. The finally block stops this service either way,
        // and onDestroy then unregisters the receiver. The widget update below still runs.
        if (level == 100) {
            try
            {
                mNotificationManager.cancel(0);
                int charging = sharedPref1.getInt("CHARGING", 0);
                if (charging==1) {
                NotificationManager mNotificationManager1 =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder1 =
                        new NotificationCompat.Builder(getApplicationContext());
                mBuilder1.setContentIntent(pIntent);
                mBuilder1.setOngoing(true);
                mBuilder1.setSmallIcon(R.mipmap.ic_launcher,100);
                mBuilder1.setContentTitle(getString(R.string.app_name));
                mBuilder1.setContentText(getString(R.string.Unplug));
                mBuilder1.setTicker(String.valueOf(100));
                mBuilder1.setProgress(100, 100, false);
                mNotificationManager1.notify(1, mBuilder1.build());
                serviceIntent.putExtra("extra_msg", getString(R.string.Unplug));
                startService(serviceIntent);

                    Intent alarm = new Intent(getApplicationContext(), AlarmActivity.class);
                    alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alarm);

                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(),"Unable to play notification" + ex.toString(),Toast.LENGTH_LONG).show();
            }
            finally {
                getApplicationContext().stopService(new Intent(getApplicationContext(), BatteryWatch.class));
            }

        }
           // Overrides the Enabled or Disabled text from BatteryAppWidgetProvider with live
           // status, or with the unplug message at 100%. With no widgets placed, the loop does
           // nothing.
           AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryAppWidgetProvider.class));

            for (int i = 0; i < widgetIds.length; i++) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
                if(level == 100) {
                    remoteViews.setTextViewText(R.id.txtwidgettext, getString(R.string.Unplug));
                }
                else {
                    remoteViews.setTextViewText(R.id.txtwidgettext, stat);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), 0);
                remoteViews.setOnClickPendingIntent(R.id.txtwidgettext, pendingIntent);
                appWidgetManager.updateAppWidget(widgetIds[i], remoteViews);
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context,"Unexptected error occured",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before the ENABLE check. With ENABLE 0 the service registers no receiver and
        // builds no timer.
        serviceIntent = new Intent(this, FloatingBubbleService.class);
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
        int enabled = sharedPref.getInt("ENABLE", 1);
        if (enabled == 1)
        {
            this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Shows a toast with the seconds left once per second. On finish it posts a
            // non-ongoing unplug notification under id 1 that plays the chosen ringtone, replacing
            // any earlier one, and sends the same message to the bubble.
            unplugTimer = new CountDownTimer(20000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Toast.makeText(getApplicationContext(), "seconds remaining: " + String.valueOf(millisUntilFinished / 1000),Toast.LENGTH_SHORT).show();
                }

                public void onFinish() {
                        SharedPreferences sharedPref1 = getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                        String notification = sharedPref1.getString("NOTIFICATION", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());

                        String unplug= getString(R.string.Unplug);
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.putExtra("BATSTATUS",unplug);
                        NotificationManager mNotificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(getApplicationContext());
                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pIntent);
                        mBuilder.setSound(Uri.parse(notification));
                        mBuilder.setSmallIcon(R.mipmap.ic_launcher,100);
                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(getString(R.string.Unplug));
                        mBuilder.setTicker(String.valueOf(100));
                        mBuilder.setProgress(100, 100, false);

                        mNotificationManager.cancel(1);
                        mNotificationManager.notify(1, mBuilder.build());
                        serviceIntent.putExtra("extra_msg", getString(R.string.Unplug));
                        startService(serviceIntent);
                }
            };
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then
        // registers the receiver again.
        return Service.START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered, with the timer, only if ENABLE was 1 at onCreate.
        if (unplugTimer != null)
        this.unregisterReceiver(this.batteryReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

}
