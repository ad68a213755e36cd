/*
 * Tests the permission screen that HomeActivity opens on create. It is expected to ask for phone
 * state with request code 101 first, then storage with 102, and to start the overlay grant screen
 * for a result with 103 when FLOATINGNOTIFICATION is 1. Answers are fed in through Activity's own
 * result dispatch, as the framework does. Grants are also set on the shadow application, because
 * the next check reads those rather than the answer. A denial is expected to show the matching
 * rationale toast and finish; when a rationale is due, a dialog comes before the request.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** HomeActivity starts the permission screen on every create: build it from that intent. */
    private ActivityController<CheckPermissionActivity> fromHome() {
        // setup() runs the full create-to-resume sequence, so Home has already queued its start of
        // the permission screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return Robolectric.buildActivity(CheckPermissionActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The system's answer to a request, delivered as the framework delivers it. */
    private void answer(CheckPermissionActivity activity, int requestCode, String permission, int result) {
        // These extra keys are the ones the framework uses to carry permission names and results
        // to dispatchRequestPermissionsResult.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with its
        // exact (int, Intent) signature.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void phoneIsAskedFirstThenStorageAndBothGrantedCloses() {
        ActivityController<CheckPermissionActivity> controller = fromHome();
        CheckPermissionActivity activity = controller.get();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant goes on the shadow first; the answer alone does not change what a later
        // permission check returns.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        answer(activity, 101, READ_PHONE_STATE, PERMISSION_GRANTED);
        // The storage request only shows up after a pause and resume, when the screen checks
        // again.
        controller.pause().resume();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(activity, 102, READ_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        controller.pause().resume();
        // With both permissions granted, the resume that follows is expected to finish the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneDenialToastsItsRationaleAndCloses() {
        CheckPermissionActivity activity = fromHome().get();
        answer(activity, 101, READ_PHONE_STATE, PERMISSION_DENIED);
        assertEquals(app.getString(R.string.phone_permission_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Phone already granted: storage is asked once per start, so the screen waits for that answer. */
    @Test
    public void storageIsAskedOnceAndItsDenialToastsAndCloses() {
        // Phone is granted before the screen is built, so its first request must already be for
        // storage.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        CheckPermissionActivity activity = fromHome().get();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The Activity tag stays empty only if no second request was made while this one was
        // pending.
        assertTrue(ShadowLog.getLogsForTag("Activity").isEmpty()); // a second request in flight logs a warning
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        answer(activity, 102, READ_EXTERNAL_STORAGE, PERMISSION_DENIED);
        assertEquals(app.getString(R.string.storage_permission_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // From now on a rationale is due for storage, so the next screen built from Home should
        // show one dialog instead of requesting straight away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        fromHome();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rationaleDialogSendsTheRequestOnOk() {
        // A rationale due for phone means a dialog with the rationale text appears first and
        // nothing is requested yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        CheckPermissionActivity activity = fromHome().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.phone_permission_rationale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper after the click, before checking for the request.
        ShadowLooper.idleMainLooper();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void floatingNotificationAlsoAsksForTheOverlayGrant() {
        // FLOATINGNOTIFICATION 1 adds the overlay grant, started for a result with code 103.
        app.getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).edit().putInt("FLOATINGNOTIFICATION", 1).commit();
        CheckPermissionActivity activity = fromHome().get();
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
