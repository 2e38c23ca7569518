/*
 * Drives the tracker through scenarios and checks what it leaves behind. Each test gets a fresh
 * Drive from setUp, plays seconds of vehicle state or idles the looper for timers, and sends
 * system broadcasts where a scenario needs them. It then checks the Tracker rows in order with
 * assertInOrder, reads other tables through SyncStandIn.scalar, and checks broadcasts, listeners
 * or the tracker's state. Some tests instead exercise helpers the tracker uses, namely the fix
 * buffer, address lookup and the location-mode dialog.
 */
package gps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dataaccess.ConnectionManager;
import ecm.VehicleInfo;
import general.MainReceiver;
import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static synchronization.SyncStandIn.scalar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom LocationManager shadow serves GpsStatus listeners from the satellites that Drive
 * simulates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"gps", "general", "synchronization", "dataaccess", "ecm"}, shadows = {ShadowGpsStatusLocationManager.class})
public class LocationServiceTest {

    private Drive drive;

    @Before
    public void setUp() throws Exception {
        // A new Drive per test resets the tracker's statics and starts a fresh service.
        drive = new Drive();
    }

    @After
    public void tearDown() {
        // Restores the default locale, which the comma-decimal test changes and which otherwise
        // stays set for the whole JVM.
        Locale.setDefault(Locale.US);
    }

    // Checks expected as a subsequence of events, with other events allowed in between; for events
    // [1, 5, 2, 5] and expected ids (5, 2), at steps to 1 on the 5 and to 2 on the 2, which equals
    // the length, so the check passes.
    private static void assertInOrder(List<Integer> events, enumGPSEvent... expected) {
        int at = 0;
        for (int event : events)
            if (at < expected.length && event == expected[at].getEventID()) at++;
        assertEquals("events " + events + " hold " + Arrays.toString(expected) + " in order", expected.length, at);
    }

    @Test
    public void driveGivesItsEvents() throws Exception {
        // Registered before the drive, so every tracking-event broadcast it causes is counted.
        Drive.Listener broadcasts = new Drive.Listener(drive.app, "tso.gps.trackingevent");
        // Parked 10 s, then 130 s east at 15 m/s, then south for 10 s at 15, 10 s at 32
        // (speeding), 10 s at 15, 70 s stopped and 20 s moving.
        drive.seconds(10, 0, 0);
        drive.seconds(30, 15, 90);
        drive.seconds(100, 15, 90);
        drive.seconds(10, 15, 180);
        drive.seconds(10, 32, 180);
        drive.seconds(10, 15, 180);
        drive.seconds(70, 0, 180);
        drive.seconds(20, 15, 180);
        // From here the satellites are unused and no fixes arrive.
        drive.satellitesInFix = 0;
        drive.seconds(60, 15, 180);

        assertInOrder(drive.events(), enumGPSEvent.TRAVEL_START, enumGPSEvent.MOVING, enumGPSEvent.TURNBYTURN,
                enumGPSEvent.SPEEDING_START, enumGPSEvent.SPEEDING_END, enumGPSEvent.TRAVEL_STOP, enumGPSEvent.GPS_LOST);
        // 2870 m are driven before the satellites go (1950 + 150 + 320 + 150 + 300), so 1000 is
        // only a loose lower bound.
        assertTrue(LocationService.odometerGPS > 1000);
        // The message of the row with event id 7 is comma-separated; fields 0, 2 and 15 hold fixed
        // values and field 1 holds the device id.
        String[] message = scalar("SELECT Message FROM Tracker WHERE EventID = ?", "7").split(",");
        assertEquals("42", message[0]);
        assertEquals(drive.app.GetDeviceID(), message[1]);
        assertEquals("08", message[2]);
        assertEquals("[MESSAGEID]", message[15]);
        // One broadcast per Tracker row, and the last one carries GPS_LOST as the EventID in its
        // JSONParams.
        assertEquals(drive.events().size(), broadcasts.count);
        assertEquals(enumGPSEvent.GPS_LOST.getEventID(), new JSONObject(broadcasts.last.getStringExtra("JSONParams")).getInt("EventID"));
    }

    @Test
    public void fixBufferGivesTheNewestByIndexAndDeletesTheOldest() {
        // Capacity 3: delete() returns the oldest entry, get(0) the newest and get(1) the one
        // before it.
        CircularBuffer fixes = new CircularBuffer(3);
        fixes.insert("a");
        assertEquals("a", fixes.delete());
        fixes.insert("b");
        fixes.insert("c");
        assertEquals("c", fixes.get(0));
        assertEquals("b", fixes.get(1));
    }

