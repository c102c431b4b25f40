/*
 * Builds a screen listing up to three installed apps from a fixed package list, each with a usage
 * percentage drawn at random within a per-app range, and three remaining-time labels whose ranges
 * depend on the static battery level. At view creation it starts a background fetch of a JSON
 * status file and prepares the interstitial provider picked by useAdSelected. The button starts a
 * task that steps a non-cancelable spinner dialog from 1 to 100, calls the process-kill and
 * recent-task logging helpers in the middle band, and then, depending on stado, either asks first
 * or shows an interstitial directly. Finally it lowers each stored percentage and greys out the
 * button. The fetch and the flow communicate only through stado, which keeps its default 0 until
 * the fetch has parsed a status.
 */
package com.briletro.superbatterylife;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdOpened;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsUsageAndRemaining extends Fragment {
    private TextView     txBatteryUsage;
    private TextView     txRemaining;
    private Button       closeBackgroundApps;
    /**
     * One entry per listed app, in the same order as apps and imgid; the flow's onPostExecute
     * lowers every entry in place.
     */
    List<Double>        porcentageUso;
    private AlertDialog  finalDia;
    /**
     * Read only when the view is created, so a change takes effect on the next onCreateView. Each
     * band of ten from 1 to 100 picks its own time ranges. A value of 0 or less, or above 100,
     * matches no band and leaves the remaining-time list empty.
     */
    public static Integer nivelBateria=100;
    /**
     * Created in the flow's onPreExecute and dismissed only in its onPostExecute.
     */
    private ProgressDialog deletingProc;
    /**
     * The running close-background-apps flow, cancelled with the view so that its callbacks never
     * reach a detached fragment.
     */
    private DialgTaskBackgroundApps dialogBack;


    /**
     * The selector values are compile-time constants, so they can serve as case labels.
     * useAdSelected starts at admob and picks three things: the ad objects built in onCreateView,
     * the status URL fetched, and the show method the flow calls.
     */
    private final int admobAdSelect   = 1;
    private       int useAdSelected   = admobAdSelect;
    private final int appnextAdSelect = 2;
    private final int facebookAdSelect= 3;
    /************************************* ADMOB *****************************************************/
    private InterstitialAd AdInter;
    /**
     * FixFrag's preferences, whose "npaAds" turns every request non-personalised once its privacy
     * dialog has been declined.
     */
    private SharedPreferences prefsAds;
    /********************************** FIN ADMOB ****************************************************/
    /********************************* APPNEXT *******************************************************/
    private Interstitial AdInter_Appnext;
    /***************************** FIN APPNEXT *******************************************************/

    /**************************************** json ***************************************************/
    private int stado;
    /**
     * Set by the fetch task from useAdSelected just before it opens the connection.
     */
    String urlGetFinal;
    /**
     * There is one status URL per provider, and only the one matching useAdSelected is requested.
     */
    String urlAdmobget="http://ads-config.example/ficheroApp/SuperBatteryLife/admob/status.json";
    String urlAppnextget="http://ads-config.example/ficheroApp/SuperBatteryLife/appnext/status.json";
    String urlFaceget="http://ads-config.example/ficheroApp/SuperBatteryLife/face/status.json";
    /************************************** fin json *************************************************/

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedinstance) {
        // attachToRoot is false because the fragment hands the view back to its container.
        View v=inflater.inflate(R.layout.appusagefragment,container,false);
        // Loaded once per view and applied to both headers and the button.
        Typeface petralinaObli=Typeface.createFromAsset(getContext().getAssets(),"Petralina-Oblique.ttf");
        txBatteryUsage=v.findViewById(R.id.txBatteryUsage);
        txRemaining   =v.findViewById(R.id.txRemaining);
        txBatteryUsage.setTypeface(petralinaObli);
        txBatteryUsage.setTextSize(17);
        txRemaining.setTypeface(petralinaObli);
        txRemaining.setTextSize(17);

        // apps, imgid and porcentageUso are parallel lists that the running-apps adapter reads by
        // index. paqueteApp is scanned in order, so its order is the priority.
        List<String> apps=new ArrayList<String>();
        List<String> paqueteApp=new ArrayList<String>();
        paqueteApp.add("com.spotify.music");
        paqueteApp.add("com.amazon.mShop.android.shopping");
        paqueteApp.add("com.tinder");
        paqueteApp.add("com.google.android.youtube");
        paqueteApp.add("com.facebook.katana");
        paqueteApp.add("com.snapchat.android");
        paqueteApp.add("com.instagram.android");
        paqueteApp.add("com.whatsapp");
        paqueteApp.add("com.android.chrome");
        paqueteApp.add("com.google.android.apps.maps");

        /************************************** peticion http **********************************************/
        httpPeticionClass peticion=new httpPeticionClass();
        // A new fetch starts each time the view is built. Its result reaches stado only later, on
        // the UI thread.
        peticion.execute();
        /************************************* fin peticion http*********************************************/

        List<Integer> imgid=new ArrayList<Integer>();
        // Recreated per view, so the flow always lowers the current view's values.
        porcentageUso=new ArrayList<Double>();


        // Only the selected provider's objects are built, and the others stay null. For that
        // reason the show step in the flow switches on the same field.
        switch (useAdSelected) {
            case admobAdSelect:
                /************************************* ADMOB *****************************************************/
                AdInter = new InterstitialAd(getContext());
                AdInter.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdInter.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        LoadInterest();
                    }

                    @Override
                    public void onAdClosed() {
                        LoadInterest();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        LoadInterest();
                    }
                });
                // Assigned before the first LoadInterest, because the request builder reads the
                // npaAds flag from it.
                prefsAds = getActivity().getSharedPreferences(FixFrag.PREFS_NAME, Context.MODE_PRIVATE);
                LoadInterest();
                /********************************* FIN ADMOB ****************************************************/
                break;
            case appnextAdSelect:
                /********************************* APPNEXT *******************************************************/
                //Inicialización de Appnext con el contexto
                Appnext.init(getContext());
                //Establecer el AppnextAd con el contexto y placementID como como parametros
                AdInter_Appnext = new Interstitial(getContext(), "APPNEXT_PLACEMENT_ID");

                //Establecer en el callback de apertura
                AdInter_Appnext.setOnAdOpenedCallback(new OnAdOpened() {
                    @Override
                    public void adOpened() {
                        // Appnext reloads after it opens, closes or fails, so a fresh ad is
                        // requested for the next show.
                        LoadInterestAppnext();
                    }
                });
                // Establecer en el callback al cliqueado
                AdInter_Appnext.setOnAdClickedCallback(new OnAdClicked() {
                    // Clicks need no follow-up.
                    @Override
                    public void adClicked() {

                    }
                });
                // Establecer en el callback al cerrado
                AdInter_Appnext.setOnAdClosedCallback(new OnAdClosed() {
                    @Override
                    public void onAdClosed() {
                        LoadInterestAppnext();
                    }
                });
                // Establecer en el callback al error
                AdInter_Appnext.setOnAdErrorCallback(new OnAdError() {
                    @Override
                    public void adError(String error) {
                        LoadInterestAppnext();
                    }
                });

                // First load; later loads come from the callbacks above.
                LoadInterestAppnext();
                /****************************** FIN APPNEXT ******************************************************/
                break;
            // The facebook path builds nothing, and its load and show methods are empty.
            case facebookAdSelect:
                break;
        }




        // An installed package adds one entry to each parallel list, but only while apps holds two
        // or fewer. This caps the lists at three, taken from the first three installed packages in
        // list order, and any later installed package is skipped.
        for(int indice=0; indice < paqueteApp.size();indice++){
            if(appInstalledOrNot(paqueteApp.get(indice))){
               switch (paqueteApp.get(indice)){
                   case "com.spotify.music":
                       if (apps.size()<=2) {
                           apps.add("Spotify Music");
                           imgid.add(R.drawable.repairbattery);
                           // Math.random() is in [0,1), so the value lies in (42.50, 49.75]. For
                           // example, 0.4 gives 49.75 - 2.90 = 46.85. Each case uses its own base
                           // and spread, and the bases fall down the list. The lowest possible
                           // value is Google Maps at just over 12.01.
                           porcentageUso.add(Math.random()*(-7.25)+(49.75));
                       }
                       break;
                   case "com.amazon.mShop.android.shopping":
                       if (apps.size()<=2) {
                           apps.add("Amazon");
                           imgid.add(R.drawable.batteryoptimization);
                           porcentageUso.add(Math.random()*(-6.58)+41.43);
                       }
                       break;
                   case "com.tinder":
                       if (apps.size()<=2) {
                           apps.add("Tinder");
                           imgid.add(R.drawable.batterylowconsumption);
                           porcentageUso.add(Math.random()*(-6.50)+34.62);
                       }
                       break;
                   case "com.google.android.youtube":
                       if (apps.size()<=2) {
                            apps.add("Youtube");
                            imgid.add(R.drawable.regulatebatteryconsume);
                            porcentageUso.add(Math.random()*(-7.26)+31.35);
                       }
                        break;
                   case "com.facebook.katana":
                       if (apps.size()<=2) {
                           apps.add("Facebook");
                           imgid.add(R.drawable.batterylifesaver);
                           porcentageUso.add(Math.random()*(-8.81)+30.98);
                       }
                       break;
                   case "com.snapchat.android":
                       if (apps.size()<=2){
                           apps.add("Snapchat");
                           imgid.add(R.drawable.repararbateria);
                           porcentageUso.add(Math.random()*(-6.82)+25.18);
                       }
                       break;
                   case "com.instagram.android":
                       if (apps.size()<=2) {
                           apps.add("Instagram");
                           imgid.add(R.drawable.optimizaciondebateria);
                           porcentageUso.add(Math.random()*(-5.50)+21.23);
                       }
                       break;
                   case "com.whatsapp":
                       if (apps.size()<=2) {
                           apps.add("WhatsApp");
                           imgid.add(R.drawable.bajoconsumodebateria);
                           porcentageUso.add(Math.random()*(-6.40)+20.05);
                       }
                       break;
                   case "com.android.chrome":
                       if (apps.size()<=2){
                           apps.add("Google Chrome");
                           imgid.add(R.drawable.regularconsumodebateria);
                           porcentageUso.add(Math.random()*(-6.55)+18.66);
                       }
                       break;
                   case "com.google.android.apps.maps":
                       if (apps.size()<=2){
                           apps.add("Google Maps");
                           imgid.add(R.drawable.ahorrarbateria);
                           porcentageUso.add(Math.random()*(-3.25)+15.26);
                       }
                       break;
               }
            }

        }
        // Only apps gets the placeholder text, so the image and percentage lists stay empty in
        // that case.
        if (apps.isEmpty()){
            apps.add(getString(R.string.appsVacio));
        }

        // Three fixed labels, matched by index with imgidRemainigPower and remainingTime.
        List<String> remainingTask   =new ArrayList<String>();
        remainingTask.add(getString(R.string.wifiRemaining));
        remainingTask.add(getString(R.string.movieRemaining));
        remainingTask.add(getString(R.string.callRemaining));

        List<String> remainingTime   =new ArrayList<String>();
        // Pattern "#" prints whole numbers with no decimals, using DecimalFormat's default
        // HALF_EVEN rounding. For example, 0.73 prints "1", and 26.4 prints "26".
        DecimalFormat df = new DecimalFormat("#");
        // Worked case at 5%: the hours draw lies in (0,1] and prints "0" or "1". The minutes draw
        // lies in (16,27], so a random 0.2 gives 27 - 2.2 = 24.8, which prints "25". One possible
        // result is "1h 25m".
        if(nivelBateria>0&&nivelBateria<=10){
            remainingTime.add(df.format(Math.random()*(-1)+1)+"h "+df.format(Math.random()*(-11)+27)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+1)+"h "+df.format(Math.random()*(-8)+9)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+2)+"h "+df.format(Math.random()*(-11)+49)+"m");
        }
        // The bands share no values, so for any level from 1 to 100 exactly one block adds its
        // three entries.
        if (nivelBateria>10&&nivelBateria<=20){
            remainingTime.add(df.format(Math.random()*(-1)+2)+"h "+df.format(Math.random()*(-27)+44)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+3)+"h "+df.format(Math.random()*(-11)+23)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+3)+"h "+df.format(Math.random()*(-14)+59)+"m");
        }
        if (nivelBateria>20&&nivelBateria<=30){
            remainingTime.add(df.format(Math.random()*(-1)+3)+"h "+df.format(Math.random()*(-9)+56)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+4)+"h "+df.format(Math.random()*(-7)+45)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+4)+"h "+df.format(Math.random()*(-7)+59)+"m");
        }
        if (nivelBateria>30&&nivelBateria<=40){
            remainingTime.add(df.format(Math.random()*(-1)+4)+"h "+df.format(Math.random()*(-21)+23)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+4)+"h "+df.format(Math.random()*(-9)+55)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-16)+17)+"m");
        }
        if (nivelBateria>40&&nivelBateria<=50){
            remainingTime.add(df.format(Math.random()*(-1)+4)+"h "+df.format(Math.random()*(-17)+56)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-16)+18)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-31)+54)+"m");
        }
        if (nivelBateria>50&&nivelBateria<=60){
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-19)+32)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-26)+46)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-18)+21)+"m");
        }
        if (nivelBateria>60&&nivelBateria<=70){
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-12)+46)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-21)+56)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-20)+44)+"m");
        }
        if (nivelBateria>70&&nivelBateria<=80){
            remainingTime.add(df.format(Math.random()*(-1)+5)+"h "+df.format(Math.random()*(-18)+53)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-15)+16)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+7)+"h "+df.format(Math.random()*(-12)+23)+"m");
        }
        if (nivelBateria>80&&nivelBateria<=90){
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-8)+25)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-22)+42)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+7)+"h "+df.format(Math.random()*(-26)+57)+"m");
        }
        // The default level of 100 lands in this band.
        if (nivelBateria>90&&nivelBateria<=100){
            remainingTime.add(df.format(Math.random()*(-1)+7)+"h "+df.format(Math.random()*(-16)+59)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+6)+"h "+df.format(Math.random()*(-12)+47)+"m");
            remainingTime.add(df.format(Math.random()*(-1)+8)+"h "+df.format(Math.random()*(-30)+31)+"m");
        }

        List<Integer> imgidRemainigPower=new ArrayList<Integer>();
        imgidRemainigPower.add(R.drawable.estimatebattery);
        imgidRemainigPower.add(R.drawable.savingbattery);
        imgidRemainigPower.add(R.drawable.batterydoctor);
        ListView lst2=v.findViewById(R.id.lst2);
        AdapterReimainingPower adapter2=new AdapterReimainingPower(v.getContext(),remainingTask,imgidRemainigPower,remainingTime);
        // The remaining-power list gets three labels, three images and the times built above.
        lst2.setAdapter(adapter2);

        ListView lst=v.findViewById(R.id.lst);
        AdapterRunningApps adapter=new AdapterRunningApps(v.getContext(),apps,imgid,porcentageUso);
        // The running-apps list receives the parallel lists built by the scan above.
        lst.setAdapter(adapter);

        closeBackgroundApps=v.findViewById(R.id.closeBackgroundApps);
        closeBackgroundApps.setTypeface(petralinaObli);
        closeBackgroundApps.setTextSize(18);
        // The button is enabled afresh with each new view. The flow's onPostExecute disables it
        // again.
        closeBackgroundApps.setEnabled(true);
        closeBackgroundApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created per click because an AsyncTask can execute only once. The
                // field keeps the latest task so onDestroyView can cancel it.
                dialogBack=new DialgTaskBackgroundApps();
                dialogBack.execute();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialogBack != null) {
            // cancel(true) interrupts the sleeping background thread. AsyncTask then skips
            // onPostExecute, so no dialog, ad or button change happens once the view is gone.
            dialogBack.cancel(true);
        }
    }

    /********************************* ADMOB *******************************************************/
    private void LoadInterest(){
        // Builds a new request on each call; the listener above calls this again on open, close
        // and failure. Once FixFrag's privacy dialog was declined, the request is non-personalised.
        AdInter.loadAd(FixFrag.adRequest(prefsAds));
    }
    /****************************** FIN ADMOB ******************************************************/

    /****************************** APPNEXT ********************************************************/
    private void LoadInterestAppnext(){
        // The same placement object is reloaded by every Appnext callback.
        AdInter_Appnext.loadAd();
    }
    /**************************** FIN APPNEXT ******************************************************/

    /*************************** Facebook *********************************************************/
    private void LoadInterestFacebook(){

    }
    /*************************** Fin Facebook *****************************************************/

    /********************************ADMOB *********************************************************/
    private void showAdInterest(){
        // Shows the interstitial when one is ready. Otherwise it starts a load and calls show
        // straight after.
        if(AdInter.isLoaded()){
            AdInter.show();
        }else{
            LoadInterest();
            AdInter.show();
        }
    }
    /******************************* FIN ADMOB ******************************************************/

    /********************************* APPNEXT *******************************************************/
    private void showAdInterestAppnext(){
        // Same pattern for Appnext, using its own loaded check.
        if(AdInter_Appnext.isAdLoaded()){
            AdInter_Appnext.showAd();
        }else{
            AdInter_Appnext.loadAd();
            AdInter_Appnext.showAd();
        }
    }
    //************************** Fin APPNEXT  ***************************************************

    /**********************************FACEBOOK ***************************************************/
    private void showAdInterestFace(){}
    /*************************************fin facebok**********************************************/
    private  boolean appInstalledOrNot(String uri){
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // this method uses that exception as its only not-installed signal.
        PackageManager packageManager= getActivity().getPackageManager();
        boolean app_installado;
            try{
                packageManager.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
                app_installado=true;
            }catch (PackageManager.NameNotFoundException e){
                app_installado=false;
            }
        return app_installado;
    }

     void KillBackground(String nameApp){

            // Walks the running processes and skips the app's own package and the listed core
            // system process names. It calls killBackgroundProcesses only for a process whose name
            // equals nameApp exactly. The platform stops only background processes this way, and
            // it requires the KILL_BACKGROUND_PROCESSES permission.
            ActivityManager acm = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInformation = new ActivityManager.MemoryInfo();
            acm.getMemoryInfo(memInformation);
            List<ActivityManager.RunningAppProcessInfo> tareasList = acm.getRunningAppProcesses();
            for (int i = 0; i < tareasList.size(); i++) {
                ActivityManager.RunningAppProcessInfo process = tareasList.get(i);
                String pname = process.processName;
                if (!pname.equals(getContext().getApplicationContext().getPackageName()) && !pname.equals("android")
                        && !pname.equals("com.android.bluetooth") && !pname.equals("android.process.acore")
                        && !pname.equals("system") && !pname.equals("com.android.phone") && !pname.equals("com.android.systemui")
                        && !pname.equals("com.android.launcher")) {
                    if (pname.equals(nameApp)){
                        acm.killBackgroundProcesses(pname);
                    }
            }
        }
    }

    private void listTasks() throws PackageManager.NameNotFoundException {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 20 recent tasks with no flags and logs each one as package:label. A
        // package without application info throws NameNotFoundException, which ends the loop and
        // passes to the caller.
        List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(20, 0);
        for (ActivityManager.RecentTaskInfo task : tasks) {
            String packagename = task.baseIntent.getComponent().getPackageName();
            String name = getActivity().getPackageManager().getApplicationLabel( getActivity().getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA)).toString();
            Log.d("APPS BUENAS:",packagename+":"+name);
        }
    }

    /**
     * Only doInBackground runs off the UI thread. The other callbacks touch dialogs, fields and
     * the button on the UI thread.
     */
    private class DialgTaskBackgroundApps extends AsyncTask<String,Integer,Integer>{
        @Override
        protected void onPreExecute() {
            deletingProc=new ProgressDialog(getContext());
            deletingProc.setTitle(getString(R.string.titleDialEspere));
            deletingProc.setMessage(getString(R.string.messDialBackground));
            deletingProc.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog is not cancelable, so the user cannot dismiss it with back and it stays
            // up until onPostExecute.
            deletingProc.setCancelable(false);
            deletingProc.setProgress(0);
            deletingProc.setMax(100);
            deletingProc.show();

        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Runs 100 steps, each sleeping a random 0 to 999 ms, which is about 50 seconds on
            // average. Each step publishes its number, from 1 to 100.
            int iterac=0;
            while (iterac<100){
                ++iterac;
                try{
                    Thread.sleep((long)(1000*Math.random()));
                }catch (InterruptedException e){
                    // An interrupt marks the task cancelled. The loop still runs to the end, but
                    // onProgressUpdate drops every later update.
                    cancel(true);
                }
                publishProgress(iterac);
            }
            return iterac;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates already queued when the view cancelled the flow are dropped.
            if (isCancelled()) {
                return;
            }
            deletingProc.setProgress(values[0]);
            // The bands are open at both ends, so the values 21, 40, 41, 60, 61, 80, 81 and 100
            // match none of them. Those values, and everything below 22, keep the previous
            // message. For example, 41 keeps the first message and 42 switches to the second.
            if (values[0]>21 && values[0]<40){
                deletingProc.setMessage(getString(R.string.prog1BackgroundMensaje));
            }else if (values[0]>41 && values[0]<60){
                deletingProc.setMessage(getString(R.string.prog2BackgroundMensaje));
            }else if (values[0]>61 && values[0]<80){
                deletingProc.setMessage(getString(R.string.prog2Mensaje));
                // This branch runs for each value from 62 to 79, up to 18 times, on the UI thread.
                KillBackground("");
                try {
                    listTasks();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }else if (values[0]>81 && values[0]<100){
                deletingProc.setMessage(getString(R.string.prog4Mensaje));
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // The spinner is dismissed first, so the end dialog or ad does not appear beneath it.
            deletingProc.dismiss();
            // stado is still 0 if the fetch has not finished, or if its body could not be parsed.
            if(stado==0){
                AlertDialog.Builder buildAlerta=new AlertDialog.Builder(getContext());
                buildAlerta.setTitle(R.string.tittleDialFin);
                buildAlerta.setMessage(R.string.messageDialFinBack);
                buildAlerta.setCancelable(false);
                buildAlerta.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (useAdSelected){
                            case admobAdSelect:
                                // Confirming shows the selected provider's interstitial.
                                showAdInterest();
                                break;
                            case appnextAdSelect:
                                showAdInterestAppnext();
                                break;
                            case facebookAdSelect:
                                showAdInterestFace();
                                break;
                        }
                    }
                });
                buildAlerta.setNegativeButton(R.string.NOButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                finalDia=buildAlerta.create();
                // The Handler is created on the UI thread, so the delayed run re-enables the
                // negative button there after 20000 ms, which is 20 seconds.
                final Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalDia.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    }
                },20000);
                finalDia.show();
                // The button is disabled only after show(), because AlertDialog creates its
                // buttons when the dialog is shown, and getButton returns null before that.
                finalDia.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }else{
                // With a nonzero stado, the interstitial is shown with no dialog first. This
                // switch has no facebook case, so that selection shows nothing.
                switch (useAdSelected){
                    case admobAdSelect:
                        showAdInterest();
                        break;
                    case appnextAdSelect:
                        showAdInterestAppnext();
                        break;
                }
            }
            for (int b=0; b<porcentageUso.size(); b++){
                // Each percentage drops by a draw in (8.35, 11.01]. For example, 46.85 - (11.01 -
                // 0.5·2.66 = 9.68) = 37.17. The lowest initial value is just over 12.01, so every
                // entry stays above 1.0.
                porcentageUso.set(b,porcentageUso.get(b)-(Math.random()*(-2.66)+11.01));
                Log.d("RESULTADO PORCENTAGE:",String.valueOf(porcentageUso.get(b)));
            }
            // Disabling and greying the button lets the flow run only once per view.
            closeBackgroundApps.setEnabled(false);
            closeBackgroundApps.setBackgroundColor(Color.GRAY);
        }
    }
