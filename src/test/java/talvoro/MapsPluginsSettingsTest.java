/*
 * Checks the navigation plugin settings screen under Robolectric. The list shows map apps and
 * marks the ones that are not installed. Clicking an installed app saves its package as the
 * NAVIGATION_PLUGIN device setting, while clicking a missing one offers to open the store. The
 * package manager shadow decides what is installed and whether any app can handle a market link. A
 * second test checks that plugin entries are equal when their package names are equal.
 */
package talvoro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import settings.daSettings;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsPluginsSettingsTest {

    /**
     * Builds a minimal installed-package record. nonLocalizedLabel supplies the name that the list
     * shows for it.
     */
    private static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "4.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Reads the text from the app's own toast layout through R.id.toast_text instead of
     * ShadowToast's plain text.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void installedAppIsChosenAndAMissingOneOffersItsStorePage() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(app("net.osmand", "OsmAnd"));
        MapsPluginsSettings screen = Robolectric.buildActivity(MapsPluginsSettings.class).setup().visible().get();
        ListView rows = screen.findViewById(R.id.lst);
        // Polls for up to 10 s, idling the looper, until the list has at least three rows.
        long end = System.currentTimeMillis() + 10000;
        while (rows.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Row 0 is an app that is not installed here, so its name carries the not-installed
        // suffix.
        assertEquals("Sygic 2D - " + screen.getString(R.string.navigation_plugin_not_installed),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("OsmAnd", ((TextView) rows.getChildAt(1).findViewById(R.id.tvAppName)).getText().toString());

        // The installed one is chosen and saved
        shadowOf(rows).performItemClick(1);
        assertEquals("net.osmand", new daSettings().GetDeviceSetting("NAVIGATION_PLUGIN").Value);
        assertTrue(((CheckedTextView) rows.getChildAt(1).findViewById(R.id.tvAppName)).isChecked());

        // A missing one offers the store, which is missing too
        shadowOf(rows).performItemClick(0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.navigation_plugin_install), shadowOf(offer).getMessage().toString());
        // No activity can open the market link yet, so the screen shows a toast instead of
        // starting one.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.google_play_app_missing), toastText());

        // With the store, its page for the app opens
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sygic.drive"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        packages.addResolveInfoForIntent(market, store);
        shadowOf(rows).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started activity carries the same market URI, and visiting the store leaves the
        // saved plugin unchanged.
        assertEquals(market.getData(), shadowOf(screen).getNextStartedActivity().getData());
        assertEquals("net.osmand", new daSettings().GetDeviceSetting("NAVIGATION_PLUGIN").Value);
    }

    @Test
    public void aPluginIsKnownByItsPackage() {
        // Both entries share a package name. equals must reject null and plain strings, and a set
        // of the two holding one entry shows that hashCode agrees with equals.
        bePluginInfo chosen = new bePluginInfo(), listed = new bePluginInfo();
        chosen.PackageName = listed.PackageName = "net.osmand";
        assertFalse(chosen.equals(null));
        assertFalse(chosen.equals("net.osmand"));
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(chosen, listed)).size());
    }
}