    @Test
    public void parkedVehicleSendsHeartbeats() throws Exception {
        drive.seconds(10, 0, 0);
        // After ten parked seconds, 121 minutes pass on the looper with no samples at all, and the
        // tracker must write exactly two rows, both with event id 0.
        ShadowLooper.idleMainLooper(121, TimeUnit.MINUTES);
        assertEquals(Arrays.asList(0, 0), drive.events());
    }

    @Test
    public void ignitionFromTheEcmGivesIgnitionAndIdlingEvents() throws Exception {
        drive.seconds(10, 0, 0);
        // VehicleInfo reports the ignition: 1 turns it on here and 0 turns it off at the end.
        VehicleInfo vehicle = new VehicleInfo();
        vehicle.setIgnitionStatus(1, 0);
        // Six parked minutes with the engine shaking the phone must give IDLING_START, and the 30
        // s of driving that follow must end it before ignition goes off.
        drive.engineRunning = true;
        drive.seconds(6 * 60, 0, 0);
        drive.seconds(30, 15, 0);
        vehicle.setIgnitionStatus(0, 0);

        assertInOrder(drive.events(), enumGPSEvent.IGNITION_ON, enumGPSEvent.IDLING_START, enumGPSEvent.IDLING_END,
                enumGPSEvent.IGNITION_OFF);
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // At least the six minutes, 360000 ms, of ignition-on time must be accumulated.
        assertTrue(drive.tracker.IgnitionAccumulators.GetAccumulatedIgnitionON() >= 6 * 60 * 1000);
    }

    @Test
    public void idlingAlarmWatchesAnIgnitionInput() throws Exception {
        drive.seconds(10, 0, 0);
        // With an ignition input declared, ignition on alone must start idling after six minutes
        // of looper timers, with no fixes or sensor events played.
        LocationService.Settings.HasIgnition = true;
        new VehicleInfo().setIgnitionStatus(1, 0);
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);

