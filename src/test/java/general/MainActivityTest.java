/*
 * Tests the main web screen from first start: a disclosure dialog, a permission request, and then
 * a web view loaded with the device id and language. A shared helper walks that path and grants
 * whatever was asked, so each later test begins on the loaded page. The other tests cover
 * declining the disclosure and the page's JavaScript bridge answering commands. They also cover
 * which URLs the web view keeps or hands to the browser, and which origins may get the location.
 */
package general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import synchronization.SyncAgent;
import tracking.solutions.ptlib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application under test, cast to Registry and fetched again before each test.
     */
    private Registry app;

    @Before
    public void setUp() {
        app = (Registry) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    // The first start as a user makes it: disclosure, Allow, permissions, the page
    private MainActivity startAndAllow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_title), shadowOf(disclosure).getTitle());
        // Allow on the disclosure triggers the permission request read below; idling the looper
        // runs the work it posts.
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Every permission the screen asked for is granted in the shadow app and reported back as
        // granted. new int[n] is all zeros, which equals PERMISSION_GRANTED.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(Registry.REQUEST_CODE, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void firstStartAllowLoadsThePageWithTheDeviceId() {
        // No agent yet, as a new process has none (Robolectric keeps statics between tests)
        org.robolectric.util.ReflectionHelpers.setStaticField(SyncAgent.class, "syncAgent", null);
        MainActivity main = startAndAllow();

        // Allowing stores showDisclosure as true in the default preferences file, which is named
        // after the package.
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("showDisclosure", false));
        String deviceId = app.GetDeviceID();
        assertFalse(deviceId.isEmpty());
        WebView webView = main.findViewById(R.id.webView);
        // The page URL is mobile_url with the device id appended as did and en appended as lan.
        assertEquals(app.getString(R.string.mobile_url) + "?did=" + deviceId + "&lan=en", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(Registry.LOGS_FOLDER).isDirectory());
        assertTrue(new File(Registry.BINARIES_FOLDER).isDirectory());

        List<String> services = new ArrayList<>();
        Intent intent;
        // Drains every service started so far, since other starts may be queued ahead of
        // SyncAgent.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            services.add(intent.getComponent().getClassName());
        assertTrue(services.contains(SyncAgent.class.getName()));
        // The first activity started from the app is the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelOnTheDisclosureClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button finishes the screen and leaves showDisclosure not true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(main.isFinishing());
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("showDisclosure", false));
    }

    @Test
    public void javascriptInterfaceAnswersThePage() throws Exception {
        MainActivity main = startAndAllow();
        WebView webView = main.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // The bridge is registered under the name android and reached by reflection.
        // externalCommand takes a command name and an argument and returns JSON text with code and
        // data.
        Method command = bridge.getClass().getMethod("externalCommand", String.class, String.class);

        JSONObject loaded = new JSONObject((String) command.invoke(bridge, "LOADED", ""));
        assertEquals(1, loaded.getInt("code"));
        assertTrue(loaded.getBoolean("data"));

        // The GPS, played by the location shadow, gives the tracker a fix
        Robolectric.buildService(gps.LocationService.class).create().startCommand(0, 1);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.5);
        fix.setLongitude(-99.25);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        JSONObject location = new JSONObject((String) command.invoke(bridge, "LOCATION", "")).getJSONObject("data");
        assertEquals(19.5, location.getDouble("lat"), 0);
        assertEquals(-99.25, location.getDouble("lng"), 0);

        JSONObject voice = new JSONObject((String) command.invoke(bridge, "VOICEASSISTANT", ""));
        // The voice assistant reports as disabled in this setup.
        assertFalse(voice.getJSONObject("data").getBoolean("vaEnabled"));
    }

    @Test
    public void onlyTheAppsOwnSiteGetsTheInterfaceAndTheLocation() {
        MainActivity main = startAndAllow();
        WebView webView = main.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        // Clearing the started activities means the next one read below is the browser intent.
        shadowOf(app).clearNextStartedActivities();

        // A link to another site opens in the browser; one on the app's site stays in the web view
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/news");
        // The web view's URL is unchanged, so the other site was not loaded in it.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/news", browser.getDataString());
        // A path under mobile_url counts as the app's own site and loads in place.
        String ownPage = app.getString(R.string.mobile_url) + "trips";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ownPage);
        assertEquals(ownPage, shadowOf(webView).getLastLoadedUrl());

        List<String> granted = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> { if (allow) granted.add(origin); };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", callback);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        assertEquals(List.of("https://app.example/"), granted);
    }
}
