/*
 * Launches the start screen with the launcher intent and checks its two buttons and its ad area.
 * Start opens home, and more opens a store web page, falling back to a toast when no activity can
 * handle that page. The ad library here reports every load as succeeded at once, with empty texts
 * and no call to action, which is what the last test relies on.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StartActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create through resume, so ad loading and binding are already done when the
        // test looks at the views.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void startOpensHomeAndMoreOpensTheStore() {
        StartActivity activity = launch();
        activity.findViewById(R.id.ll_start).performClick();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), start.getComponent().getClassName());
        // The sticky battery intent has a charging status but plugged 0. Home still shows
        // "Charging", which shows the label follows the status.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(HomeActivityTest.battery(80, BatteryManager.BATTERY_STATUS_CHARGING, 0));
        // Home is built from the recorded intent, as the system would do.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        assertEquals("Charging", ((TextView) home.findViewById(R.id.txtBatteryStatus)).getText().toString());
        activity.findViewById(R.id.ll_more).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));
    }

    @Test
    public void moreToastsWhenNothingOpensTheStore() {
        StartActivity activity = launch();
        // checkActivities(true) makes startActivity throw for intents that no activity resolves,
        // so the store intent fails and the toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ll_more).performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedNativeAdIsBoundIntoTheContainer() {
        StartActivity activity = launch();
        ViewGroup container = activity.findViewById(R.id.native_ad_container);
        // The container holds exactly one inflated ad view, found through its title.
        assertEquals(1, container.getChildCount());
        assertNotNull(container.getChildAt(0).findViewById(R.id.native_ad_title));
        ViewGroup choices = activity.findViewById(R.id.ad_choices_container);
        assertEquals(1, choices.getChildCount());
        assertTrue(choices.getChildAt(0) instanceof AdOptionsView);
        // The call-to-action view stays invisible because the ad reports that it has no call to
        // action.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.native_ad_call_to_action).getVisibility());
    }
}