        assertInOrder(drive.events(), enumGPSEvent.IGNITION_ON, enumGPSEvent.IDLING_START);
    }

    /** This POI (its entity id, a heading if it needs one) as one of 100 m about 420 m east of the vehicle. */
    private void poiAhead(ContentValues poi) throws Exception {
        // Entity 5 and the caller's EntityID appear together as 5|77 in field 12 of the POI row
        // checked below.
        poi.put("Entity", 5);
        poi.put("Latitude", drive.latitude);
        // 0.0040 degrees of longitude at latitude 19.43 is 0.004 × 111320 × 0.943 ≈ 420 m; with
        // radius 100 the circle spans about 320 m to 520 m east of the vehicle.
        poi.put("Longitude", drive.longitude + 0.0040);
        poi.put("Radius", 100);
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // The POI goes straight into the POIs table through the app's own connection.
        cm.sqliteDBInstance.insert("POIs", null, poi);
    }

    @Test
    public void drivingThroughAPoiGivesPoiInAndOut() throws Exception {
        ContentValues poi = new ContentValues();
        poi.put("EntityID", 77);
        poiAhead(poi);

        // At 15 m/s east the vehicle reaches the circle at about 320 / 15 ≈ 21 s and leaves it at
        // about 520 / 15 ≈ 35 s, well within the 120 s driven.
        drive.seconds(60, 15, 90);
        drive.seconds(60, 15, 90);

        assertInOrder(drive.events(), enumGPSEvent.TRAVEL_START, enumGPSEvent.POI_IN, enumGPSEvent.POI_OUT);
        // Field 12 of the row with event id 23 names the POI as entity|entity id.
        assertEquals("5|77", scalar("SELECT Message FROM Tracker WHERE EventID = ?", "23").split(",")[12]);
    }

    @Test
    public void aPoiWithAHeadingIsEnteredOnceTheFixHasABearing() throws Exception {
        ContentValues poi = new ContentValues();
        poi.put("EntityID", 78);
        // A heading makes entry depend on the fix's bearing.
        poi.put("Heading", 90);
        poiAhead(poi);

        // For 27 s the fixes carry no bearing, ending 405 m east and already inside the circle,
        // which starts at about 320 m.
        drive.bearingKnown = false;
        drive.seconds(27, 15, 90);
        // The bearing returns about 115 m before the far edge, so POI_IN must come now and POI_OUT
        // about 8 s later.
        drive.bearingKnown = true;
        drive.seconds(60, 15, 90);
        assertInOrder(drive.events(), enumGPSEvent.POI_IN, enumGPSEvent.POI_OUT);
    }

    @Test
    public void gpsTimeFarFromTheDeviceClockIsReported() throws Exception {
        // GPS time 40 minutes (2400000 ms) ahead of the device clock.
        drive.gpsClockOffset = 40 * 60 * 1000;
        drive.seconds(5, 0, 0);
        // The mismatch must leave a row with ActionID 10 in MobileActions.
        assertEquals("10", scalar("SELECT ActionID FROM MobileActions"));
    }

    @Test
    public void aClockSetByHandIsCheckedAgainstTheGpsUnlessTimeIsAutomatic() throws Exception {
        drive.seconds(5, 0, 0);
        // The clock is set 40 minutes away from the last fix's GPS time
        LocationService.currentBestLocation.setTime(LocationService.currentBestLocation.getTime() - 40 * 60 * 1000);
        // With automatic time on, a time change is not checked against the GPS and no action is
        // written.
        android.provider.Settings.Global.putInt(drive.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        drive.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(null, scalar("SELECT ActionID FROM MobileActions"));

        // With automatic time off, even a time-zone change runs the check, which writes action 10.
        android.provider.Settings.Global.putInt(drive.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0);
        drive.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("10", scalar("SELECT ActionID FROM MobileActions"));
    }

    @Test
    public void gpsSwitchedOffAndOnIsReportedAndTheTrackerFollows() throws Exception {
        drive.seconds(5, 0, 0);
        LocationManager gps = (LocationManager) drive.app.getSystemService(Context.LOCATION_SERVICE);
        // Changing the provider does nothing until the broadcast is sent, so the tracker sees it
        // only through that broadcast.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        drive.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(drive.tracker.TRACKING_RUNNING);
        assertFalse(drive.tracker.IsGPSStarted());

        // Emptied so that the next started service is the one that re-enabling the GPS asks for.
        shadowOf(drive.app).clearStartedServices();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        drive.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertInOrder(drive.events(), enumGPSEvent.GPS_PROV_DISABLED, enumGPSEvent.GPS_PROV_ENABLED);
        assertEquals(LocationService.class.getName(), shadowOf(drive.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void gpsSwitchedOnAfterAStartWithoutItFeedsTheTracker() throws Exception {
        LocationManager gps = (LocationManager) drive.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        org.robolectric.util.ReflectionHelpers.setField(drive.tracker, "locations", null); // none yet, as a tracker started with the GPS off has it
        // startGPS() with the provider off, then the enable callback: the drive that follows must
        // still yield TRAVEL_START, so fixes reach the tracker after this order of calls.
        drive.tracker.startGPS();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        drive.tracker.onProviderEnabled(LocationManager.GPS_PROVIDER);
        drive.seconds(10, 0, 0);
        drive.seconds(30, 15, 90);
        assertInOrder(drive.events(), enumGPSEvent.TRAVEL_START);
    }

    @Test
    public void aScreenAsksForHighAccuracyLocationWhenTheAppNeedsIt() throws Exception {
        // One second so the tracker has run before the screen opens.
        drive.seconds(1, 0, 0);
        // The app requires location, and the mode is battery saving rather than high accuracy.
        drive.app.coreAppInfo.LOCATION_SERVICE_MUSTBE_ON = true;
        android.provider.Settings.Secure.putInt(drive.app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        org.robolectric.android.controller.ActivityController<general.ActivitySelector> opened =
                org.robolectric.Robolectric.buildActivity(general.ActivitySelector.class).setup();
        ShadowLooper.idleMainLooper();
        general.ActivitySelector screen = opened.get();
        android.support.v4.app.DialogFragment message = (android.support.v4.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("LOCATION_VALIDATE_MSG");
        // The dialog's text view must show the location_validate_message string.
        android.view.View shown = message.getDialog().findViewById(tracking.solutions.framework.R.id.txtMessage);
        assertEquals(drive.app.getString(tracking.solutions.framework.R.string.location_validate_message),
                ((android.widget.TextView) shown).getText().toString());
        // btnCustom must open the location source settings.
        message.getDialog().findViewById(tracking.solutions.framework.R.id.btnCustom).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // A message the app shows meanwhile goes alone
        customcontrols.CustomDialog.ShowMessage("APP_MSG", new android.widget.TextView(screen),
                tracking.solutions.framework.R.style.CustomDialogMessageControl, true);
        // Showing and dismissing another message must leave the location dialog in place.
        ShadowLooper.idleMainLooper();
        customcontrols.CustomDialog.DismissMessage("APP_MSG");
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("LOCATION_VALIDATE_MSG").isAdded());
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("APP_MSG"));

        // Back from the settings in high accuracy, the message goes
        android.provider.Settings.Secure.putInt(drive.app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Pause and resume run the check again, now in high accuracy, which must remove the
        // dialog.
        opened.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("LOCATION_VALIDATE_MSG"));
    }

    @Test
    public void timersStopAndWakeTheGps() throws Exception {
        // No satellites and no fix, so after three minutes the tracker must have stopped the GPS.
        drive.satellitesInFix = 0;
        drive.seconds(1, 0, 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertFalse(drive.tracker.IsGPSStarted());

        shadowOf(drive.app).clearStartedServices();
        // A GPS_WAKEUP through MainReceiver must start LocationService again.
        Intent wakeUp = new Intent(drive.app, MainReceiver.class).putExtra("Type", "GPS_WAKEUP");
        new MainReceiver().onReceive(drive.app, wakeUp);
        assertEquals(LocationService.class.getName(), shadowOf(drive.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDestroyedTrackerListensNoMore() throws Exception {
        // Five moving seconds make sure the tracker is registered with both managers before it is
        // destroyed.
        drive.seconds(5, 15, 90);
        LocationManager gps = (LocationManager) drive.app.getSystemService(Context.LOCATION_SERVICE);
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) drive.app.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().contains(drive.tracker));
        assertTrue(shadowOf(sensors).hasListener(drive.tracker));

        drive.tracker.onDestroy();
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(drive.tracker));
        assertFalse(shadowOf(sensors).hasListener(drive.tracker));
    }

    @Test
    public void addressComesFromTheGeocoder() throws Exception {
        // A local SyncServer answers at the geocoder URL set below, and it is stopped in finally
        // even when an assertion fails.
        SyncServer server = new SyncServer(0, 0, 0, Files.createTempDirectory("geo").toFile());
        try {
            PreferenceManager.getDefaultSharedPreferences(drive.app).edit()
                    .putString("pref_geocoderUrl", "http://127.0.0.1:" + server.getHttpPort() + "/maps/api/geocode/json").apply();
            // Five seconds give the tracker a current location to look up.
            drive.seconds(5, 0, 0);

            // The address fields must come from the local server's answer for the current
            // location.
            beAddress address = drive.tracker.GetAddress(true);
            assertEquals("Ciudad de Mexico", address.City);
            assertEquals("MX", address.CountryCode);
            assertEquals("06000", address.PostalCode);

            // Parts left empty leave no separator behind
            assertEquals("Av. Juarez 10, CDMX, 06000", new beAddress("Av. Juarez 10", "", "", "CDMX", "06000", "MX", 0, 0, 0, "gps").GetFullAddress());
            assertEquals("Av. Juarez 10, Cuauhtemoc, CDMX", new beAddress("Av. Juarez 10", "", "Cuauhtemoc", "CDMX", "", "MX", 0, 0, 0, "gps").GetFullAddress());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutATrackerFixTheAddressIsTheLastKnownLocation() throws Exception {
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(25.6866);
        known.setLongitude(-100.3161);
        known.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) drive.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        // With no best fix, GetAddress must fall back to the LocationManager's last known GPS
        // location.
        LocationService.currentBestLocation = null;

        beAddress address = drive.tracker.GetAddress(false);
        assertEquals(25.6866, address.Latitude, 0);
    }

    @Test
    public void ignitionWithoutAFixAsksTheGpsForOne() throws Exception {
        // Three minutes without satellites stop the GPS, and the best fix is cleared, so ignition
        // finds neither.
        drive.satellitesInFix = 0;
        drive.seconds(1, 0, 0);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        LocationService.currentBestLocation = null;

        new VehicleInfo().setIgnitionStatus(1, 0);
        ShadowLooper.idleMainLooper();
        // Gives work started by the ignition outside the looper time to ask for a fix before the
        // fix arrives.
        Thread.sleep(500);
        drive.satellitesInFix = 8;
        // One second with eight satellites delivers the fix the tracker asked for.
        drive.second(0, 0);
        assertNotNull(LocationService.currentBestLocation);
    }

    @Test
    public void ignitionWithoutAFixOrTheGpsAsksTheNetwork() throws Exception {
        drive.seconds(1, 0, 0);
        LocationManager providers = (LocationManager) drive.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS off and network on, so the fix request must go to the network provider.
        shadowOf(providers).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(providers).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService.currentBestLocation = null;

        new VehicleInfo().setIgnitionStatus(1, 0);
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        Location cell = new Location(LocationManager.NETWORK_PROVIDER);
        cell.setLatitude(20.6597);
        cell.setLongitude(-103.3496);
        // A network fix accurate only to 800 m must still become the best location when no other
        // fix is held.
        cell.setAccuracy(800);
        cell.setTime(System.currentTimeMillis());
        shadowOf(providers).simulateLocation(cell);
        ShadowLooper.idleMainLooper();
        assertEquals(20.6597, LocationService.currentBestLocation.getLatitude(), 0);
    }

    @Test
    public void trackingMessageKeepsItsFieldsInACommaDecimalLocale() throws Exception {
        // Germany writes decimals with a comma, which would split the message into extra fields.
        Locale.setDefault(Locale.GERMANY);
        drive.seconds(10, 0, 0);
        drive.seconds(30, 15, 90);
        // split with limit -1 keeps trailing empty fields, so exactly 19 fields means no number
        // added a comma.
        assertEquals(19, scalar("SELECT Message FROM Tracker WHERE EventID = ?", "7").split(",", -1).length);
    }
}
