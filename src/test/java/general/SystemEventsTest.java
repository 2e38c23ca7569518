/*
 * Tests how the app reacts to system broadcasts and related services. It checks that the shutdown
 * time is stored, and that power and battery warnings appear as a toast, as speech and as a single
 * dialog. It also covers the speaker surviving a restart, hardware readings with no backing nodes,
 * permission prompts at login, and boot start with charging state reaching the tracker. Last, it
 * checks error logging, including uncaught errors on other threads. Most tests send a broadcast to
 * the application, then idle the main looper so receivers and posted work run before the asserts.
 */
package general;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import tracking.solutions.framework.R;
import tts.SpeakerServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static synchronization.SyncStandIn.scalar;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    @Test
    public void powerOffStoresItsDate() {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        long stored = PreferenceManager.getDefaultSharedPreferences(app).getLong("powerOffDate", 0);
        // The stored value must be within a minute of the current UTC time in milliseconds.
        assertTrue(Math.abs(DateManagement.UTCDateNowLong() - stored) < 60000);
    }

    @Test
    public void signalEventsWarnOnceUntilDismissed() throws Exception {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        // The sound preference and the speaker flag are both turned on so the warning is also
        // spoken. The speaker service is created by hand because Robolectric only records the
        // start request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_sounds", true).commit();
        app.coreAppInfo.ENABLED_SPEAKER = true;
        app.StartSpeakerService();
        Robolectric.buildService(SpeakerServices.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildActivity(ActivitySelector.class).setup();   // the screen open
        utilities.SignalStatus.showing = false; // a warning another test left

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        String message = app.getString(R.string.message_power_disconnected);
        assertTrue(ShadowToast.showedToast(message));
        // The same message is spoken through the latest TextToSpeech instance and shown in a
        // dialog.
        assertEquals(message, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());

        // While it shows, another event adds nothing; once dismissed, the next one warns again
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the first one, so the battery event opened none while that
        // dialog was showing.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The neutral button dismisses the warning, which lets the next event warn again.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        // A new dialog now shows the low-battery message.
        assertEquals(app.getString(R.string.message_batery_level_low), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Closed with back instead of its button, the next one warns too
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSpeakerSpeaksAgainAfterARestart() {
        // A service that was created, started and destroyed must not leave speech shut down for
        // the next instance.
        Robolectric.buildService(SpeakerServices.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(SpeakerServices.class).create().startCommand(0, 1);
        // The static call speaks through the newest engine, which must not be shut down.
        SpeakerServices.TextToSpeech("Ignition on", true);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(tts.isShutdown());
        assertEquals("Ignition on", tts.getLastSpokenText());
    }

    @Test
    public void mitavikReadingsWithoutTheirNodesGiveMinusOne() {
        mitavik.hardware.MitavikHardware hardware = mitavik.hardware.MitavikHardware.getInstance();
        // Each reading returns -1 when the hardware node it reads is absent, as it is here.
        assertEquals(-1, hardware.getSignatureMode());
        assertEquals(-1, hardware.getInputState(1));
        assertEquals(-1, hardware.GetDelayedPowerDownTime());
        assertEquals(-1, hardware.getPowerUpIgnitionState());
    }

    /** The app on a device of this id, its permissions granted. */
    private static Registry appWithPermissions(String androidId) {
        // Sets the device's ANDROID_ID and grants every permission in the app's
        // required-permissions array.
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, androidId);
        shadowOf(app).grantPermissions(app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        return app;
    }

    @Test
    public void loginAsksForBatteryAndOverlayPermissionsWhenTheAppEnablesThem() throws Exception {
        Registry app = appWithPermissions("6b5a4c3d2e1f0a9b");
        // With tracking saved by default, logging in asks for the two extra settings permissions.
        app.coreAppInfo.DEFAULT_TRACKING_SAVE = true;
        ActivitySelector screen = Robolectric.buildActivity(ActivitySelector.class).setup().get();

        // Logging in from this screen starts both settings requests for a result from it.
        app.LoggedIn(7, 3, 7, "token-7", screen);
        ShadowLooper.idleMainLooper();
        Intent first = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent second = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The two requests may start in either order, so the battery one is found by its action
        // and the other is taken as the overlay one.
        boolean batteryFirst = first.getAction().equals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Intent battery = batteryFirst ? first : second, overlay = batteryFirst ? second : first;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request names the app's own package, as package: followed by the package
        // name.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // Refused, the app says it can't work and closes the screen
        shadowOf(screen).receiveResult(battery, android.app.Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_denied_msg), shadowOf(denied).getMessage().toString());
        // Confirming the denial message finishes the screen.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bootStartsTheAppAndPowerChangesReachTheTracker() throws Exception {
        Registry app = appWithPermissions("5a4b3c2d1e0f1a2b");
        app.coreAppInfo.START_ON_BOOT = true;
        // STARTAR_ON_BOOT_CLASS names the activity that boot launches.
        app.coreAppInfo.STARTAR_ON_BOOT_CLASS = MainActivity.class.getName();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent tracker = null;
        // Keeps the last LocationService start among all queued service starts, so that service
        // can be created to receive power broadcasts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(gps.LocationService.class.getName())) tracker = started;
        if (tracker != null) // else still running from an earlier start in this process
            Robolectric.buildService(gps.LocationService.class, tracker).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // IsCharging follows the power connected and disconnected broadcasts.
        assertEquals(true, app.GetAttribute("IsCharging"));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(false, app.GetAttribute("IsCharging"));
    }

    @Test
    public void errorsAreLoggedAndAnUncaughtOneIsHandedOn() throws Exception {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        // A non-numeric port makes ApplySettings fail. The failure is logged once in ExceptionsLog
        // under that method name instead of being thrown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_serverPort", "none").commit();
        app.coreAppInfo.ApplySettings();
        assertEquals("1", scalar("SELECT count(*) FROM ExceptionsLog WHERE Method = ?", "ApplySettings"));

        // The app's handler logs the error, then hands it on to the one before it, which ends the process
        java.util.List<Throwable> handedOn = new java.util.ArrayList<>();
        // The app's default handler keeps the previous handler in a defaultHandler field.
        // Replacing it with a recorder shows the handed-on error without ending the test process.
        org.robolectric.util.ReflectionHelpers.setField(Thread.getDefaultUncaughtExceptionHandler(), "defaultHandler",
                (Thread.UncaughtExceptionHandler) (thread, error) -> handedOn.add(error));
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
        worker.start();
        // join waits until the worker has died, and by then the uncaught handler has already run
        // on it.
        worker.join();
        assertEquals("worker failed", handedOn.get(0).getMessage());
        assertEquals("1", scalar("SELECT count(*) FROM ExceptionsLog WHERE Method = ?", "DefaultExceptionHandler"));
    }
}
