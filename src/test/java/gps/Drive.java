/*
 * Builds, for each test, an app logged in with tracking enabled and a live LocationService, then
 * plays a vehicle through it by hand. Each second() advances the looper clock one second, moves
 * the position along a bearing, and sends a GNSS status and an accelerometer event. When
 * satellites are in the fix it also sends a GPS location. The package-visible fields are the
 * vehicle state that tests change between calls. events() reads back the Tracker rows the tracker
 * wrote, and Listener counts broadcasts. The constructor resets the tracker's statics and starts
 * the service, so it comes before any other call.
 */
package gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import general.Registry;
import synchronization.SyncStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app logged in with tracking on, its tracker started, and a vehicle whose GPS,
 * satellites and accelerometer are played through Robolectric's shadows, one second at a time.
 */
class Drive {

    /**
     * The application cast to Registry; tests read the device id and the app's settings through
     * it.
     */
    final Registry app;
    boolean bearingKnown = true;
    final LocationService tracker;
    private final Sensor accelerometer;
    private final SensorManager sensors;
    private final LocationManager gps;
    /**
     * Start position in degrees; second() moves it on each call, and the tests place POIs relative
     * to it.
     */
    double latitude = 19.4326, longitude = -99.1332;
    /**
     * How many of the 10 simulated satellites are marked as used in the fix; 0 also stops second()
     * from delivering any location.
     */
    int satellitesInFix = 8;
    /**
     * Milliseconds added to each fix's GPS time over the shadowed wall clock, so that GPS time can
     * disagree with the device clock.
     */
    long gpsClockOffset;
    /**
     * When true, the accelerometer shakes even at speed zero, as it does whenever the vehicle
     * moves.
     */
    boolean engineRunning;

    Drive() throws Exception {
        app = (Registry) RuntimeEnvironment.getApplication();
        // The tracker's statics as a new process has them (Robolectric keeps them between tests)
        LocationService.currentBestLocation = null;
        LocationService.odometerGPS = 0;
        LocationService.Settings = new beLocationSettings();
        // Moves the shadowed clocks forward by the current epoch milliseconds, so the simulated
        // wall clock reads about today instead of near zero and fixes and timers get realistic
        // times.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(java.time.Instant.now().toEpochMilli()));
        // Alarms fire by themselves once the looper reaches their time, so idling the looper runs
        // the tracker's timers.
        ShadowAlarmManager.setAutoSchedule(true);
        // A fixed ANDROID_ID keeps the device id the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Tracking on and saved, as another app's ApplicationInfo sets it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_trackingSave", true).apply();
        app.coreAppInfo.DEFAULT_TRACKING_STARTED = true;
        app.coreAppInfo.DEFAULT_TRACKING_SAVE = true;
        app.coreAppInfo.ApplySettings();
        // Grants each permission the app lists as required, so starting tracking is not refused
        // for lack of one.
        shadowOf(app).grantPermissions(app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        app.LoggedIn(7, 3, 7, "token-7", screen);

        Intent intent;
        // Drains the started-service queue up to the LocationService intent, so intent holds that
        // one when the loop ends; services started before it are passed over and never run.
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(LocationService.class.getName())) {
        }
        // create() then startCommand() runs the service lifecycle as Android would and yields the
        // live tracker that tests inspect.
        tracker = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    /** One second of the vehicle at this speed (m/s) and bearing: time, satellites, accelerometer, fix. */
    void second(double speed, float bearing) {
        // The clock moves first, so timers due within this second run before the new samples
        // arrive.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        double meters = speed;
        // Moves speed metres along the bearing at 111320 m per degree of latitude, scaled by
        // cos(latitude) for longitude; at 15 m/s due east from the start, latitude stays put and
        // longitude grows by 15 / (111320 × 0.943) ≈ 0.000143 degrees.
        latitude += meters * Math.cos(Math.toRadians(bearing)) / 111320;
        longitude += meters * Math.sin(Math.toRadians(bearing)) / (111320 * Math.cos(Math.toRadians(latitude)));

        GnssStatus.Builder status = new GnssStatus.Builder();
        // Ten satellites, of which the first satellitesInFix are marked used; with 8, satellites 9
        // and 10 are seen but unused.
        for (int i = 1; i <= 10; i++)
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= satellitesInFix, false, 0, false, 0);
        shadowOf(gps).simulateGnssStatus(status.build());

        // A running engine shakes the phone enough to wake the GPS
        float shake = speed > 0 || engineRunning ? 6f : 0f;
        // The shake lies on the x axis with gravity on z, so a still phone reads only gravity, and
        // any speed above zero shakes it just as a running engine does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{shake, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());

        // With no satellites in the fix no location arrives, which the drive test relies on to get
        // GPS_LOST.
        if (satellitesInFix == 0) return;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed((float) speed);
        // With bearingKnown false the fix has no bearing at all, rather than a bearing of zero.
        if (bearingKnown)
            fix.setBearing(bearing);
        // GPS time is the shadowed wall clock plus gpsClockOffset, while the elapsed-realtime
        // stamp below stays on the device clock.
        fix.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis() + gpsClockOffset);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        // Runs what the location update posted, so the tracker has handled this second before the
        // next one starts.
        ShadowLooper.idleMainLooper();
    }

    void seconds(int n, double speed, float bearing) {
        for (int i = 0; i < n; i++) second(speed, bearing);
    }

    /** The event ids of the Tracker rows, oldest first. */
    List<Integer> events() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Joins the EventIDs in row-id order into one comma-separated string; with no rows
        // group_concat gives null and the list stays empty.
        String all = SyncStandIn.scalar("SELECT group_concat(EventID) FROM (SELECT EventID FROM Tracker ORDER BY ID)");
        if (all != null)
            for (String id : all.split(",")) ids.add(Integer.valueOf(id));
        return ids;
    }

    /** Counts a broadcast the app sends, keeping the last one. */
    static class Listener extends android.content.BroadcastReceiver {
        int count;
        Intent last;

        /**
         * Registers itself when constructed, so it counts only broadcasts sent after that.
         */
        Listener(Context context, String action) {
            context.registerReceiver(this, new android.content.IntentFilter(action));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            count++;
            last = intent;
        }
    }
}
