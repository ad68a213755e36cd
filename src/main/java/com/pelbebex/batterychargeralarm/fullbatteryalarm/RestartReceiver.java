/*
 * Restarts BatteryWatch after whatever broadcast this receiver gets, but only if the sticky
 * battery status shows AC or USB power and ENABLE is 1.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.Toast;

public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Passing a null receiver returns the last sticky battery intent without registering
            // anything. If none is returned, the next line throws and the catch block handles it.
            final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The value is -1 when the extra is missing, so neither constant matches. Plug types
            // other than AC and USB are not matched either.
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                SharedPreferences prefsBatteryAlarm = context.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE);
                int isEnabled = prefsBatteryAlarm.getInt("ENABLE", 1);

                if (isEnabled == 1) {
                    Intent serviceIntent = new Intent(context, BatteryWatch.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, "Unable to identify charging status. Kindly start Battery 100% Alarm manually, if required", Toast.LENGTH_LONG).show();
        }
    }
}
