/*
 * Tests the overlay service through the shadow window manager's list of added views. With the
 * preference on and overlays allowed, the first start adds a single TextView showing extra_msg; a
 * later start to the same instance only changes that text, and destroy takes the view away. With
 * the preference left at its default or the overlay grant off, nothing is added.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<View> overlays() {
        // The shadow records every view added to the window manager and drops it on removal, so
        // its list shows what the service has on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private Intent message(String text) {
        return new Intent(app, FloatingBubbleService.class).putExtra("extra_msg", text);
    }

    @Test
    public void bubbleShowsTheLatestTextUntilStopped() {
        app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).edit().putInt("FLOATINGNOTIFICATION", 1).commit();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingBubbleService> controller =
                Robolectric.buildService(FloatingBubbleService.class, message("80% Charged")).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        assertEquals("80% Charged", ((TextView) overlays().get(0)).getText().toString());

        // withIntent reuses the same service instance, whose bubble already exists, so no second
        // view is added.
        controller.withIntent(message("81% Charged")).startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertEquals("81% Charged", ((TextView) overlays().get(0)).getText().toString());

        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void bubbleStaysHiddenWhileFloatingNotificationIsOffOrOverlaysAreNotGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        // The preference is unset here and reads as 0, so no view is added even with the grant,
        // and destroy has nothing to remove.
        Robolectric.buildService(FloatingBubbleService.class, message("80% Charged")).create().startCommand(0, 1).destroy();
        assertTrue(overlays().isEmpty());

        app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).edit().putInt("FLOATINGNOTIFICATION", 1).commit();
        // Preference on but overlay grant refused: the service must still add nothing.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(FloatingBubbleService.class, message("80% Charged")).create().startCommand(0, 1);
        assertTrue(overlays().isEmpty());
    }
}
