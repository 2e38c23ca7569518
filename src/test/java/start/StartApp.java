/*
 * Launches the app under Robolectric through its launcher intent and prints each step as a device
 * would show it. The test plays the user: it answers the disclosure dialog, grants the requested
 * permissions, and runs every service and activity the app asks for. It then feeds a GPS fix,
 * makes the web page time out, presses Retry and calls the page's android bridge. Optional system
 * properties point the app at servers through pointAtServer, which runs before launch. The run
 * stops right after the dialog when the user cancels.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import general.MainActivity;
import gps.ShadowGpsStatusLocationManager;
import general.Registry;
import settings.beSetting;
import settings.daSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does and prints what it shows:
 * mvn -q test -Dtest=StartApp [-Dchoice=Cancel] [-DreportUrl=http://127.0.0.1:8080/ -DserverIP=127.0.0.1 -DserverPort=10525 -Ds3EndPoint=http://127.0.0.1:8081
 *     -DgeocoderUrl=http://127.0.0.1:8080/maps/api/geocode/json -DecmWifiAddress=127.0.0.1:2323]
 * The user's part is played: the disclosure answered (Allow unless -Dchoice=Cancel), the
 * permissions granted, and the page's calls to the android JavaScript interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGpsStatusLocationManager.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new ANDROID_ID from nanoTime gives each run a new device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        System.out.println("== Application: " + app.getClass().getName());
        // Runs before the launch so the app starts with these settings already applied.
        pointAtServer(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== Launcher activity: " + launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();

        // The disclosure is the newest alert dialog once the activity is set up.
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Dialog: " + shadowOf(disclosure).getTitle() + "\n   " + shadowOf(disclosure).getMessage()
                + "\n   [" + disclosure.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + disclosure.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        // Allow is pressed unless -Dchoice is Cancel, in any letter case.
        boolean cancel = "Cancel".equalsIgnoreCase(System.getProperty("choice", ""));
        System.out.println("== User presses " + (cancel ? "Cancel" : "Allow"));
        disclosure.getButton(cancel ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        if (cancel) {
            System.out.println("== App closed: " + main.isFinishing());
            return;
        }

        // Whatever the activity last asked for is granted, so the list printed is the app's own.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        System.out.println("== Permissions asked: " + String.join(", ", asked) + "\n== User grants them");
        shadowOf(app).grantPermissions(asked);
        // new int[n] is all zeros, which is PERMISSION_GRANTED for every permission.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();

        Registry registry = Registry.GetInstance();
        System.out.println("== Device id: " + registry.GetDeviceID());
        System.out.println("== Folders: " + Registry.TEMP_FOLDER + " " + new File(Registry.BINARIES_FOLDER).isDirectory()
                + " " + new File(Registry.LOGS_FOLDER).isDirectory());
        System.out.println("== Database tables: " + tables(app));
        runServices(app);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Polls up to 100 × 50 ms = 5 s for the push token preference, then waits another 500 ms.
        for (int i = 0; i < 100 && !preferences.contains("GCMToken"); i++) Thread.sleep(50);
        Thread.sleep(500);
        System.out.println("== Push registration token: " + preferences.getString("GCMToken", "(none)"));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        System.out.println("== GPS gives a fix: " + fix.getLatitude() + "," + fix.getLongitude());
        // The fix goes to every registered location listener, so whatever service is running now
        // gets it.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        WebView webView = main.findViewById(tracking.solutions.ptlib.R.id.webView);
        System.out.println("== Web view loads: " + shadowOf(webView).getLastLoadedUrl());
        // Builds the screens the app asked for by this point, such as the splash.
        runActivities(app);
        System.out.println("== Splash open: " + (registry.GetAttribute("SplashWindow") != null));

        System.out.println("== The page does not answer for 30 s");
        // The page is marked started and then left for 30 s of looper time with no finish, which
        // brings up the app's retry screen.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        System.out.println("== Screen:");
        print(main.getWindow().getDecorView(), "   ");
        System.out.println("== User presses Retry");
        // Retry reloads the page; the activities it starts are run next.
        main.findViewById(tracking.solutions.ptlib.R.id.btn_retry).performClick();
        ShadowLooper.idleMainLooper();
        runActivities(app);
        System.out.println("== Web view loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("== Splash open: " + (registry.GetAttribute("SplashWindow") != null));

        // The page's JavaScript bridge is reached by reflection because it is only known by its
        // name, android.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        Method command = bridge.getClass().getMethod("externalCommand", String.class, String.class);
        for (String cmd : new String[]{"LOADED", "LOCATION", "VOICEASSISTANT"}) {
            System.out.println("== Page calls android.externalCommand(\"" + cmd + "\"): " + command.invoke(bridge, cmd, ""));
            ShadowLooper.idleMainLooper();
        }
        // Two more seconds let delayed work from the commands run before the splash is checked
        // again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("== Splash open: " + (registry.GetAttribute("SplashWindow") != null));
        System.out.println("== Screen:");
        print(main.getWindow().getDecorView(), "   ");
    }

    // Starts each screen of the app that was asked for, as Android would
    @SuppressWarnings("unchecked")
    private static void runActivities(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("== Activity started: " + intent);
            // Only screens of this app are built; outside intents, such as settings screens, are
            // just printed.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        }
    }

    // -DreportUrl, -DserverIP, -DserverPort, -Ds3EndPoint, -DgeocoderUrl and -DecmWifiAddress point the app at a server or reader, through its settings
    private static void pointAtServer(Application app) {
        // REPORTURL is a device setting stored through daSettings, not a preference.
        String reportUrl = System.getProperty("reportUrl");
        if (reportUrl != null) {
            new daSettings().SaveDeviceSetting(new beSetting("REPORTURL", reportUrl));
            System.out.println("== Setting REPORTURL: " + reportUrl);
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Each pair maps a system property to the preference it sets; properties that are not
        // given leave the preference as it is.
        for (String[] p : new String[][]{{"serverIP", "pref_serverIP"}, {"serverPort", "pref_serverPort"}, {"s3EndPoint", "pref_s3EndPoint"}, {"geocoderUrl", "pref_geocoderUrl"}, {"ecmWifiAddress", "pref_ecmWifiAddress"}})
            if (System.getProperty(p[0]) != null) {
                prefs.putString(p[1], System.getProperty(p[0]));
                System.out.println("== Preference " + p[1] + ": " + System.getProperty(p[0]));
            }
        prefs.apply();
        // ApplySettings runs after apply() so the app reads the new preferences.
        Registry.GetInstance().coreAppInfo.ApplySettings();
    }

    private static String tables(Application app) {
        // Lists the app's tables by name, leaving out the two that SQLite and Android add.
        android.database.Cursor c = app.openOrCreateDatabase("TSOPTCobranded", 0, null)
                .rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT IN (?, ?) ORDER BY name",
                        new String[]{"table", "android_metadata", "sqlite_sequence"});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(' ');
        c.close();
        return sb.toString();
    }

    // Creates and starts each service the app asked for, as Android would
    @SuppressWarnings("unchecked")
    private static void runServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("== Service started: " + intent.getComponent().getClassName());
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create() then startCommand() as Android would; the looper is idled so services each
            // one starts join the queue before it is read again.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void print(View view, String indent) {
        // An invisible view hides its children too, so none of them is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view instanceof WebView)
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        // Children print with the same indent, giving a flat list of what is on screen.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
