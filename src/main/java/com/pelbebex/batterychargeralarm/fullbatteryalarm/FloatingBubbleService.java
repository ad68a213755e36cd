package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * While FLOATINGNOTIFICATION is 1 and overlays are allowed (below API 23, or with the overlay grant),
 * shows one small view over other apps with the latest "extra_msg" text. Each new start updates that
 * same view; stopping the service removes it.
 */
public class FloatingBubbleService extends Service {
    public WindowManager windowManager;
    public TextView bubble;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).getInt("FLOATINGNOTIFICATION", 0) == 1
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            if (bubble == null) {
                bubble = new TextView(this);
                bubble.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
                bubble.setTextColor(Color.WHITE);
                bubble.setPadding(16, 8, 16, 8);
                // Overlays of apps use TYPE_APPLICATION_OVERLAY from API 26 on, TYPE_PHONE before.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.addView(bubble, params);
            }
            if (intent != null && intent.hasExtra("extra_msg")) {
                bubble.setText(intent.getStringExtra("extra_msg"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bubble != null) {
            windowManager.removeView(bubble);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
