/*
 * Runs a battery screen: it shows an estimated remaining time, one toggle icon per device setting,
 * and an interstitial ad after a staged progress run. With no network, onCreateView only shows a
 * blocking dialog that closes the activity, and returns null. Otherwise it registers a battery
 * receiver, starts a background fetch of a status JSON into moment, prepares the interstitial for
 * useAdSelected, and sets each icon's alpha from the current system state. Battery broadcasts pass
 * the voltage to getBatteryCapacity, which writes the estimate into textWatch. The FixBattery
 * button starts DialgTaskGet, which kills background processes and switches the brightness mode,
 * then shows the ad, sometimes after a finish dialog.
 */
package com.briletro.superbatterylife;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdOpened;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixFrag extends Fragment implements View.OnClickListener {

    /**
     * Each toggle icon shows its state by alpha: 1 means on (for screenbutton, a 15 s timeout) and
     * 0.5 means off.
     */
    private ImageView blueButt;
    private ImageView wifiButt;
    private ImageView soundButt;
    private ImageView vibrateButt;
    private ImageView brightButt;
    private ImageView screenbutton;
    /**
     * Created fresh in every DialgTaskGet.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog loadingProccess;
    private TextView textWifi;
    private TextView textBluet;
    private TextView textSound;
    private TextView textVibrate;
    private TextView textBright;
    private TextView textScreen;
    private TextView textWatch;
    private Button FixBattery;
    private Button killTaskandProcesses;
    private InterstitialAd AdInter;
    private Interstitial AdInter_Appnext;
    /**
     * Kept in a field so the delayed runnable in DialgTaskGet.onPostExecute can reach its negative
     * button 20 s after showing it.
     */
    private AlertDialog finalDia;
    /**
     * The running fix flow, cancelled with the view so that its callbacks never reach a detached
     * fragment.
     */
    private DialgTaskGet dialogFix;
    /**
     * Holds "npaAds", true once the privacy dialog has been declined. Every later AdMob request,
     * here and in AppsUsageAndRemaining, is then non-personalised.
     */
    private SharedPreferences prefsAds;
    /**
     * Holds the last "status" parsed by httpPeticionClass and starts at 0. It stays 0 when the
     * fetch or the parse fails, and also when the run ends before the fetch does. A value of 0
     * makes DialgTaskGet show the finish dialog before the ad.
     */
    private int moment;
    /**
     * Chosen on the background thread from useAdSelected, just before the request opens.
     */
    String urlGetFinal;
    /**
     * One status file per ad network; httpPeticionClass reads only the one matching useAdSelected.
     */
    String urlAdmobget = "http://status-server.example/ficheroApp/SuperBatteryLife/admob/status.json";
    String urlAppnextget = "http://status-server.example/ficheroApp/SuperBatteryLife/appnext/status.json";
    String urlFaceget = "http://status-server.example/ficheroApp/SuperBatteryLife/face/status.json";
    /**
     * Ids matched by every switch on useAdSelected. Nothing in this class reassigns useAdSelected,
     * so the AdMob branches are the ones that run.
     */
    private final int admobAdSelect = 1;
    private final int appnextAdSelect = 2;
    private final int facebookAdSelect = 3;
    private int useAdSelected = admobAdSelect;  // Indica el anuncio utilizado
    /**
     * Static, so it outlives any one view. The battery receiver writes its bottom text, and
     * getBatteryCapacity reads its progress as the charge percentage.
     */
    public static ArcProgress progressArc;
    /**
     * One preferences file holds both consent flags, "dialogShown" and "npaAds".
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Battery voltage in volts, derived from the millivolt broadcast extra.
     */
    public float voltajeFinal;
    ConsentInformation consentInformation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedinstance) {
        // Every view lookup and listener below assumes this layout holds all the ids used.
        View v = inflater.inflate(R.layout.fixfragment,container,false);

        blueButt = v.findViewById(R.id.bluetoothbutton);
        blueButt.setOnClickListener(this);

        wifiButt = v.findViewById(R.id.wifibutton);
        wifiButt.setOnClickListener(this);

        soundButt = v.findViewById(R.id.soundbutton);
        soundButt.setOnClickListener(this);

        brightButt = v.findViewById(R.id.brightbutton);
        brightButt.setOnClickListener(this);

        killTaskandProcesses = v.findViewById(R.id.btnKillProccess);
        killTaskandProcesses.setOnClickListener(this);

        vibrateButt = v.findViewById(R.id.vibratebutton);
        vibrateButt.setOnClickListener(this);

        screenbutton = v.findViewById(R.id.screenbuttontime);
        screenbutton.setOnClickListener(this);

        Typeface petralinaObli = Typeface.createFromAsset(getContext().getAssets(),"Petralina-Oblique.ttf");

        textWifi = v.findViewById(R.id.textWifi);
        textBluet = v.findViewById(R.id.textBluet);
        textSound = v.findViewById(R.id.textSound);
        textVibrate = v.findViewById(R.id.textVibrate);
        textBright = v.findViewById(R.id.textBright);
        textScreen = v.findViewById(R.id.textScreen);
        textWatch = v.findViewById(R.id.textWatch);

        textWifi.setTypeface(petralinaObli);
        textWifi.setTextSize(10);
        textBluet.setTypeface(petralinaObli);
        textBluet.setTextSize(10);
        textSound.setTypeface(petralinaObli);
        textSound.setTextSize(10);
        textVibrate.setTypeface(petralinaObli);
        textVibrate.setTextSize(10);
        textBright.setTypeface(petralinaObli);
        textBright.setTextSize(10);
        textScreen.setTypeface(petralinaObli);
        textScreen.setTextSize(10);
        textWatch.setTypeface(petralinaObli);
        textWatch.setTextSize(16);

        // Without an active connection the fragment returns no view. The receiver is then never
        // registered, and the null check in onDestroyView keeps the unregister from running.
        if(!ifNetOk()){
            AlertDialog.Builder buildInternet = new AlertDialog.Builder(getContext());
            buildInternet.setTitle(R.string.titSinInternet);
            buildInternet.setMessage(R.string.mesSinInternet);
            buildInternet.setCancelable(false);
            buildInternet.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog can't be cancelled, so this button is the only way out, and it
                    // closes the whole host activity.
                    getActivity().finish();
                }
            });
            AlertDialog dialNet = buildInternet.create();
            dialNet.show();

            // Returning null leaves the fragment without a view, so getView() stays null
            // afterwards.
            v = null;

        }
        else{

        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state
        // soon after registering. That delivery runs on the main thread after this method returns,
        // by which time progressArc is assigned.
        BroadcastReceiverRecepcion(getContext());

        // The fetch runs in the background. Its result matters only if it arrives before a
        // DialgTaskGet run reaches onPostExecute.
        httpPeticionClass peticion = new httpPeticionClass();
        peticion.execute();

        FixBattery = v.findViewById(R.id.Fixbutton);
        FixBattery.setTypeface(petralinaObli);
        FixBattery.setTextSize(20);
        FixBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new run. The progress dialog can't be cancelled, which blocks
                // further taps until the run ends.
                dialogFix = new DialgTaskGet();
                dialogFix.execute();
            }
        });

        switch (useAdSelected){
            case admobAdSelect:

                consentInformation = ConsentInformation.getInstance(getContext());
                String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
                // The privacy dialog comes up only when consent is still UNKNOWN and the device is
                // in the EEA or its location is unknown. A failed update shows nothing.
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        if (consentStatus == ConsentStatus.UNKNOWN &&
                                ConsentInformation.getInstance(getContext()).isRequestLocationInEeaOrUnknown()) {
                            policiesConsent();
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                    }
                });

                AdInter = new InterstitialAd(getContext());
                AdInter.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                // Each open, close or failed load starts a new load, so an ad is ready for the
                // next show. A failed load retries at once.
                AdInter.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        LoadInterest();
                    }

                    @Override
                    public void onAdClosed() {
                        // The review prompt follows each closed ad.
                        LoadInterest();
                        getReview();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        LoadInterest();
                    }
                });
                // Must be set before the first LoadInterest, because adRequest reads "npaAds" from
                // it.
                prefsAds = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                LoadInterest();

            break;

            case appnextAdSelect:
                // The SDK is initialised before the interstitial is built.
                Appnext.init(getContext());
                AdInter_Appnext = new Interstitial(getContext(), "YOUR_APPNEXT_PLACEMENT_ID");
                // This mirrors the AdMob listener: it reloads after open, close or error and asks
                // for a review after close.
                AdInter_Appnext.setOnAdOpenedCallback(new OnAdOpened() {
                    @Override
                    public void adOpened() {
                        LoadInterestAppnext();
                    }
                });
                AdInter_Appnext.setOnAdClickedCallback(new OnAdClicked() {
                    @Override
                    public void adClicked() {
                    }
                });
                AdInter_Appnext.setOnAdClosedCallback(new OnAdClosed() {
                    @Override
                    public void onAdClosed() {
                        LoadInterestAppnext();
                        getReviewAppnextApp();
                    }
                });
                AdInter_Appnext.setOnAdErrorCallback(new OnAdError() {
                    @Override
                    public void adError(String s) {
                        LoadInterestAppnext();
                    }
                });
                LoadInterestAppnext();
            break;

            default:
            break;
        }

        progressArc = v.findViewById(R.id.progress_diagram);
        // The arc stays at 70. getBatteryCapacity multiplies its estimate by this value, so the
        // time shown always assumes 70 % charge.
        progressArc.setProgress(70);

        // These only set icon alphas from the current state. On Android M and later, the sound,
        // vibration and brightness checks also open a system settings screen when permission is
        // missing, so up to three screens can start here.
        startBluetControl();
        startWifiControl();
        startsoundControl();
        startvibrationControl();
        startbrightControl();
        try{
            // Reading SCREEN_OFF_TIMEOUT throws when the setting is absent. In that case the
            // screen icon keeps its layout default.
            startscreenControl();
        }catch (Settings.SettingNotFoundException e){
            e.printStackTrace();
        }

        }

        return v;
    }

    /**
     * Changes no setting; it only re-reads the brightness mode into the icon.
     */
    public void AumentarBrillo(){
        startbrightControl();
    }

    /**
     * The battery receiver was registered only when the view was made, and a running fix flow
     * belongs to this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getView() is null only when onCreateView took the no-network branch, and then nothing
        // was registered. Unregistering a receiver that isn't registered throws
        // IllegalArgumentException.
        if (getView() != null) {
            getContext().unregisterReceiver(receiverBroadcast);
        }
        if (dialogFix != null) {
            // The interrupt ends the current sleep. From then on publishProgress posts nothing,
            // and onCancelled runs in place of onPostExecute.
            dialogFix.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches on view id for the toggle icons and the kill button. The FixBattery button
        // has its own listener.
        switch(view.getId()){

            case R.id.btnKillProccess:
                KillBackground();
                break;
            case R.id.wifibutton:
                wifiControl();
                break;
            case R.id.bluetoothbutton:
                bluetoothControl();
                break;
            case R.id.soundbutton:
                soundControl();
                break;
            case R.id.vibratebutton:
                vibrationControl();
                break;
            case R.id.brightbutton:
                brightnessControl();
                break;
            case R.id.screenbuttontime:
                try{
                screenControl();
                }catch (Settings.SettingNotFoundException e){
                    e.printStackTrace();
                }
                break;
                default:
                    break;
        }

    }

    /**
     * Toggles Wi-Fi from its current state. The alpha follows the requested state, not a re-read.
     * A null manager leaves both the radio and the icon unchanged.
     */
    private void wifiControl() {
        WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
            wifiButt.setAlpha(0.5f);
        }
        else if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
            wifiButt.setAlpha(1f);
        }
    }

    private void startWifiControl() {
        WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        // A null manager counts as off.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiButt.setAlpha(1f);
        }
        else {
            wifiButt.setAlpha(0.5f);
        }
    }

    /**
     * Enabling and disabling are asynchronous, so the icon shows the requested state at once. A
     * device with no adapter ignores the tap.
     */
    private void bluetoothControl() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
            blueButt.setAlpha(0.5f);
        }
        else if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
            blueButt.setAlpha(1f);
        }
    }

    private void startBluetControl() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter counts as off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            blueButt.setAlpha(1f);
        }
        else {
            blueButt.setAlpha(0.5f);
        }
    }

    /**
     * Silent goes to normal, and both vibrate and normal go to silent.
     */
    private void soundControl() {

        NotificationManager notificationManager = (NotificationManager) getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

        // From Android M on, switching into or out of silent needs notification policy access, or
        // AudioManager throws SecurityException. Without access the method opens the access screen
        // and changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (notificationManager.isNotificationPolicyAccessGranted()) {

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    soundButt.setAlpha(1f);
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    soundButt.setAlpha(0.5f);
                }
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }
        else  {

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                soundButt.setAlpha(1f);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                soundButt.setAlpha(0.5f);
            }

        }
    }

    /**
     * Silent dims the icon; vibrate and normal both show it as on.
     */
    private void startsoundControl() {

        NotificationManager notificationManager = (NotificationManager) getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (notificationManager.isNotificationPolicyAccessGranted()) {

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    soundButt.setAlpha(0.5f);
                } else {
                    soundButt.setAlpha(1f);
                }
            } else {
                // This runs at view creation, so a missing grant opens the access screen as soon
                // as the fragment appears.
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }
        else {

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                soundButt.setAlpha(0.5f);
            } else {
                soundButt.setAlpha(1f);
            }
        }
    }

    /**
     * Silent goes to vibrate, and vibrate or normal go to silent. The permission rule is the one
     * in soundControl.
     */
    private void vibrationControl() {

        NotificationManager notificationManager = (NotificationManager) getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if (notificationManager.isNotificationPolicyAccessGranted()) {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    vibrateButt.setAlpha(1f);

                } else {
                    // The mode is read again after each step, so a vibrate-to-silent change here
                    // isn't caught by the normal check below. Example: VIBRATE gives SILENT and
                    // 0.5. NORMAL skips this branch, matches the next check and also gives SILENT
                    // and 0.5.
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        vibrateButt.setAlpha(0.5f);}

                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        vibrateButt.setAlpha(0.5f);
                    }
                }
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }

        else {

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                vibrateButt.setAlpha(1f);

            } else {
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    vibrateButt.setAlpha(0.5f);}

                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    vibrateButt.setAlpha(0.5f);
                }

            }

        }
    }

    /**
     * Only silent dims the icon, so in normal mode the vibration icon also shows as on.
     */
    private void startvibrationControl() {

        NotificationManager notificationManager = (NotificationManager) getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (notificationManager.isNotificationPolicyAccessGranted()) {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    vibrateButt.setAlpha(0.5f);

                } else {
                    vibrateButt.setAlpha(1f);
                }
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }

        else {

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                vibrateButt.setAlpha(0.5f);

            } else {
                vibrateButt.setAlpha(1f);
            }
        }
    }

    /**
     * Flips the brightness mode between manual and automatic on Android M and later, when the app
     * may write system settings. Without that right it opens the write-settings screen. Below M it
     * does nothing. A mode that is neither value leaves both the setting and the icon unchanged.
     */
    private void brightnessControl() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getContext().getApplicationContext())) {

            try{
                // Automatic mode lights the icon (1); manual dims it (0.5).
                if(Settings.System.getInt(getContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
                    Settings.System.putInt(getContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    brightButt.setAlpha(1f);}

                else if(Settings.System.getInt(getContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                    Settings.System.putInt(getContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    brightButt.setAlpha(0.5f);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            startActivity(intent);
        }
    }
    }

    /**
     * Below Android M the icon keeps its layout default, because only the M branch reads the mode.
     */
    private void startbrightControl() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getContext().getApplicationContext())) {

                try {
                    if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                            == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        brightButt.setAlpha(0.5f);
                    }

                    else if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                            == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        brightButt.setAlpha(1f);
                    }
                }
                catch (Settings.SettingNotFoundException e){
                    e.printStackTrace();
                }
            }

            else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    startActivity(intent);
                }
            }
        }

    /**
     * SCREEN_OFF_TIMEOUT is in milliseconds. Any value other than 15 s becomes 15 s, and 15 s
     * becomes two minutes. Example: 30000 becomes 15000 with alpha 1; a second tap gives 120000
     * with alpha 0.5. A failed read throws to the caller; a failed write is caught.
     */
    private void screenControl() throws Settings.SettingNotFoundException {
        int time = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

        try{
            // The icon changes only after the write succeeds.
            if(time != 15000) {
                Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000     );
                screenbutton.setAlpha(1f);
            }
            else{
                Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000     );
                screenbutton.setAlpha(0.5f);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The icon is lit only for exactly 15000 ms, the value screenControl writes.
     */
    private void startscreenControl() throws Settings.SettingNotFoundException {
        int timeout = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

        try{
            if(timeout == 15000) {
                screenbutton.setAlpha(1f);
            }
            else{
                screenbutton.setAlpha(0.5f);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * prefsAds is assigned only in the AdMob branch of onCreateView, before the first call here.
     */
    private void LoadInterest(){
        AdInter.loadAd(adRequest(prefsAds));
    }

    /**
     * Non-personalised once the privacy dialog was declined. AppsUsageAndRemaining builds its
     * requests here too.
     */
    static AdRequest adRequest(SharedPreferences prefsAds){
        if (prefsAds.getBoolean("npaAds", false)) {
            Bundle extras = new Bundle();
            // "npa" = "1" in the AdMobAdapter extras bundle is AdMob's request flag for
            // non-personalised ads.
            extras.putString("npa", "1");

            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return new AdRequest.Builder().build();
    }

    private void LoadInterestAppnext(){
        AdInter_Appnext.loadAd();
    }

    private void LoadInterestFacebook(){

    }

    /**
     * Shows the interstitial preloaded by LoadInterest. The AdListener then reloads it and, on
     * close, shows the review prompt.
     */
    private void showAdInterest(){
        if (AdInter.isLoaded()){
            AdInter.show();
        }
        else{
            LoadInterest();
            AdInter.show();
        }
    }

    private void showAdInterestAppnext(){
        if (AdInter_Appnext.isAdLoaded()){
            AdInter_Appnext.showAd();
        }
        else{
            AdInter_Appnext.loadAd();
            AdInter_Appnext.showAd();
        }
    }

    private void showAdInterestFace(){

    }

    /**
     * A non-cancellable thank-you dialog. Yes opens the store listing for this package, No only
     * closes it.
     */
    private void getReview(){
        AlertDialog.Builder builderDialogReview = new AlertDialog.Builder(getContext());
        builderDialogReview.setTitle(R.string.tittleGracias);
        builderDialogReview.setMessage(R.string.messageGracias);
        builderDialogReview.setCancelable(false);
        builderDialogReview.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String packageApp = getContext().getPackageName();
                try {
                    // Opens the store app's market: scheme first. If no app handles it,
                    // ActivityNotFoundException is caught and the web page for the same package id
                    // opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageApp)));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageApp)));
                }
            }
        });
        builderDialogReview.setNegativeButton(R.string.NOButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialRev = builderDialogReview.create();
        dialRev.show();
    }

    private void getReviewAppnextApp(){
        // Same layout as getReview, but with the Appnext message text and a fixed download page in
        // place of this package's listing.
        AlertDialog.Builder builderDialogReview = new AlertDialog.Builder(getActivity());
        builderDialogReview.setTitle(R.string.tittleGracias);
        builderDialogReview.setMessage(R.string.messageGraciasAppnext);
        builderDialogReview.setCancelable(false);
        builderDialogReview.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example/android")));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example/android")));
                }
            }
        });
        builderDialogReview.setNegativeButton(R.string.NOButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialRev = builderDialogReview.create();
        dialRev.show();
    }

    /**
     * getActiveNetworkInfo returns null with no network, so both no network and a network not yet
     * connected count as offline.
     */
    private boolean ifNetOk(){
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivity.getActiveNetworkInfo();
        return (net != null && net.isConnected());
    }

    /**
     * Fetches the status file for the active ad network and stores its status in moment. Read only
     * on the first DialgTaskGet run, after the fetch finishes.
     */
    class httpPeticionClass extends AsyncTask<String, String, String>{

        HttpURLConnection getConnection;

        @Override
        protected String doInBackground(String... params) {

            // Lines are joined without separators, which is enough for JSON. On any exception the
            // text read so far, often empty, is returned.
            StringBuilder resultadoDatos = new StringBuilder();
            String lineDatos;
            try{

                switch (useAdSelected){
                    case admobAdSelect:
                        urlGetFinal = urlAdmobget;
                        break;
                    case appnextAdSelect:
                        urlGetFinal = urlAppnextget;
                        break;
                    case facebookAdSelect:
                        urlGetFinal = urlFaceget;
                    break;
                        default:
                            break;
                }
                URL urlSolicitada = new URL(urlGetFinal);
                getConnection = (HttpURLConnection) urlSolicitada.openConnection();
                InputStream inputDatos = new BufferedInputStream(getConnection.getInputStream());
                BufferedReader readerDatos = new BufferedReader(new InputStreamReader(inputDatos));
                while ((lineDatos = readerDatos.readLine()) != null){
                    resultadoDatos.append(lineDatos);
                }
        }catch (Exception ex){
                ex.printStackTrace();
        }finally{
                getConnection.disconnect();
            }
        // An empty or partial body goes on to onPostExecute, where the JSON parse rejects it.
        return resultadoDatos.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects an object like {"data":[{"status":n}, ...]}. A parse error or a missing
                // key is caught and leaves moment as it was.
                JSONObject jsonObjectData = new JSONObject(result);
                JSONArray arrayDatos = jsonObjectData.getJSONArray("data");

                // Each element overwrites moment, so the last one wins. Example:
                // [{"status":1},{"status":0}] leaves 0; an empty array leaves moment unchanged.
                for (int i = 0; i < arrayDatos.length(); i++) {

                    JSONObject localObjectData = arrayDatos.getJSONObject(i);
                            moment = localObjectData.getInt("status");
                 }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A timed progress run on a non-cancellable dialog. Its work happens in onProgressUpdate on
     * the main thread, at set progress ranges; at the end it shows an ad, first behind a finish
     * dialog when moment is 0.
     */
    private class DialgTaskGet extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            loadingProccess = new ProgressDialog(getContext());
            loadingProccess.setTitle(getString(R.string.titleDialEspere));
            // mobileBrand adds the device name to the message, for example "Samsung SM-G960F".
            loadingProccess.setMessage(getString(R.string.messDialRecorrido)+" "+ mobileBrand());
            loadingProccess.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingProccess.setCancelable(false);
            loadingProccess.setProgress(0);
            loadingProccess.setMax(100);
            loadingProccess.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int avance = 0;

            // Counts 1 to 100 and publishes each value once, so onProgressUpdate sees each value
            // exactly once.
            while (avance < 100){
                avance++;
                try {
                    // Sleeps 0 to 999 ms per step, about 50 s on average for the whole run.
                    Thread.sleep((int)(Math.random()*1000));
                }catch (InterruptedException e){
                    // An interrupt comes from cancel(true) in onDestroyView. The loop keeps
                    // counting, but publishProgress posts nothing once the task is cancelled.
                    cancel(true);
                }
                publishProgress(avance);
            }

            return avance;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates already queued when the view cancelled the flow are dropped.
            if (isCancelled()) {
                return;
            }
            loadingProccess.setProgress(values[0]);
            // The bounds are exclusive, so 21, 40, 41, 60, 61, 80, 81 and 100 change nothing and
            // the earlier message stays.
            if (values[0] > 21 && values[0] < 40){
                loadingProccess.setMessage(getString(R.string.prog1Mensaje));
            }
            else if (values[0] > 41 && values[0] < 60){
                loadingProccess.setMessage(getString(R.string.prog2Mensaje));
                // Runs on every value from 42 to 59, 18 times in all, on the main thread.
                KillBackground();
            }
            else if (values[0] > 61 && values[0] < 80){
                loadingProccess.setMessage(getString(R.string.prog3Mensaje)+" "+mobileBrand());
                // Runs once, at 62: with write permission it flips the mode, and without it
                // starts the write-settings screen.
                if (values[0] == 62) {
                    brightnessControl();
                }
            }
            else if (values[0] > 81 && values[0] < 100){
                loadingProccess.setMessage(getString(R.string.prog4Mensaje));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            loadingProccess.dismiss();
            // moment is 0 unless the status fetch finished first with a non-zero last status. Then
            // a finish dialog appears whose Yes shows the ad. Any other value shows the ad at
            // once.
            if (moment == 0){
                AlertDialog.Builder buildAlerta = new AlertDialog.Builder(getContext());
                    buildAlerta.setTitle(R.string.tittleDialFin);
                    buildAlerta.setMessage(R.string.messageDialFin);
                    buildAlerta.setCancelable(false);
                    buildAlerta.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (useAdSelected){
                                case admobAdSelect:
                                    showAdInterest();
                                    break;
                                case appnextAdSelect:
                                    showAdInterestAppnext();
                                    break;
                                // Reaches default with no break, which does nothing.
                                case facebookAdSelect:
                                    showAdInterestFace();
                                    default:
                                        break;
                            }
                        }
                    });
                    buildAlerta.setNegativeButton(R.string.NOButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    finalDia = buildAlerta.create();

                    // Created on the main thread, so the runnable re-enables No 20 s later on that
                    // thread. Until then the only way out is Yes, which shows the ad.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalDia.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        }
                    }, 20000);

                    // AlertDialog buttons exist only after show(), so the negative button is
                    // disabled after this call, not before.
                    finalDia.show();
                    finalDia.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }
            else{
                switch (useAdSelected){
                    case admobAdSelect:
                        showAdInterest();
                        break;
                    case appnextAdSelect:
                        showAdInterestAppnext();
                        break;
                    case facebookAdSelect:
                        showAdInterestFace();
                        default:
                            break;
                }

            }
        }

    }

    /**
     * Asks the system to kill every running process except this app and the listed system ones.
     * Each name is requested three times. killBackgroundProcesses needs the
     * KILL_BACKGROUND_PROCESSES permission.
     */
    void KillBackground(){
        ActivityManager acm = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInformation = new ActivityManager.MemoryInfo();

        acm.getMemoryInfo(memInformation);

        List<ActivityManager.RunningAppProcessInfo> tareasList = acm.getRunningAppProcesses();

        for(int i = 0; i<tareasList.size(); i++) {

            ActivityManager.RunningAppProcessInfo process = tareasList.get(i);

            String pname = process.processName;

            // Names are compared exactly, so a process named "com.android.phone:sub" is not
            // skipped.
            if (pname.equals(getContext().getApplicationContext().getPackageName())
                    || pname.equals("android")
                    || pname.equals("com.android.bluetooth")
                    || pname.equals("android.process.acore")
                    || pname.equals("system")
                    || pname.equals("com.android.phone")
                    || pname.equals("com.android.systemui")
                    || pname.equals("com.android.launcher")) {
                continue;
            }

            for (int count = 0; count < 3; ++count) {

                acm.killBackgroundProcesses(pname);

            }
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it. The check is
     * case-sensitive. Example: "HTC" and "HTC One" give "HTC One"; "samsung" and "SM-G960F" give
     * "Samsung SM-G960F".
     */
    public String mobileBrand() {
        String manuf = Build.MANUFACTURER;
        String modelo = Build.MODEL;

        if (modelo.startsWith(manuf)) {
            return capitalLetter(modelo);
        } else {
            return capitalLetter(manuf) + " " + modelo;
        }

    }
    /**
     * Null or empty gives "". Otherwise only the first character is upper-cased and the rest kept:
     * "xiaomi" gives "Xiaomi".
     */
    private String capitalLetter(String x) {
        if(x==null ||x.length()==0) {
            return "";
        }
        char f = x.charAt(0);

        if(Character.isUpperCase(f)){
            return x;
        }else{
            return Character.toUpperCase(f) + x.substring(1);
        }

    }

    /**
     * Registers with the given context; onDestroyView unregisters through getContext(), which is
     * the same context while the fragment is attached.
     */
    private void BroadcastReceiverRecepcion(Context context){
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(receiverBroadcast,intentFilter);
    }

    private BroadcastReceiver receiverBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 0. A voltage of 0 gives 0 energy and a time of "0 h 00
            // min".
            int salud = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int voltaje = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

            // EXTRA_VOLTAGE is in millivolts: 3850 gives 3.85.
            voltajeFinal = voltaje / 1000f;
            getBatteryCapacity(voltajeFinal);
            progressArc.setBottomText(stringSalud(salud));

        }
    };

    /**
     * Codes without a case, including cold, unknown and the 0 default, keep the "unknown" string.
     */
    private String stringSalud(int value){
        String valorSalud = getString(R.string.conexiondesconocida);

        switch (value){
            case BatteryManager.BATTERY_HEALTH_GOOD:
                valorSalud = getString(R.string.saludBuena);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                valorSalud = getString(R.string.saludMuerto);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                valorSalud = getString(R.string.saludCalorPasado);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                valorSalud = getString(R.string.saludVoltajePasado);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                valorSalud = getString(R.string.saludFallo);
                break;
            default:
                break;
        }
        return valorSalud;
    }

    /**
     * Reads the design capacity through reflection on the hidden PowerProfile class, then turns
     * capacity and voltage into hours and minutes. If the class or method is missing, the instance
     * is null and invoke throws. The catch below then leaves textWatch as it was.
     */
    public void getBatteryCapacity(float voltaje) {

        DecimalFormat df = new DecimalFormat("0.00");

        Object mPowerProfile_ = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class)
                    .newInstance(getContext());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // getAveragePower("battery.capacity") returns a boxed Double in mAh, and the cast
            // unboxes it.
            double batteryCapacity = (double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile_, "battery.capacity");

            // Worked example, capacity 3000 mAh at 3.8 V: energia = 11.4, minutos = 60*11.4/3.5 ≈
            // 195.43, vecesAlDia = 15, tiempoDisponible = 24*195.43/165 ≈ 28.43. At 70 progress
            // this gives ≈ 19.90, written as 19.54 for 19 h 54 min.
            double energia = (batteryCapacity*voltaje)/1000;
            // Every constant here scales the result in proportion: doubling Watios halves the
            // time, and doubling tiempoLibre halves it too, through vecesAlDia.
            double Watios = 3.5; //watios
            double minutos = (60*energia)/Watios;
            double tiempoLibre = 3;
            double vecesAlDia = (5*tiempoLibre);
            double tiempoDisponible = (24*minutos)/(11*vecesAlDia);
            // With progress fixed at 70, the shown time is always 70 % of tiempoDisponible.
            double tiempoSegunBateriaDisponible = (tiempoDisponible*progressArc.getProgress())/100;
            // The fraction of an hour becomes minutes, written as hundredths: 0.5 h is 0.30.
            tiempoSegunBateriaDisponible = Math.floor(tiempoSegunBateriaDisponible) + (tiempoSegunBateriaDisponible % 1) * 0.6;
            // DecimalFormat uses the default locale's decimal mark, so the three splits below
            // cover ",", "." and "٫". Only the split that yields two parts sets the result. With
            // "0.00", values under 1 keep their 0 hours: 0.30 gives "0 h 30 min".
            String tiempoFinalDispositivo = df.format(tiempoSegunBateriaDisponible);

            String horasResultado = "";
            String minResultado = "";
            if(tiempoFinalDispositivo.split(",").length == 2){
                horasResultado = tiempoFinalDispositivo.split(",")[0];
                minResultado = tiempoFinalDispositivo.split(",")[1];

                // The two digits are minutes, 00 to 59; only rounding up from 59.5 gives 60, which
                // is capped at 59.
                if(minResultado.matches("(6|7|8|9).*")){
                    minResultado = "59";
                }
            }
            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character and give no parts.
            if(tiempoFinalDispositivo.split("\\.").length == 2){
                horasResultado = tiempoFinalDispositivo.split("\\.")[0];
                minResultado = tiempoFinalDispositivo.split("\\.")[1];

                if(minResultado.matches("(6|7|8|9).*")){
                    minResultado = "59";
                }
            }
            if(tiempoFinalDispositivo.split("٫").length == 2){
                horasResultado = tiempoFinalDispositivo.split("٫")[0];
                minResultado = tiempoFinalDispositivo.split("٫")[1];

                if(minResultado.matches("(6|7|8|9).*")){
                    minResultado = "59";
                }
            }

            // One of the three splits always matches, because the "0.00" pattern always writes a
            // decimal mark in the locale's form.
            textWatch.setText(horasResultado+" h "+minResultado+" min");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the privacy dialog at most once, since "dialogShown" is saved right after showing it,
     * whatever the answer. Only No changes anything: it stores "npaAds" and reloads the ad. Yes, a
     * back press or the 15 s timeout all leave ads personalised.
     */
    private void policiesConsent(){
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean dialogShown = settings.getBoolean("dialogShown", false);

        if(!dialogShown) {
            AlertDialog.Builder consent = new AlertDialog.Builder(getContext());
            consent.setTitle(R.string.titpolicies);
            consent.setMessage(R.string.mespolicies);
            consent.setCancelable(true);
            // Yes stores nothing, so requests stay personalised by default.
            consent.setPositiveButton(R.string.confirmpolicies, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            consent.setNegativeButton(R.string.NOButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The refusal is kept, and the ad already loaded is replaced by a
                    // non-personalised one.
                    settings.edit().putBoolean("npaAds", true).commit();
                    LoadInterest();
                }
            });
            final AlertDialog privacyDialog = consent.create();
            // Buttons exist only once the dialog is shown, so the text sizes are set in onShow: a
            // large Yes and a small No.
            privacyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    privacyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                    privacyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(10);
                }
            });
            privacyDialog.show();

            // Make the textview clickable. Must be called after show()
            ((TextView)privacyDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            // commit writes at once, so a restart right after the first show doesn't bring the
            // dialog back.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("dialogShown", true);
            editor.commit();

            Handler handlerDial = new Handler();
            // Closes the dialog after 15 s if it is still open. That counts as no answer, so
            // "npaAds" stays false.
            handlerDial.postDelayed(new Runnable() {
                public void run() {
                    if(privacyDialog != null && privacyDialog.isShowing())
                        privacyDialog.dismiss();
                }
            }, 15000);
        }
    }

}
