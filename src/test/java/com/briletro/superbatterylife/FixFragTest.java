/*
 * Drives FixFrag inside a full MainActivity under Robolectric. Each test sets device state through
 * shadows of system services before start, then checks button alpha, written settings and started
 * intents. The assertions treat alpha 1 as a feature being on and 0.5 as off. start is also the
 * entry point used by the other test classes. Taps go through performClick on the views. Battery
 * changes go through an ACTION_BATTERY_CHANGED broadcast followed by a looper idle, so the
 * receiver has run before anything is asserted.
 */
package com.briletro.superbatterylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FixFragTest {

    /**
     * A new instance is made for each test method, so these handles always belong to that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * setupActivity runs create, start and resume. The extra idle then runs whatever is still
     * queued on the main looper, so dialogs and fragment work are in place when start returns.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the fragment by its container id, the same lookup MainActivity makes after a restore,
     * so it also works on a recreated activity.
     */
    static FixFrag fixFrag(MainActivity activity) {
        return (FixFrag) activity.getSupportFragmentManager().findFragmentById(R.id.fixContainer);
    }

    /**
     * Tests that change the ringer mode grant this first, because a sound tap without it is
     * expected to open the policy-access screen instead.
     */
    private void grantPolicyAccess() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    private float alpha(MainActivity activity, int id) {
        return activity.findViewById(id).getAlpha();
    }

    private int setting(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    private void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Only the health and voltage extras are sent. The idle delivers the broadcast before the
     * caller makes its assertions.
     */
    private void battery(MainActivity activity, int health, int voltage) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpSyncShowsTheDeviceStateAndAsksForMissingAccess() {
        // All six features are put in their on state first: Wi-Fi and Bluetooth enabled, ringer in
        // vibrate, automatic brightness and a 15 s timeout. Vibrate mode is expected to light both
        // the sound and the vibrate buttons.
        grantPolicyAccess();
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        MainActivity on = start();
        for (int id : new int[] {R.id.wifibutton, R.id.bluetoothbutton, R.id.soundbutton, R.id.vibratebutton, R.id.brightbutton, R.id.screenbuttontime}) {
            assertEquals(1f, alpha(on, id), 0);
        }

        // Each feature is then turned to its off state: silent ringer, manual brightness and a 30
        // s timeout. All six buttons are then expected at 0.5.
        wifi.setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        MainActivity off = start();
        for (int id : new int[] {R.id.wifibutton, R.id.bluetoothbutton, R.id.soundbutton, R.id.vibratebutton, R.id.brightbutton, R.id.screenbuttontime}) {
            assertEquals(0.5f, alpha(off, id), 0);
        }
        // With policy access granted and write-settings access not refused, starting opens no
        // settings screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Both accesses are now withdrawn. A single start is then expected to open the
        // write-settings screen twice and then the policy-access screen twice, in that order.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        List<String> started = new ArrayList<>();
        // Drains the shadow's queue of started intents, keeping each action in the order it was
        // started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction());
        }
        assertEquals(Arrays.asList(Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), started);
    }

    @Test
    public void wifiToggleFlipsWifi() {
        // Each tap must flip Wi-Fi, and the button's alpha must follow the new state.
        wifi.setWifiEnabled(true);
        MainActivity activity = start();
        tap(activity, R.id.wifibutton);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0.5f, alpha(activity, R.id.wifibutton), 0);
        tap(activity, R.id.wifibutton);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1f, alpha(activity, R.id.wifibutton), 0);
    }

    @Test
    public void bluetoothToggleFlipsTheAdapter() {
        // The adapter is left in its initial state, and the first tap is expected to enable it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity activity = start();
        tap(activity, R.id.bluetoothbutton);
        assertTrue(adapter.isEnabled());
        assertEquals(1f, alpha(activity, R.id.bluetoothbutton), 0);
        tap(activity, R.id.bluetoothbutton);
        assertFalse(adapter.isEnabled());
        assertEquals(0.5f, alpha(activity, R.id.bluetoothbutton), 0);
    }

    @Test
    public void soundToggleGoesFromSilentToNormalAndBackOnlyWithPolicyAccess() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity activity = start();
        // Start-up may already have queued a policy-access intent, so the queue is cleared before
        // the tap. Otherwise the check below could see an intent that was not caused by the tap.
        shadowOf(app).clearNextStartedActivities();
        // Without policy access, the tap must leave the ringer silent and open the policy-access
        // settings instead.
        tap(activity, R.id.soundbutton);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Once access is granted, the button moves silent to normal and back.
        grantPolicyAccess();
        tap(activity, R.id.soundbutton);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(1f, alpha(activity, R.id.soundbutton), 0);
        tap(activity, R.id.soundbutton);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0.5f, alpha(activity, R.id.soundbutton), 0);
    }

    @Test
    public void vibrateToggleGoesFromSilentToVibrateAndBack() {
        grantPolicyAccess();
        // Starting from silent, the vibrate button switches to vibrate (alpha 1) and back to
        // silent (alpha 0.5).
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity activity = start();
        tap(activity, R.id.vibratebutton);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(1f, alpha(activity, R.id.vibratebutton), 0);
        tap(activity, R.id.vibratebutton);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0.5f, alpha(activity, R.id.vibratebutton), 0);
    }

    @Test
    public void brightnessToggleFlipsManualAndAutomatic() throws Exception {
        // Starting from manual mode, taps alternate automatic (alpha 1) and manual (alpha 0.5).
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        MainActivity activity = start();
        tap(activity, R.id.brightbutton);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(1f, alpha(activity, R.id.brightbutton), 0);
        tap(activity, R.id.brightbutton);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0.5f, alpha(activity, R.id.brightbutton), 0);
    }

    @Test
    public void screenTimeoutToggleSwitchesBetween15sAnd2min() throws Exception {
        // 30 s counts as off, as the first test showed. From it the first tap writes 15 s and
        // lights the button, and the second writes 2 minutes and dims it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        MainActivity activity = start();
        tap(activity, R.id.screenbuttontime);
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1f, alpha(activity, R.id.screenbuttontime), 0);
        tap(activity, R.id.screenbuttontime);
        assertEquals(120000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0.5f, alpha(activity, R.id.screenbuttontime), 0);
    }

    @Test
    public void killButtonKillsTheBackgroundProcessesButThisAppAndTheSystemOnes() {
        // Three running processes are listed: an ordinary package, a com.android package and this
        // app.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 11, null);
        ActivityManager.RunningAppProcessInfo phone = new ActivityManager.RunningAppProcessInfo("com.android.phone", 12, null);
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 13, null);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Arrays.asList(other, phone, self));
        MainActivity activity = start();
        tap(activity, R.id.btnKillProccess);
        // The shadow keeps the package most recently passed to killBackgroundProcesses. The test
        // expects that package to be the ordinary one.
        assertEquals("com.example.other", shadowOf(activityManager).getBackgroundPackage());
    }

    @Test
    public void batteryBroadcastShowsHealthAndTimeLeft() {
        MainActivity activity = start();
        // Good health must put saludBuena under the arc. A voltage extra of 3000 must give the
        // time text 5 h 14 min.
        battery(activity, BatteryManager.BATTERY_HEALTH_GOOD, 3000);
        assertEquals(app.getString(R.string.saludBuena), ((ArcProgress) activity.findViewById(R.id.progress_diagram)).getBottomText());
        assertEquals("5 h 14 min", ((TextView) activity.findViewById(R.id.textWatch)).getText().toString());
    }

    @Test
    public void afterARotationOnlyTheNewScreenHearsTheBattery() {
        // After recreate, the broadcast must reach the new activity's FixFrag and update the arc
        // shown on the new screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        battery(controller.get(), BatteryManager.BATTERY_HEALTH_GOOD, 3000);
        assertEquals(app.getString(R.string.saludBuena), ((ArcProgress) controller.get().findViewById(R.id.progress_diagram)).getBottomText());
    }

    @Test
    public void healthMapsToItsString() {
        MainActivity activity = start();
        // Each row pairs a health constant with the text the arc must show. COLD is expected to
        // show conexiondesconocida.
        int[][] cases = {
                {BatteryManager.BATTERY_HEALTH_DEAD, R.string.saludMuerto},
                {BatteryManager.BATTERY_HEALTH_OVERHEAT, R.string.saludCalorPasado},
                {BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, R.string.saludVoltajePasado},
                {BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, R.string.saludFallo},
                {BatteryManager.BATTERY_HEALTH_COLD, R.string.conexiondesconocida}};
        for (int[] healthAndString : cases) {
            battery(activity, healthAndString[0], 3000);
            // The arc is read through the static FixFrag.progressArc instead of being looked up on
            // the activity.
            assertEquals(app.getString(healthAndString[1]), FixFrag.progressArc.getBottomText());
        }
    }

    @Test
    public void timeLeftTurnsTheHourFractionIntoMinutesWithEitherDecimalMark() {
        MainActivity activity = start();
        FixFrag fixFrag = fixFrag(activity);
        TextView textWatch = activity.findViewById(R.id.textWatch);
        // Called directly with 3.8f, the method must give 6 h 38 min. Called with 3.0f, it must
        // give the same 5 h 14 min as the 3000 broadcast.
        fixFrag.getBatteryCapacity(3.8f);
        assertEquals("6 h 38 min", textWatch.getText().toString());
        Locale locale = Locale.getDefault();
        try {
            // The German locale writes the decimal mark as a comma, so this checks that the
            // minutes still come out right. The previous default is restored in finally so later
            // tests keep their locale.
            Locale.setDefault(Locale.GERMANY);
            fixFrag.getBatteryCapacity(3.0f);
            assertEquals("5 h 14 min", textWatch.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void mobileBrandCapitalisesTheMakerOnce() {
        FixFrag fixFrag = fixFrag(start());
        // The maker must be capitalised. It must appear only once, both when the model leaves the
        // maker out and when the model already starts with it in lower case.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", fixFrag.mobileBrand());
        ShadowBuild.setModel("acme X1");
        assertEquals("Acme X1", fixFrag.mobileBrand());
    }

    @Test
    public void withoutConnectionOnlyADialogShowsAndItsOkFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, start must show only the mesSinInternet dialog and FixFrag must
        // have no view. The dialog's OK must finish the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mesSinInternet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(fixFrag(activity).getView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyDialogShowsOncePerInstallAndClosesAfter15s() {
        // The first start shows the privacy dialog, whose message must have clickable links. It
        // also stores dialogShown as true in the FixFrag.PREFS_NAME preferences.
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getText(R.string.mespolicies).toString(), message.getText().toString());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        SharedPreferences prefs = app.getSharedPreferences(FixFrag.PREFS_NAME, 0);
        assertTrue(prefs.getBoolean("dialogShown", false));
        // After 15 s on the looper clock the dialog must have closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(dialog.isShowing());

        // A second start within the same test finds the stored flag, so the number of shown
        // dialogs must stay the same.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningThePrivacyDialogMakesEveryLaterAdRequestNonPersonalised() {
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start();
        // The two loads logged before declining are plain. The three logged after it are
        // non-personalised.
        assertEquals(Arrays.asList("loaded", "loaded", "loaded non-personalised", "loaded non-personalised", "loaded non-personalised"), FlowsTest.adEvents());
    }
}
