/*
 * Walks the user through granting the phone-state and storage permissions, plus the overlay
 * permission when floating notifications are turned on, and then closes itself. onCreate asks for
 * phone state first. onRequestPermissionsResult records each grant in one of the two public flags,
 * or shows the rationale and finishes if the user refuses. onResume runs after creation and again
 * once the system dialog closes; it asks for storage only after the phone flag is set, and
 * finishes when both flags are true. Request codes 101, 102 and 103 link each request to its
 * result branch.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CheckPermissionActivity extends AppCompatActivity  {
    /**
     * Set from requestPermission's return value or from the 101 result; onResume checks it before
     * asking for storage.
     */
    public boolean phonePermissionGranted = false;
    public boolean storagePermissionGranted = false;


    /**
     * Opens the system overlay settings for this package only when drawing over other apps is not
     * yet allowed; the screen's return arrives in onActivityResult with code 103.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission() {
        // ACTION_MANAGE_OVERLAY_PERMISSION switch not supported in SDK < 23 so check is needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {

                Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(permissionsIntent, 103);
            }
        }

    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, and the real answer arrives later in onRequestPermissionsResult
     * under the given requestCode. When the system says a rationale should be shown, no request is
     * sent until the user taps OK in the dialog, so closing the dialog any other way sends
     * nothing.
     */
    public final boolean requestPermission(final String permission, String rationale, final int requestCode) {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(rationale);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(CheckPermissionActivity.this, new String[]{permission}, requestCode);
                    }
                });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }

        }
        return false;
    }



    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode == 103 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_permission);
        // Both permissions are checked here so that a user who has already granted them skips this
        // screen.
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
        int phonePermissionCheck = ContextCompat.checkSelfPermission(CheckPermissionActivity.this,Manifest.permission.READ_PHONE_STATE);
        if(phonePermissionCheck == PackageManager.PERMISSION_GRANTED && storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {

            CheckPermissionActivity.this.finish();
        }



        phonePermissionGranted= requestPermission(Manifest.permission.READ_PHONE_STATE, getString(R.string.phone_permission_rationale),
                101);

       // Storage is requested from onResume, which runs next, once the phone permission is granted.


        if( getApplicationContext().getSharedPreferences("BATTERY100ALARM", Context.MODE_PRIVATE).getInt("FLOATINGNOTIFICATION",0)==1) {

            // Reached only when the stored FLOATINGNOTIFICATION value is 1; a missing key reads as
            // 0.
            requestOverlayPermission();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Checking only grantResults[0] is enough because each request carries a single
            // permission.
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    phonePermissionGranted = true;

                } else {
                    // The phone permission was not granted so our app should not work.
                    Toast.makeText(this, R.string.phone_permission_rationale,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    storagePermissionGranted = true;

                } else {
                    // The storage permission was not granted so our app should not work.
                    Toast.makeText(this, R.string.storage_permission_rationale,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again after the permission dialog closes, so a phone grant made in that
        // dialog leads to the storage request on the next resume.
        if(phonePermissionGranted) {
            storagePermissionGranted = requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.storage_permission_rationale), 102);
        }
        if(phonePermissionGranted && storagePermissionGranted) {
            this.finish();
        }
    }

}