/***************************************** httpPeticionClass ***********************************/
    class httpPeticionClass extends AsyncTask<String,String,String>{
        /**
         * Held as a field so the finally block can disconnect it.
         */
        HttpURLConnection getConnection;

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder resultadoDatos=new StringBuilder();
            try{
                // Uses the same selector as the ad setup, so the fetched status belongs to the
                // active provider.
                switch (useAdSelected){
                    case admobAdSelect:
                        urlGetFinal=urlAdmobget;
                        break;
                    case appnextAdSelect:
                        urlGetFinal=urlAppnextget;
                        break;
                    case facebookAdSelect:
                        urlGetFinal=urlFaceget;
                        break;
                }
                URL urlSolicitada=new URL(urlGetFinal);
                getConnection=(HttpURLConnection)urlSolicitada.openConnection();
                InputStream inputDatos=new BufferedInputStream(getConnection.getInputStream());
                BufferedReader readerDatos=new BufferedReader(new InputStreamReader(inputDatos));
                String lineDatos="";
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((lineDatos=readerDatos.readLine())!=null){
                    resultadoDatos.append(lineDatos);
                }
            }catch (Exception ex){
                // On any failure, whatever was read so far, possibly nothing, is still returned
                // and handed to onPostExecute.
                ex.printStackTrace();
            }finally {
                getConnection.disconnect();
            }
            return resultadoDatos.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            try{
                // The body is expected to be an object whose "data" array holds objects with an
                // integer "status". An empty or malformed body throws JSONException, and stado
                // then keeps its previous value.
                JSONObject datosObjet=new JSONObject(s);
                JSONArray arrayDatos=datosObjet.getJSONArray("data");
                for(int i=0; i<arrayDatos.length(); i++){
                    JSONObject localObjectData=arrayDatos.getJSONObject(i);
                    // Each element overwrites stado, so the last element wins. For example,
                    // {"data":[{"status":1},{"status":0}]} leaves stado at 0. Both this method and
                    // the flow's onPostExecute run on the UI thread, so the flow sees the written
                    // value.
                    stado=localObjectData.getInt("status");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
/**************************************** fin json *********************************************/
}
