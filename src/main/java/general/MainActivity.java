/*
 * Hosts the app's web page in a WebView and switches the screen between a splash activity, a "no
 * network" layer and the loaded page. onCreate either shows the permission explanation or
 * initializes the app through Registry, and once permissions are granted LoadControls builds the
 * page URL from the device id and language and configures the WebView. Each page start arms a 30
 * second timeout, which the page clears by calling externalCommand("LOADED") through the
 * JavaScript bridge. While the network is reported down, resource loads and errors schedule a 5
 * second alarm broadcast back to this activity, and the receiver then decides whether to show the
 * error layer. Sync events trigger recovery. The fields loading, loaded, timeout, webViewStatus
 * and pi_PTMain are shared by these callbacks, and the receiver only listens between onResume and
 * onPause.
 */
package general;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import exceptions.ExceptionManager;

import gps.LocationService;

import log.LogPublisher;

import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.ptlib.R;

public class MainActivity extends Activity {

    /**
     * Action of the broadcast that the connectivity alarm sends back to this activity; the
     * receiver also listens for "tso.sync.syncevent".
     */
    public static final String BROADCAST_ACTION_PT = "tso.sync.ptmain";

    private WebView mWebView;
    /**
     * True from the moment the splash activity is started until CloseSplashWindow runs; it stops a
     * second splash from being started and stops onLoadResource from scheduling checks during the
     * splash.
     */
    private boolean loading = false;
    /**
     * Set by the page's LOADED command and cleared by an ERR_INTERNET_DISCONNECTED error; it
     * decides whether recovery only reloads the page or runs LoadControls again.
     */
    private boolean loaded = false;
    /**
     * Set by every onPageStarted and cleared by LOADED; if it is still true when the 30 second
     * delay runs out, the error layer is shown.
     */
    private boolean timeout = true;
    /**
     * ChangeWebViewStatus acts only when this value changes, so setting the same status twice
     * posts no UI work.
     */
    private enumWebViewStatus webViewStatus = enumWebViewStatus.UNDEFINED;
    private RelativeLayout notInternetLayer;
    /**
     * Pending connectivity alarm; while it is non-null no new check is scheduled, and the receiver
     * sets it back to null when a broadcast arrives.
     */
    private PendingIntent pi_PTMain;
    private final Handler timeoutHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);

            //Borrar de Registry la referencia a la ventana de Splash
            Registry.GetInstance().RemoveAttribute("SplashWindow");

            notInternetLayer = (RelativeLayout) findViewById(R.id.not_network_layout);

            mWebView = (WebView)findViewById(R.id.webView);

            Registry registry = Registry.GetInstance();

            // Registry serves as the Context here; because showDisclosure defaults to false, a
            // first run with nothing stored shows the permission explanation instead of
            // initializing.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registry);
            boolean showDisclosure = prefs.getBoolean("showDisclosure", false);
            // The same disclosure choice is made on first creation and on recreation from saved
            // state.
            if(savedInstanceState == null) {
                if (!showDisclosure) {
                    registry.ShowMessagePermissionsExplanations(this);
                } else {
                    registry.InitializeApp(this);
                }
            }else {
                if (!showDisclosure) {
                    registry.ShowMessagePermissionsExplanations(this);
                } else {
                    registry.InitializeApp(this);
                }
            }

            // Without permissions the page is not loaded here; onRequestPermissionsResult calls
            // LoadControls once Registry reports them granted.
            if(registry.PERMISSIONS_GRANTED) {
                LoadControls();
            }else {
                if (notInternetLayer.getVisibility() == View.VISIBLE) {
                    notInternetLayer.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        } finally {
            //Keep the keyboard hidden
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * The field is compared and updated on the calling thread, which may be the JavaScript bridge
     * or the receiver, and only the view changes are posted to the UI thread.
     */
    private void ChangeWebViewStatus(enumWebViewStatus newStatus){
        try{
            if(webViewStatus != newStatus){
                webViewStatus = newStatus;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // UNDEFINED has no case, so it changes no views; every other status
                            // both hides or shows the error layer and opens or closes the splash.
                            switch (newStatus){
                                case SPLASH_WINDOW:
                                    OpenSplashWindow();
                                    if (notInternetLayer.getVisibility() == View.VISIBLE) {
                                        notInternetLayer.setVisibility(View.GONE);
                                    }
                                    break;
                                case CONNECTIVITY_ISSUES:
                                    if (notInternetLayer.getVisibility() != View.VISIBLE) {
                                        notInternetLayer.setVisibility(View.VISIBLE);
                                    }
                                    CloseSplashWindow();
                                    break;
                                case OK:
                                    if (notInternetLayer.getVisibility() == View.VISIBLE) {
                                        notInternetLayer.setVisibility(View.GONE);
                                    }
                                    CloseSplashWindow();
                                    break;
                            }
                        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "ChangeWebViewStatus.runOnUiThread"); }
                    }
                });
            }
        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "ChangeWebViewStatus"); }
    }

    private void OpenSplashWindow(){
        try {
            // Guards against stacking splash activities when SPLASH_WINDOW is entered again before
            // the previous splash has closed.
            if(!loading) {
                loading = true;
                Intent splashIntent = new Intent(MainActivity.this, SplashActivity.class);
                startActivity (splashIntent);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "OpenSplashWindow");
        }
    }

    private void CloseSplashWindow(){
        try {
            // The splash is looked up in Registry under "SplashWindow"; if nothing is stored
            // there, nothing is closed.
            Object temp = Registry.GetInstance().GetAttribute("SplashWindow");
            if(temp != null) {
                SplashActivity sw = (SplashActivity)temp;
                sw.closeWindow();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CloseSplashWindow");
        } finally {
            // This is reset even when the lookup or the close fails, so a later SPLASH_WINDOW
            // status can open a new splash.
            loading = false;
        }
    }

    private void LoadControls(){
        try {
            // Shows the splash before loading starts; on a retry this also replaces
            // CONNECTIVITY_ISSUES, which hides the error layer.
            ChangeWebViewStatus(enumWebViewStatus.SPLASH_WINDOW);

            String url = getString(R.string.mobile_url);
            String geolocationPath = getString(R.string.geolocation_db_path);
            String urlDId = url + "?did=" + Registry.GetInstance().GetDeviceID();
            String urlDIdLan = urlDId + "&lan=" + getResources().getConfiguration().locale.getLanguage();

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(urlDIdLan);
            mWebView.setWebViewClient(new ViewMyWebClient());
            mWebView.getSettings().setGeolocationDatabasePath(geolocationPath);
            mWebView.getSettings().setGeolocationEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setUseWideViewPort(true);
            // The page calls WebAppInterface.externalCommand under the JavaScript name "android".
            mWebView.addJavascriptInterface(new WebAppInterface(this), "android");
            // Geolocation prompts are answered without asking the user: they are allowed for the
            // app origin and refused for any other origin, and the false argument keeps the
            // decision from being retained.
            mWebView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grant geolocation to the app's own page only
                    callback.invoke(origin, IsAppOrigin(origin), false);
                }
            });

            Button btnRetry = (Button)findViewById(R.id.btn_retry);
            // A retry runs the whole of LoadControls again, so the settings, clients and
            // JavaScript interface are applied once more and the URL is rebuilt.
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LoadControls();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnRetry.onClick");
                    }
                }
            });
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }
    }

    // Whether the url is on the app's own site: the scheme, host and port of R.string.mobile_url
    private boolean IsAppOrigin(String url) {
        Uri app = Uri.parse(getString(R.string.mobile_url));
        Uri other = Uri.parse(url);
        return app.getScheme().equals(other.getScheme()) && app.getEncodedAuthority().equals(other.getEncodedAuthority());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            //Add Broadcast Receive for Monitors work
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_ACTION_PT);
            filter.addAction("tso.sync.syncevent");
            // Registered here and unregistered in onPause, so alarms that fire while the activity
            // is paused are not handled by this receiver.
            registerReceiver(broadcastReceiver, filter);
        } catch (Exception ex) { }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only broadcasts that carry a "Type" extra take this branch; sync events without
                // extras fall through to the action check below.
                if(intent.getExtras() != null && !intent.getExtras().isEmpty() && intent.getExtras().containsKey("Type")) {
                    if(intent.getExtras().getString("Type").equals("CHECKCONNECTIVITY")){
                        // Example: if the connection state changed at t=0 and the alarm fires at
                        // t=5200 ms, 5200 > 5000 and the error layer is shown; if the state
                        // changed at t=1000, the gap is only 4200 and nothing happens.
                        SyncAgent syncAgent = SyncAgent.GetInstance();
                        //Si pasaron mas de 5 segundos y sigue sin conexion entonces mostrar error
                        if(syncAgent != null && !syncAgent.isConnected && (System.currentTimeMillis() - syncAgent.connectionStatusChangedOn) > 5000){
                            ChangeWebViewStatus(enumWebViewStatus.CONNECTIVITY_ISSUES);
                            LogPublisher.Publish("CheckConnectivity - onLoadResource: " + intent.getExtras().getString("Url"));
                        }
                    }
                }else if("tso.sync.syncevent".equals(intent.getAction())){
                    //Si tiene problemas de conexion
                    if(webViewStatus == enumWebViewStatus.CONNECTIVITY_ISSUES){
                        // If the page has already reported LOADED, a reload is enough and OK is
                        // set at once; otherwise the page is rebuilt from scratch, starting with
                        // the splash.
                        if(loaded) {
                            mWebView.reload();
                            ChangeWebViewStatus(enumWebViewStatus.OK);
                        }else{
                            LoadControls();
                        }
                    }
                }
            }catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "broadcastReceiver.onReceive");
            } finally {
                // Cleared on every broadcast, so after any delivery onLoadResource and
                // onReceivedError can schedule a new check.
                pi_PTMain = null;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the receiver and every location timer and sensor when the activity leaves the
            // foreground.
            unregisterReceiver(broadcastReceiver);

            LocationService locationService = LocationService.GetInstance();
            if (locationService != null) {
                locationService.stopAccelerometer();
                locationService.StopTimer_Idling();
                locationService.StopTimer_HeartBeat();
                locationService.StopTimer_POIsMonitor();
                locationService.stopGPS();
            }
            // Tracking is marked off even when no LocationService instance exists.
            LocationService.Settings.TrackingOn = false;
        } catch (Exception ex) { }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed(){
        try {
            // Back first moves through the WebView history, and the activity handles it only when
            // there is no earlier page.
            if (!mWebView.canGoBack()) {
                super.onBackPressed();
            } else {
                mWebView.goBack();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onBackPressed");
        }
    }

    private class ViewMyWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (IsAppOrigin(url)) {
                        view.loadUrl(url);
                    } else {
                        // Other sites open in the browser, away from the android interface
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }catch(Exception ex){
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "shouldOverrideUrlLoading");
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try{
                //Set to timeout the loaded page
                timeout = true;
                //Handler Time out load page, the only one pending
                timeoutHandler.removeCallbacksAndMessages(null);
                // Example: a page starts at t=0 and LOADED arrives at t=12 s, so timeout is false
                // when this runs at 30 s and nothing changes. Without LOADED, the error layer is
                // shown. Each new page start removes the earlier Runnable, so only the latest
                // start counts.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(timeout){
                            ChangeWebViewStatus(enumWebViewStatus.CONNECTIVITY_ISSUES);
                        }
                    }
                }, 30000);
            }catch(Exception ex){
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPageStarted");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            try{
                //Si no se esta esperando el Broadcast al hilo Main o ya hubo problemas de Internet
                SyncAgent syncAgent = SyncAgent.GetInstance();
                // A check is scheduled only when the splash is not shown, SyncAgent reports no
                // connection, no alarm is pending and the error layer is not already up.
                if(!loading && !syncAgent.isConnected && pi_PTMain == null && webViewStatus != enumWebViewStatus.CONNECTIVITY_ISSUES){
                    //Por Broadcast al hilo Main comprobar si hay que mostrar error
                    Intent intent = new Intent(MainActivity.BROADCAST_ACTION_PT);
                    intent.putExtra("Type", "CHECKCONNECTIVITY");
                    intent.putExtra("Url", url);
                    // Uses the same request code and intent as onReceivedError, so both paths
                    // refer to one broadcast; the alarm fires 5 seconds later even if the device
                    // is asleep.
                    pi_PTMain = PendingIntent.getBroadcast(MainActivity.this, 500, intent, 0);
                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 5000), pi_PTMain);
                }
            }catch(Exception ex){
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLoadResource");
            }finally {
                // Runs in finally so the base handling happens whether or not a check was
                // scheduled.
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString().toLowerCase();
                    String errorDesc = "";
                    // Below M the description stays empty, so the disconnected-error test below
                    // never matches on those versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        errorDesc = error.getDescription().toString();
                    }

                    // Errors from URLs containing "google" or "websync", compared in lower case,
                    // are ignored completely.
                    if(!url.contains("google") && !url.contains("websync")) {
                        if (errorDesc.contains("ERR_INTERNET_DISCONNECTED")) {
                            // Clearing loaded makes the next sync-event recovery call LoadControls
                            // instead of only reloading.
                            loaded = false;
                        }
                        //Si no se esta esperando el Broadcast al hilo Main o ya hubo problemas de Internet
                        if (pi_PTMain == null && webViewStatus != enumWebViewStatus.CONNECTIVITY_ISSUES &&
                                    !SyncAgent.GetInstance().isConnected) {
                            //Por Broadcast al hilo Main comprobar si hay que mostrar error
                            Intent intent = new Intent(MainActivity.BROADCAST_ACTION_PT);
                            intent.putExtra("Type", "CHECKCONNECTIVITY");
                            intent.putExtra("Url", url);
                            // Same scheduling as in onLoadResource, except that here the loading
                            // flag is not checked, so errors during the splash can schedule a
                            // check too.
                            pi_PTMain = PendingIntent.getBroadcast(MainActivity.this, 500, intent, 0);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 5000), pi_PTMain);
                        }
                    }
                }
            }catch(Exception ex){
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceivedError");
            }
        }
    }

    public class WebAppInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String externalCommand(String cmd, String data) {
            JSONObject output = new JSONObject();
            try {
                if(cmd.equals("LOADED")){
                    // The page reports that it has finished loading: the 30 second timeout is
                    // disarmed and the splash and error layer are cleared.
                    loaded = true;
                    timeout = false;
                    ChangeWebViewStatus(enumWebViewStatus.OK);
                    output.put("data", true);
                    output.put("code", 1);
                    output.put("message", "");
                } else if (cmd.equals("LOCATION")) {
                    // Returns the last known fix as lat, lng and tim, where tim is the fix time in
                    // milliseconds since the epoch.
                    if(LocationService.currentBestLocation != null){
                        JSONObject latLon = new JSONObject();
                        latLon.put("lat", LocationService.currentBestLocation.getLatitude());
                        latLon.put("lng", LocationService.currentBestLocation.getLongitude());
                        latLon.put("tim", LocationService.currentBestLocation.getTime());
                        output.put("data", latLon);
                        output.put("code", 1);
                        output.put("message", "");
                    }
                } else if(cmd.equals("VOICEASSISTANT")) {
                    JSONObject isVAEnabled = new JSONObject();
                    // Tells the page whether touch exploration is active, so it can adapt its
                    // output for a screen reader.
                    isVAEnabled.put("vaEnabled", IsExploreByTouchEnabled());
                    output.put("data", isVAEnabled);
                    output.put("code", 1);
                    output.put("message", "");
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onRequestPermissionsResult");
                try{
                    output.put("data", "");
                    output.put("code", 0);
                    output.put("message", ex.getMessage());
                }catch(Exception ex2){
                }
            }
            return output.toString();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            Registry registry = Registry.GetInstance();
            // Registry processes the grant first; the page is loaded only if that leaves
            // PERMISSIONS_GRANTED true.
            registry.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            if(registry.PERMISSIONS_GRANTED) {
                LoadControls();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onRequestPermissionsResult");
        }
    }

    /**
     * Returns true only when accessibility is enabled and touch exploration is on; it returns
     * false when the service lookup throws.
     */
    public boolean IsExploreByTouchEnabled(){
        boolean isVAEnabled = false;
        try{
            AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
            if(accessibilityManager.isEnabled()) {
                isVAEnabled = accessibilityManager.isTouchExplorationEnabled();
            }
        }catch(Exception ex){
            ExceptionManager.Publish(ex, MainActivity.this.getClass().getSimpleName(), "IsExploreByTouchEnabled");
        }
        return isVAEnabled;
    }

    public void SetAccessibilityStatusChangeListener(){
        try{
            AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean b) {
                }
            });
        }catch(Exception ex){
            ExceptionManager.Publish(ex, MainActivity.this.getClass().getSimpleName(), "SetAccessibilityStatusChangeListener");
        }
    }

}
