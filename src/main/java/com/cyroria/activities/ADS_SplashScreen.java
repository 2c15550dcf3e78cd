/*
 * Runs the startup gate behind the splash layout. The answer to the coarse-location permission
 * request leads to MainInit, which needs a connection and then asks the server for its app version
 * with a GETAPPVERSION request via BackgroundTask. onTaskCompleted compares that reply with the
 * installed versionName and versionCode. It then either shows a non-cancelable update dialog or
 * calls nextActivity, which after SPLASH_TIME_OUT opens the home menu for a logged-in session and
 * the login screen otherwise. When MainInit or nextActivity finds no connection, the CustomDialog
 * internet dialog is shown and routing does not continue.
 */
package com.cyroria.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.ParentActivity;
import com.cyroria.R;
import com.cyroria.Utility.network_check;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.CustomDialog;
import com.cyroria.common.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Startup sequence. First ask for coarse location. Then, if online, compare the installed version
 * with the server's. Finally, after a delay, open home or login.
 */
public class ADS_SplashScreen extends ParentActivity  implements OnTaskCompleted{

    String currentVersion,latestVersion;
    int currentCode;
    /**
     * Delay in milliseconds between deciding the route and starting the next screen; 2000 gives
     * two seconds of splash.
     */
    private static int SPLASH_TIME_OUT=2000;
    network_check nwchk;
    SessionManager session;
    Context context = this;
    Dialog dialog;
    /**
     * Request code tying the permission request to the case handled in onRequestPermissionsResult.
     */
    public final int REQUEST_COARSE_LOCATION = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_splash);

        nwchk = new network_check(context);

        session = new SessionManager(context);
        checkLocationPermission();


    }

    /**
     * Offline, this shows the internet dialog and returns without requesting the version or
     * routing.
     */
    public void MainInit(){

        if(nwchk.isConnectingToInternet()){
            getCurrentVersion();
        }else {
            new CustomDialog(this).showInternetDialog(this);
        }
    }

    /**
     * Nothing proceeds until the permission is granted, or refused for good. A denial comes back
     * through onRequestPermissionsResult, which asks again.
     */
    protected void checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        } else {
            MainInit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION:
                // An empty grantResults fails both length checks, falls to the last branch and
                // asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainInit();
                }else if (grantResults.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The system would refuse every new request at once, so startup goes on.
                    MainInit();
                }else {
                    // Asking again after a denial that still allows a rationale repeats the system
                    // prompt, so startup waits on the user each time.
                    checkLocationPermission();
                }
                break;
        }
    }


    /**
     * Records the installed versionName and versionCode in fields for onTaskCompleted, then sends
     * the version request; the comparison happens only when the reply arrives.
     */
    private void getCurrentVersion(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        currentVersion = pInfo.versionName;
        currentCode = pInfo.versionCode;

        try{

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject_request = new JSONObject();
            try {
                // Request body is {"Obj": {"OsType": true, "Token": "GETAPPVERSION"}}.
                jsonObject.put("OsType", true);
                jsonObject.put("Token", "GETAPPVERSION");
                jsonObject_request.put("Obj", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BackgroundTask bg = new BackgroundTask(context, "GETAPPVERSION");
            bg.execute("",jsonObject_request.toString());

        }catch (Exception e){
            Log.d("ADS_SPlashScreen","Error get version="+e);
        }

    }

    /**
     * Ignores flag and treats the reply as the version answer. Every path ends in showUpdateDialog
     * or nextActivity: a Result other than "true" in any case leaves onlineVersion empty, and
     * malformed JSON or a missing key lands in the catch, which routes on.
     */
    @Override
    public void onTaskCompleted(String values, String flag) {
        try {

            String onlineVersion = "";
            String versionCode = "";
            JSONObject json_result = new JSONObject(values);
            // Result is compared as text, so a boolean true and the string "TRUE" both pass.
            if((json_result.get("Result")).toString().equalsIgnoreCase("true")) {
                JSONObject resultStr = json_result.getJSONObject("result");
                onlineVersion = resultStr.get("AppVersion").toString();
                versionCode = resultStr.get("VersionCode").toString();
            }

            if(onlineVersion!=null && !onlineVersion.isEmpty()){
                // A version name that differs, ignoring case, shows the dialog only when the
                // server's VersionCode is higher than the installed one. For example, installed
                // "1.3" with server "1.2" and a lower code goes on. A code that is not a number
                // throws, and startup goes on.
                if(!onlineVersion.equalsIgnoreCase(currentVersion) && Integer.parseInt(versionCode) > currentCode){
                    showUpdateDialog();
                }else {
                    nextActivity();
                }
            }else {
                nextActivity();
            }

            Log.d("update", "Current version " + currentVersion + "playstore version " + onlineVersion);
            Log.d("update", "Current Code " + currentCode + "playstore version " + versionCode);

        }catch (Exception e){
            Log.d("ADS_SplashScreen","Error ocured getting the version="+e);
            nextActivity();
        }
    }

    /**
     * The connection is checked again here; offline it shows the internet dialog instead of
     * routing.
     */
    public void  nextActivity(){
        if(nwchk.isConnectingToInternet()){
            // The posted runnable runs after SPLASH_TIME_OUT; logged-in users go to
            // ADS_HomeLayerStack with index "0", the same value login passes, and the others get
            // the login screen while the splash finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (session.isLoggedIn()) {
                        Log.d("ADS_SplashScreen","Session");
                        ApiCalls.doIntent(context, ADS_HomeLayerStack.class,"0",true);
                    }else {
                        Log.d("ADS_SplashScreen","Login");
                        Intent i = new Intent(context, ADS_LoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        }else {
            new CustomDialog(this).showInternetDialog(this);
        }
    }

    /**
     * Reads a version string from the Play Store listing page and, in onPostExecute, makes a
     * route-or-update choice like onTaskCompleted's, but using a float comparison of version
     * names.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                // The eighth element matching the selector supplies its own text; fewer matches
                // make get(7) throw, and the catch returns null like any other failure, including
                // a timeout after 30000 ms.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select(".hAyfc .htlgb")
                        .get(7)
                        .ownText();
                Log.d("ADS SplashScreen","version="+newVersion);
                return newVersion;
            } catch (Exception e) {
                return newVersion;
            }
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // A null or empty result skips the comparison and routes after the delay. Otherwise
            // the names parse as floats, so "1.2" against "1.3" compares 1.2 < 1.3 and shows the
            // update dialog.
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                if (Float.valueOf(currentVersion) < Float.valueOf(onlineVersion)) {
                    //show dialog
                    showUpdateDialog();
                }else {
                    if(nwchk.isConnectingToInternet()){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (session.isLoggedIn()) {
                                    ApiCalls.doIntent(context, ADS_HomeLayerStack.class,"0",true);
                                }else {
                                    Intent i = new Intent(context, ADS_LoginActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        }, SPLASH_TIME_OUT);
                    }else {
                        new CustomDialog(ADS_SplashScreen.this).showInternetDialog(ADS_SplashScreen.this);
                    }
                }

            }else {
                Log.d("SplashScreen","PlayStore version="+onlineVersion);

                if(nwchk.isConnectingToInternet()){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (session.isLoggedIn()) {
                                ApiCalls.doIntent(context, ADS_HomeLayerStack.class,"0",true);
                            }else {
                                Intent i = new Intent(context, ADS_LoginActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }, SPLASH_TIME_OUT);
                }else {
                    new CustomDialog(ADS_SplashScreen.this).showInternetDialog(ADS_SplashScreen.this);
                }

            }

            Log.d("update", "Current version " + currentVersion + "playstore version " + onlineVersion);

        }
    }

    /**
     * The dialog cannot be closed with back or an outside tap, and its only button opens the store
     * page through a market URI; nothing here calls nextActivity, so the splash stays behind it.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("A New Update is Available");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        dialog = builder.show();
    }

}
