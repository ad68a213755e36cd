/*
 * Handles charger plug and unplug broadcasts and keeps the home-screen widgets in step. When
 * ENABLE is 1, plugging in starts BatteryWatch and sets CHARGING to 1, which NotifyActivity checks
 * before it sounds. Unplugging stops BatteryWatch and FloatingBubbleService, resets the charge
 * state and cancels notifications 0 and 1. The widgets are updated whatever the ENABLE value is.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.Toast;

public class PowerStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefsBatteryAlarm = context.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
        // The default is 1, so the alarm counts as enabled until some other value is stored.
        int isEnabled = prefsBatteryAlarm.getInt("ENABLE", 1);

        if (isEnabled == 1) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                try {
                    Intent startServiceIntent = new Intent(context, BatteryWatch.class);
                    context.startService(startServiceIntent);
                    SharedPreferences.Editor editor = prefsBatteryAlarm.edit();
                    // NotifyActivity reads this flag to decide whether to play the alarm.
                    editor.putInt("CHARGING", 1); // 1-charging 0-not charging
                    editor.commit();

                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                try {
                    Intent stopServiceIntent = new Intent(context, BatteryWatch.class);
                    context.stopService(stopServiceIntent);
                    SharedPreferences.Editor editor = prefsBatteryAlarm.edit();
                    editor.putInt("CHARGING", 0); // 1-charging 0-not charging
                    // This is the same reset that NotifyActivity's unplug receiver performs, so
                    // whichever one runs first leaves the same state.
                    editor.putInt("Notified", 0);
                    editor.commit();

                    SharedPreferences prefsTime = context.getSharedPreferences("pTime", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefsTime.edit();
                    ed.putString("pPrevLevel", null);
                    ed.putString("pPrevTime", null);
                    ed.putString("Time", null);
                    ed.putInt("REPEATCOUNTDOWN", 0);
                    ed.commit();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);
                    notificationManager.cancel(1);

                    context.stopService(new Intent(context, FloatingBubbleService.class));
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                Toast.makeText(context, "Battery Changed", Toast.LENGTH_LONG).show();
            }
        }

        // Runs even when the alarm is disabled, so the widgets can still show "Alarm : Disabled".
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName watchWidget = new ComponentName(context, BatteryAppWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);

        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);

            // Any action other than disconnect is shown as connected. For example, a disconnect
            // with ENABLE 1 shows "Charger Removed", a line break and then "Alarm : Enabled".
            remoteViews.setTextViewText(R.id.txtwidgettext, (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) ? "Charger Removed" +"\n" : "Charger Connected"+"\n") + (isEnabled == 1 ? "Alarm : Enabled" : "Alarm : Disabled"));

            Intent homeIntent = new Intent(context, HomeActivity.class);
            // Request code 0 and flags 0 give every widget the same pending intent, which opens
            // HomeActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);

            remoteViews.setOnClickPendingIntent(R.id.txtwidgettext, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
