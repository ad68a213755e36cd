/*
 * Runs the main settings screen of a full-battery alarm. It shows live battery status from the
 * system battery broadcast and stores each alarm option as an int or string in the BATTERY100ALARM
 * shared preferences. onCreate registers the battery receiver, restores the controls from those
 * preferences and starts loading three interstitials and a banner. The receiver keeps a CHARGING
 * flag, which the enable and overlay-return handlers check before starting BatteryWatch or
 * FloatingBubbleService. Option rows carry a tag that selectoption passes to createOptionPopup;
 * the popup's list listener saves the chosen index and dismisses the shared popupWindow. The
 * ringtone picker and the overlay-permission screen both return through onActivityResult.
 */
package com.pelbebex.batterychargeralarm.fullbatteryalarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class HomeActivity extends AppCompatActivity {
    public static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Current alarm tone URI as a string: loaded in onCreate, preselected by selectRingtone, and
     * replaced in onActivityResult only when the picker returns a non-null URI.
     */
    public String ringtoneUri;
    /**
     * Reassigned by nearly every handler to the same BATTERY100ALARM file; the battery receiver
     * uses it as is, so onCreate must set it before registering the receiver.
     */
    public SharedPreferences prefs = null;
    /**
     * Cached 0/1 flags read in onCreate; of these, only enabled is refreshed later, in
     * onToggleClicked.
     */
    public int enabled, silent, keepScreen, floatingNotification;
    /**
     * Popup shown by selectoption; the three list listeners dismiss it, so they depend on
     * selectoption having assigned it before any row is clicked.
     */
    public PopupWindow popupWindow;
    /**
     * Receives each ACTION_BATTERY_CHANGED broadcast while registered and rewrites both status
     * text views and the CHARGING flag.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra defaults to 0, which matches neither CHARGING nor
            // DISCHARGING, so such an intent falls to the "-" branch.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    0);
            // The plug type only picks the wording; any source other than AC or USB, such as
            // wireless, shows plain "Charging".
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            SharedPreferences.Editor editor = prefs.edit();
            TextView statusTxt = findViewById(R.id.txtBatteryStatus);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
                    statusTxt.setText("Charging with AC Charger");
                else if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
                    statusTxt.setText("Charging with USB Cable");
                else statusTxt.setText("Charging");
                // CHARGING = 1 is the flag onToggleClicked and the overlay branch of
                // onActivityResult test before starting a service.
                editor.putInt("CHARGING", 1);
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                statusTxt.setText("Discharging");
                editor.putInt("CHARGING", 0);
            } else {
                // Any other status, such as full or not charging, shows "-" and leaves the stored
                // CHARGING flag at its previous value.
                statusTxt.setText("-");
            }
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // apply saves asynchronously, but the in-memory preferences hold the new flag for any
            // read that follows.
            editor.apply();
            TextView txt = findViewById(R.id.txtBatterylevel);
            // Temperature arrives in tenths of a degree Celsius and voltage in millivolts, so raw
            // values 305 and 4200 are shown as 30.5°C and 4.2V.
            txt.setText("\n" + getString(R.string.BatteryLevel) + " " + String.valueOf(level) + "%" +
                    "\n\n" + getString(R.string.BatteryTemp) + " " + String.valueOf(((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10)) + "\u00B0C" +
                    "\n\n" + getString(R.string.BatteryVolt) + " " + String.valueOf(((float) intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000)) + "V" +
                    "\n\n" + getString(R.string.BatteryTech) + " " + intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY)
            );
        }
    };
    /**
     * One interstitial per ad-triggering switch: ad1 for the enable switch, ad2 for vibrate, ad3
     * for the floating-notification switch.
     */
    public InterstitialAd interstitialAd1;
    public InterstitialAd interstitialAd2;
    public InterstitialAd interstitialAd3;
    /**
     * Switch-on counters; each resets to 0 when it reaches the count that shows its ad.
     */
    public int enableClickCount = 0;
    public int vibrateClickCount = 0;
    public int floatingClickCount = 0;

    /**
     * Creates interstitial 1 from its placement id resource and starts an asynchronous load.
     * Because the listener callbacks are empty, readiness is learned only when showInterstitialAd1
     * polls isAdLoaded.
     */
    public void loadInterstitialAd1() {
        interstitialAd1 = new InterstitialAd(this, getResources().getString(R.string.fbintertital1));

        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialAd1.loadAd(
                interstitialAd1.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /**
     * Same pattern as loadInterstitialAd1 for the second placement id; showInterstitialAd2 polls
     * its state.
     */
    public void loadInterstitialAd2() {
        interstitialAd2 = new InterstitialAd(this, getResources().getString(R.string.fbintertital2));

        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialAd2.loadAd(
                interstitialAd2.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /**
     * Same pattern for the third placement, which the floating-notification switch shows through
     * showInterstitialAd3.
     */
    public void loadInterstitialAd3() {
        interstitialAd3 = new InterstitialAd(this, getResources().getString(R.string.fbintertital3));

        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialAd3.loadAd(
                interstitialAd3.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /**
     * Opens the draw-over-other-apps settings screen, but only on API 23+ and only when permission
     * is not yet granted. Otherwise the method does nothing and no activity result follows.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // Request code 103 sends the return from the settings screen to the overlay branch
                // of onActivityResult, which re-reads the permission itself.
                startActivityForResult(i, 103);
            }
        }

    }
    /**
     * Creates a 50dp-high banner for the fb_banner2 placement, starts its load, and then attaches
     * it to the given container.
     */
    public void loadBanner(Activity activity, final LinearLayout container) {
        final AdView adView = new AdView(activity,
                activity.getString(R.string.fb_banner2),
                AdSize.BANNER_HEIGHT_50);
        adView.loadAd();


        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        adView.buildLoadAdConfig().withAdListener(adListener);

        container.addView(adView);

    }
    /**
     * Builds a single-choice list popup for the option named by tag, without showing it.
     * selectoption shows it and keeps it in popupWindow so the matching listener can dismiss it.
     */
    public PopupWindow createOptionPopup(String tag){
        PopupWindow popup = new PopupWindow(this);
        try {
            ListView listView = new ListView(this);
            ArrayAdapter<CharSequence> adapter = null;
            // Each tag maps to a string-array resource, but the listeners store the clicked list
            // index, not the item text. Any other tag leaves adapter null.
            switch (tag) {
                case "REPEAT":
                    adapter = ArrayAdapter.createFromResource(this, R.array.RepeatCount, R.layout.spinner_item);
                    break;
                case "SNOOZE":
                    adapter = ArrayAdapter.createFromResource(this, R.array.SnoozeMins, R.layout.spinner_item);
                    break;
                case "DELAY":
                    adapter = ArrayAdapter.createFromResource(this, R.array.Delaytime, R.layout.spinner_item);
                    break;
                default:
                    break;
            }
            listView.setAdapter(adapter);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The same tag picks the click listener, so each list stays paired with its handler;
            // an unknown tag gets no listener.
            switch (tag) {
                case "REPEAT":
                    listView.setOnItemClickListener(repeatListener);
                    break;
                case "SNOOZE":
                    listView.setOnItemClickListener(snoozeListener);
                    break;
                case "DELAY":
                    listView.setOnItemClickListener(delayListener);
                    break;
                default:
                    break;
            }
            // Focusable so the popup takes input ahead of the activity window.
            popup.setFocusable(true);
            // Width is a fixed 300 pixels; height follows the list content.
            popup.setWidth(300);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setContentView(listView);
        }
        catch (Exception e){
            // On any failure the user sees a toast, and the popup is still returned, possibly
            // without content.
            Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + e.toString(), Toast.LENGTH_LONG).show();
        }
        return popup;
    }
    /**
     * Stores the chosen delay index as DELAY. Index 0 means immediately, and index n is shown as n
     * minutes; picking the third row stores 2 and shows "... 2 min(s) of reaching 100%".
     */
    public AdapterView.OnItemClickListener delayListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            try {
                prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("DELAY", position);
                // commit writes synchronously before the label is updated and the popup is closed.
                editor.commit();
                TextView txtDelaySelect;
                txtDelaySelect = findViewById(R.id.txtDelaySelect);
                txtDelaySelect.setText((position == 0 ? getString(R.string.DelayImm) : (getString(R.string.DelayMins) + " " + String.valueOf(position) + " min(s)")) + " of reaching 100%");
                popupWindow.dismiss();
            } catch (Exception ex) {
                Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + ex.toString(), Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Stores the repeat index as REPEAT and keeps REPEAT and SNOOZE in step, so both are zero or
     * both are nonzero.
     */
    public AdapterView.OnItemClickListener repeatListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            try {
                prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("REPEAT", position);
                // Choosing no repeats forces SNOOZE to 0 and updates the snooze label to match.
                if (position == 0) {
                    editor.putInt("SNOOZE", 0);
                    TextView txtSnoozeSelect = findViewById(R.id.txtSnoozeSelect);
                    txtSnoozeSelect.setText(getString(R.string.SnoozeNo));
                } else {
                    // This reads the saved value, not the pending edit. If snooze was off it
                    // becomes 1 minute, so REPEAT 3 with SNOOZE 0 saves SNOOZE 1; an existing
                    // nonzero snooze is kept.
                    int snooze = prefs.getInt("SNOOZE", 0);
                    if (snooze == 0) {
                        editor.putInt("SNOOZE", 1);
                        TextView txtSnoozeSelect = findViewById(R.id.txtSnoozeSelect);
                        txtSnoozeSelect.setText(getString(R.string.SnoozeYes) + " 1 " + " min(s) while repeating");
                    }
                }
                editor.apply();
                TextView txtRepeatSelect = findViewById(R.id.txtRepeatSelect);
                txtRepeatSelect.setText(position == 0 ? getString(R.string.RepeatNo) : (getString(R.string.RepeatYes) + " " + String.valueOf(position) + " time(s) if not attended"));
                popupWindow.dismiss();
            }
            catch (Exception ex) {
                Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Mirror of repeatListener: the snooze index becomes SNOOZE, and REPEAT is zeroed or raised to
     * 1 so the pair stays zero or nonzero together.
     */
    public AdapterView.OnItemClickListener snoozeListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            try {
                prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("SNOOZE", position);
                if (position == 0) {
                    editor.putInt("REPEAT", 0);
                    TextView txtRepeatSelect = findViewById(R.id.txtRepeatSelect);
                    txtRepeatSelect.setText(getString(R.string.RepeatNo));
                } else {
                    // Picking 5 minutes while REPEAT is 0 saves SNOOZE 5 and REPEAT 1; a nonzero
                    // REPEAT is kept unchanged.
                    int repeat = prefs.getInt("REPEAT", 0);
                    if (repeat == 0) {
                        editor.putInt("REPEAT", 1);
                        TextView txtRepeatSelect = findViewById(R.id.txtRepeatSelect);
                        txtRepeatSelect.setText(getString(R.string.RepeatYes) + " 1 time(s) if not attended");
                    }
                }
                editor.commit();
                TextView txtSnoozeSelect;
                txtSnoozeSelect = findViewById(R.id.txtSnoozeSelect);
                txtSnoozeSelect.setText(position == 0 ? getString(R.string.SnoozeNo) : (getString(R.string.SnoozeYes) + " " + String.valueOf(position) + " min(s) while repeating"));
                popupWindow.dismiss();
            }
            catch (Exception ex) {
                Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Shows interstitial 1 only if it has finished loading and has not been invalidated; otherwise
     * the call does nothing.
     */
    public final void showInterstitialAd1() {
        if (interstitialAd1 != null && interstitialAd1.isAdLoaded()) {
            if (interstitialAd1.isAdInvalidated()) {
                return;
            }
            interstitialAd1.show();
        }
    }
    /**
     * Same checks as showInterstitialAd1, applied to the second interstitial.
     */
    public final void showInterstitialAd2() {
        if (interstitialAd2 != null && interstitialAd2.isAdLoaded()) {
            if (interstitialAd2.isAdInvalidated()) {
                return;
            }
            interstitialAd2.show();
        }
    }
    /**
     * Same checks, applied to the third interstitial.
     */
    public final void showInterstitialAd3() {
        if (interstitialAd3 != null && interstitialAd3.isAdLoaded()) {
            if (interstitialAd3.isAdInvalidated()) {
                return;
            }
            interstitialAd3.show();
        }
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW. resolveActivity guards startActivity,
     * which throws when nothing matches; in that case a toast is shown instead.
     */
    public final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
        else
            Toast.makeText(this, R.string.no_browser_app, Toast.LENGTH_SHORT).show();
    }
    /**
     * Handles two request codes: 1 from selectRingtone and 103 from requestOverlayPermission.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed ringtone pick is processed; cancelling the picker leaves everything
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves ringtoneUri at its previous value, and that older value
                // is what gets saved below.
                if (uri != null) {
                    ringtoneUri = uri.toString();
                }
                TextView txtRingtoneSelect = findViewById(R.id.txtRingtoneSelect);
                // The label is set before saving, so if this line throws, the catch shows the tone
                // error and nothing is saved.
                txtRingtoneSelect.setText(RingtoneManager.getRingtone(getApplicationContext(), (uri)).getTitle(getApplicationContext()));
                prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("NOTIFICATION", ringtoneUri);
                editor.commit();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.AlarmToneError), Toast.LENGTH_LONG).show();
            }
        }
        // resultCode is not checked here; the permission is re-read directly to decide the flag.
        if (requestCode == 103) {
            // Below API 23 no runtime grant is needed, so the flag is 1. On newer versions it is 1
            // only if the user granted the overlay permission.
            int floatingNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) ? 0 : 1;
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("FLOATINGNOTIFICATION", floatingNotification);
            editor.apply();
            Switch swFloatingNotification = findViewById(R.id.swFloatingNotification);
            // This fires the change listener set in onCreate, so a change from unchecked to
            // checked counts toward the floating ad counter.
            swFloatingNotification.setChecked(floatingNotification == 1);
            // The bubble service starts only when the stored CHARGING flag is 1 and the overlay is
            // allowed.
            if (prefs.getInt("CHARGING", 0) == 1) {
                if (floatingNotification == 1) {
                    startService(new Intent(this, FloatingBubbleService.class));
                }
            }

        }
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Unregisters the battery receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.batteryReceiver);
    }
    /**
     * Loads ads, launches CheckPermissionActivity on top of this screen, then restores every
     * control from preferences. An exception anywhere in the try block skips the rest of the
     * restore and shows a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        loadInterstitialAd1();
        loadInterstitialAd2();
        loadInterstitialAd3();
        LinearLayout bannerContainer =  findViewById(R.id.banner_container); // banner container
        loadBanner(this, bannerContainer);
        try {
            startActivity(new Intent(this, CheckPermissionActivity.class));
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // soon after registering, which a host may deliver at once: prefs is assigned first.
            registerReceiver(this.batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Falls back to the device's default ringtone URI when no tone has been saved.
            ringtoneUri = prefs.getString("NOTIFICATION", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            // Defaults when nothing is stored: alarm enabled, silent off, keep-screen on, floating
            // notification off, vibrate off, volume 90, notify threshold 0.
            enabled = prefs.getInt("ENABLE", 1);
            Switch toggle = findViewById(R.id.swEnable);
            toggle.setChecked(enabled == 1);
            Ringtone sound = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(ringtoneUri));
            TextView txtRingtoneSelect  = findViewById(R.id.txtRingtoneSelect);
            // If no ringtone resolves for the URI, the label keeps its layout text.
            if (sound != null)
                txtRingtoneSelect.setText(sound.getTitle(getApplicationContext()));
            silent = prefs.getInt("SILENT", 0);
            toggle = findViewById(R.id.tbtnSilent);
            toggle.setChecked(silent == 1);
            keepScreen = prefs.getInt("KEEPSCREEN", 1);
            toggle = findViewById(R.id.tbtnKeepScreen);
            toggle.setChecked(keepScreen == 1);
            floatingNotification = prefs.getInt("FLOATINGNOTIFICATION", 0);
            Switch swFloatingNotification = findViewById(R.id.swFloatingNotification);
            // The saved state is applied before the listener is attached, so restoring it does not
            // count toward the ad.
            swFloatingNotification.setChecked(floatingNotification == 1);
            swFloatingNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every second switch-on shows an interstitial ad
                    if (isChecked) {
                        if (floatingClickCount == 1){
                            showInterstitialAd3();
                            floatingClickCount = 0;
                        }else {
                            floatingClickCount++;
                        }
                    }
                }
            });
            toggle = findViewById(R.id.tbVibrate);
            toggle.setChecked(prefs.getInt("VIBRATE", 0) == 1);
            SeekBar seekBar = findViewById(R.id.sbVolume);
            // Progress is restored before the listener is attached, so the restore does not write
            // back.
            seekBar.setProgress(prefs.getInt("VOLUME", 90));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Saves on every change, during drags and programmatic changes alike, because
                // fromUser is not checked.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("VOLUME", progress);
                    editor.apply();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            seekBar = findViewById(R.id.sbNotify);
            // Notify threshold in percent; 0 means no notification.
            seekBar.setProgress(prefs.getInt("NOTIFY", 0));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("NOTIFY", progress);
                        // Every threshold change also resets the Notified flag to 0.
                        editor.putInt("Notified", 0);
                        editor.apply();
                        TextView txtNotifySelect = findViewById(R.id.txtNotifySelect);
                        // Progress 80, for example, shows the NotifyOn text followed by "80 %".
                        txtNotifySelect.setText(progress == 0 ? getString(R.string.NotifyNo) : (getString(R.string.NotifyOn) + " " + progress + " %"));
                    } catch (Exception ex) {
                        Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Each option row's tag is what selectoption reads to choose which popup to build; the
            // labels repeat the wording the listeners use.
            TextView txt = findViewById(R.id.txtRepeatSelect);
            int iVal = prefs.getInt("REPEAT", 0);
            txt.setText(iVal == 0 ? getString(R.string.RepeatNo) : (getString(R.string.RepeatYes) + " " + String.valueOf(iVal) + " time(s) if not attended"));
            txt.setTag("REPEAT");
            txt = findViewById(R.id.txtSnoozeSelect);
            iVal = prefs.getInt("SNOOZE", 0);
            txt.setText(iVal == 0 ? "Alarm will not snooze" : "Alarm will snooze after every " + String.valueOf(iVal) + " min(s) while repeating");
            txt.setTag("SNOOZE");
            txt = findViewById(R.id.txtDelaySelect);
            iVal = prefs.getInt("DELAY", 0);
            txt.setText((iVal == 0 ? getString(R.string.DelayImm) : (getString(R.string.DelayMins) + " " + String.valueOf(iVal) + " min(s)")) + " of reaching 100%");
            txt.setTag("DELAY");
            txt = findViewById(R.id.txtNotifySelect);
            iVal = prefs.getInt("NOTIFY", 0);
            txt.setText((iVal == 0 ? getString(R.string.NotifyNo) : (getString(R.string.NotifyOn) + " " + iVal + " %")));
            txt.setTag("NOTIFY");
        } catch (Exception ex) {
            Toast.makeText(HomeActivity.this, getString(R.string.UnexpectedError) + "-" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Handles the share, rate and more-apps items; every item returns super's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String strUrl = "";
        switch (item.getItemId()) {
            case R.id.share:
                // Shares plain text through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharethisapp));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.sharetitle)));
                break;
            case R.id.rate:
                strUrl = getString(R.string.strAppUrl);
                openUrl(strUrl);
                break;
            case R.id.more_apps:
                strUrl = "https://play.google.com/store/apps/developer?id=Example+Developer&hl=en";
                openUrl(strUrl);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the enable switch state as ENABLE, starts or stops BatteryWatch to match, and redraws
     * the home-screen widgets.
     */
    public void onToggleClicked(View view) {
        boolean on = ((Switch) view).isChecked();
        try {
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (on) {
                editor.putInt("ENABLE", 1);
                // Enabling starts BatteryWatch only while the stored CHARGING flag is 1.
                if (prefs.getInt("CHARGING", 0) == 1)
                    getApplicationContext().startService(new Intent(getApplicationContext(), BatteryWatch.class));
                // Every second switch-on shows interstitial 1, and the counter then starts over.
                enableClickCount++;
                if (enableClickCount == 2) {
                    showInterstitialAd1();
                    enableClickCount = 0;
                }
            } else {
                // Disabling stops both services, clears the values in the separate pTime
                // preferences, and cancels notifications with ids 0 and 1.
                editor.putInt("ENABLE", 0);
                getApplicationContext().stopService(new Intent(getApplicationContext(), BatteryWatch.class));
                SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("pTime", MODE_PRIVATE).edit();
                ed.putString("pPrevLevel", null);
                ed.putString("pPrevTime", null);
                ed.putString("Time", null);
                ed.apply();
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
                notificationManager.cancel(1);
                stopService(new Intent(this, FloatingBubbleService.class));
            }
            editor.apply();
            // apply updates the in-memory preferences at once, so this read returns the value just
            // written.
            enabled = prefs.getInt("ENABLE", 1);

            // Each placed BatteryAppWidgetProvider widget is redrawn with the new state and a tap
            // target that opens this activity. With no widgets the loop does nothing.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), BatteryAppWidgetProvider.class));
            for (int widgetId : ids) {
                RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget);
                String strText = "Alarm : ";
                strText += enabled == 1 ? "Enabled" : "Disabled";
                remoteViews.setTextViewText(R.id.txtwidgettext, strText);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), HomeActivity.class), 0);
                remoteViews.setOnClickPendingIntent(R.id.txtwidgettext, pendingIntent);
                widgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception ex) {
            String msg = ex.toString();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the system picker with the current tone preselected and every tone type listed. The
     * pick comes back in onActivityResult under request code 1.
     */
    public void selectRingtone(View view) {
        Intent intent = new Intent(
                RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALL);
        startActivityForResult(intent, 1);
    }

    /**
     * The view's tag names the option, and the popup appears just below the row, offset 9 pixels
     * right and 9 up.
     */
    public void selectoption(View view) {
        String tag = view.getTag().toString();
        popupWindow = createOptionPopup(tag); // Create Popup Window
        popupWindow.showAsDropDown(view, 9, -9);
    }
    /**
     * Saves the choice first. Turning it off stops the bubble service. Turning it on only asks for
     * the overlay permission, and the 103 path in onActivityResult may then start the service.
     */
    public void swFloatingNotification_onToggleClicked(View view) {
        int iVal = (((Switch) view).isChecked()) ? 1 : 0;
        try {
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("FLOATINGNOTIFICATION", iVal);
            editor.apply();
            if (iVal == 0) {
                stopService(new Intent(this, FloatingBubbleService.class));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestOverlayPermission();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.UnexpectedError) + " " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves VIBRATE as 1 or 0; every second switch-on shows interstitial 2.
     */
    public void tbVibrate_onToggleClicked(View view) {
        boolean checked = ((Switch) view).isChecked();
        try {
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int iVal = 0;
            if (checked) {
                iVal = 1;
                vibrateClickCount++;
                if (vibrateClickCount == 2) {
                    showInterstitialAd2();
                    vibrateClickCount = 0;
                }
            }
            editor.putInt("VIBRATE", iVal);
            editor.commit();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.UnexpectedError) + " " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves KEEPSCREEN as 1 or 0 from the switch state, with a synchronous commit.
     */
    public void tbtnKeepScreen_onToggleClicked(View view) {
        int iVal = (((Switch) view).isChecked()) ? 1 : 0;
        try {
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("KEEPSCREEN", iVal);
            editor.commit();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.UnexpectedError) + " " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves SILENT as 1 or 0 from the switch state, with a synchronous commit.
     */
    public void tbtnSilent_onToggleClicked(View view) {
        int iVal = (((Switch) view).isChecked()) ? 1 : 0;
        try {
            prefs = getApplicationContext().getSharedPreferences("BATTERY100ALARM", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SILENT", iVal);
            editor.commit();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.UnexpectedError) + " " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
