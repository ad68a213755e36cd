/*
 * Draws every placed widget instance with whether the alarm is enabled, treating a missing ENABLE
 * as enabled, and makes a tap open HomeActivity. BatteryWatch later overwrites the same text view
 * with live charge status.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class BatteryAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPref = context.getSharedPreferences( "BATTERY100ALARM", Context.MODE_PRIVATE);
        int enabled = sharedPref.getInt("ENABLE",1);
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int appWidgetId = appWidgetIds[i];
            // The same request code and target are used for every widget, so all instances share
            // one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            String status = "Alarm : Disabled";
            if (enabled==1) {
                status= "Alarm : Enabled";
            }
            views.setTextViewText(R.id.txtwidgettext, status);
            views.setOnClickPendingIntent(R.id.txtwidgettext, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


}
