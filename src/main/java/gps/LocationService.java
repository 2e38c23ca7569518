/*
 * Runs as a foreground Android service that turns location fixes, accelerometer readings and
 * ignition changes into tracking events stored as rows in the local Tracker table. Each fix passes
 * through isBetterLocation into the static currentBestLocation. CheckAllEvents then derives
 * motion, speeding, idling, turn and periodic events, and each event goes through GenerateEvent,
 * which advances the GPS odometer and calls saveLocation to insert a row, start a sync and send a
 * broadcast. The accelerometer switches GPS on when the device moves, and one-shot AlarmManager
 * alarms aimed at MainReceiver handle GPS time-outs, wake-ups, heartbeats, idling, travel stop and
 * POI checks. Much of the state is static (Settings, currentBestLocation, odometerGPS,
 * proximityLocation) and is shared with other classes through GetInstance.
 */
package gps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import customcontrols.CustomDialog;

import dataaccess.ConnectionManager;

import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.DateTimeFunctions;
import general.MainReceiver;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import googleMaps.GMapGeocoder;

import java.util.ArrayList;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;
import utilities.enumRequestCode;

/**
 * A single instance receives sensor events, location fixes and GPS status callbacks through the
 * three listener interfaces, so every callback runs against the same fields. onCreate publishes
 * the instance through GetInstance.
 */
public class LocationService extends Service implements SensorEventListener, LocationListener, GpsStatus.Listener
{
    /**
     * Action of the broadcast that saveLocation sends after each event. It carries latitude,
     * longitude, event ID and any POI as a JSON string in the "JSONParams" extra.
     */
    public static final String BROADCAST_ACTION = "tso.gps.trackingevent";
    /**
     * Action sent by GenerateStopped and GenerateMotion, with a boolean "isMoving" extra and
     * "fromemc" set to false.
     */
    public static final String BROADCAST_ACTION_MOVING = "tso.gps.movingevent";
    public static final String BROADCAST_ACTION_DATETIMEVALIDATION = "tso.gps.datetimevalidation";
    
    /**
     * Action sent with a boolean "SignalLost" extra when the debounced GPS signal changes state,
     * and by ValidateLocationService depending on the device location mode.
     */
    public static final String BROADCAST_GPS_STATUS = "tso.gps.status";

    public static int TRACKERVERSION = 1;

    /**
     * Set to true when the accelerometer is first obtained in startAccelerometer, and back to
     * false by stopAccelerometer and onDestroy.
     */
    public boolean TRACKING_RUNNING = false;
    /**
     * Created in onCreate; onIgnitionChanged calls UpdateAccumulators only on a real ignition
     * transition.
     */
    public beIgnitionAccumulators IgnitionAccumulators = null;
    /**
     * Best location captured at the moment GenerateStopped declares the vehicle stopped.
     */
    public static Location lastStopLocation;
    /**
     * GPS distance in meters (ShowNotification multiplies it by 0.000621371 to show miles).
     * onCreate restores it from the "OdometerGPS" preference, and saveLocation writes it back
     * through SaveOdometer on each event.
     */
    public static double odometerGPS = 0D;
    /**
     * Fix from which the next odometer segment is measured. CalculateOdometerGPS seeds it, and
     * UpdateOdometer moves it forward after adding each segment.
     */
    public static Location odometerLastLocation;
    public LocationManager locationManager;

    /**
     * Assigned in onCreate and returned by GetInstance; the ignition sensor path and the settings
     * observer reach the service through it.
     */
    private static LocationService gpsAgent = null;
    public LocationManager locationOnDemandManager; // Only used in GetAddress() method    

    /**
     * Rolling window of the last LOCATION_BUFFER fixes. onLocationChanged uses it to hold back
     * event checks while the fixes' accuracies disagree. startGPS and onProviderEnabled replace it
     * with an empty buffer.
     */
    private CircularBuffer locations;
    private static final int LOCATION_BUFFER = 3;
    private SensorManager mSensorManager;

    private Intent broadcastIntent;
    private Intent broadcastIntentMoving;
    private Intent broadcastGpsStatus;

    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Whether the device clock was last found within 30 minutes of GPS time. CheckDateTime reports
     * only changes of this flag, so each drift episode is reported once.
     */
    private boolean isValidLocalTime = true;

    /**
     * Builder reused on every ShowNotification call, so each refresh changes the same notification
     * content instead of creating a new one.
     */
    NotificationCompat.Builder mBuilder = null;
    protected Notification mNotification;

    /**
     * The same ID is used for startForeground and for every notify call, so each update replaces
     * the foreground notification.
     */
    protected int iNotificationId = 1500;
    protected PendingIntent mPendingIntent;

    /**
     * True between GenerateMotion and GenerateStopped. It picks the motion branch in CheckMotion,
     * CheckSpeeding, CheckIdling, CheckPeriodic and the notification icon.
     */
    public boolean moving = false;

    private Sensor sensorAccelerometer = null;
    private Sensor sensorMitavik = null;

    /**
     * Time of the last stopGPS call, or 0 after startGPS. CheckAfterGPSLostOrInactivity uses it to
     * drop the GPS status listener after a long inactive period.
     */
    private long lastGpsStoppedFrom = 0L;
    /**
     * Set true by the first GenerateMotion of a trip. It stays true through short stops and is
     * cleared only after TRAVEL_STOP is generated, so each trip yields one TRAVEL_START and one
     * TRAVEL_STOP.
     */
    private boolean traveling = false;
    /**
     * When true, onLocationChanged skips the buffer-size and accuracy-spread checks and runs the
     * event checks on every fix.
     */
    private boolean cellOnly = false;
    /**
     * True once startGPS has run and until stopGPS or onDestroy, even when the GPS provider was
     * disabled and no updates were requested.
     */
    private boolean gpsStarted = false;
    /**
     * True while this service is registered as the GPS status listener; startGPS registers it
     * once, and the loss and inactivity checks remove it.
     */
    private boolean gpsStatusStarted = false;

    /**
     * motionFrom, stopFrom and idlingFrom hold the wall-clock start of a candidate state change; 0
     * means no candidate is being timed.
     */
    private long motionFrom = 0L;
    private long stopFrom = 0L;
    private long idlingFrom = 0L;
    /**
     * Time the turn-by-turn heading baseline was last taken; 0 means no baseline yet.
     */
    private long lastHeadingDate = 0L;
    /**
     * Start of the current stretch without a satellite fix. CheckGPSLost turns it into a lost
     * signal once it lasts GpsSignalLostTimeOut.
     */
    private long gpsNotFixFrom = 0L;
    /**
     * Start of the current stretch with a satellite fix. CheckGPSFound turns it into a found
     * signal once it lasts GpsSignalFoundTimeOut.
     */
    private long gpsFixFrom = 0L;
    /**
     * Time the signal was declared lost; 0 while it is not. CheckAfterGPSLostOrInactivity measures
     * long losses from it.
     */
    public long gpsSignalLostFrom = 0L;
    /**
     * Satellites used in the fix and satellites seen, from the last satellite status callback;
     * both are reset when the GPS engine stops.
     */
    private int SatellitesInFix = 0;
    private int SatellitesInView = 0;

    /**
     * Time and accuracy of the last fix from the GPS provider, recorded by isBetterLocation for
     * the notification detail line. The accuracy is -1 until the first GPS fix.
     */
    private long lastGpsReading = 0L;

    private int lastGpsAccuracy = -1;
    /**
     * Debounced signal state. It stays UNDEFINED until the first lost or found decision, which is
     * why onGpsSignalLost sends no broadcast for the very first loss.
     */
    public enumGPSSignalStatus gpsSignalStatus = enumGPSSignalStatus.UNDEFINED;

    /**
     * Time of the last generated event. CheckPeriodic measures MOVING and HEARTBEAT intervals from
     * it, and GenerateEvent resets it, so any event restarts the interval.
     */
    private long lastReportedEvent = 0L;
    private boolean speeding = false;
    private boolean idling = false;
    /**
     * Bearing baseline for turn detection, paired with lastHeadingDate.
     */
    private float lastHeading = -1L;
    /**
     * Last event passed to GenerateEvent. saveLocation reads it to build the record, and
     * GenerateEvent compares against it to drop repeated provider enabled/disabled events.
     */
    public enumGPSEvent lastGPSEvent = null;
    /**
     * Standard gravity, 9.80665 m/s². onSensorChanged subtracts it from the acceleration magnitude
     * so a device at rest reads near zero.
     */
    double calibration = SensorManager.GRAVITY_EARTH;
    /**
     * Wall-clock time when currentBestLocation was last set. saveLocation derives the record's
     * timeOffset in whole minutes from it.
     */
    public static Long currentBestLocationTime;
    /**
     * Row ID of the last Tracker row inserted by saveLocation.
     */
    public long lastMessageID = 0L;

    /**
     * Closest POI that the last CheckPOIs call found the vehicle inside, or null. It is attached
     * to most generated events.
     */
    public bePOI CurrentPOI = null;

    public static LocationService GetInstance()
    {
        return (gpsAgent);
    }

    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            gpsAgent = this;
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());

            try
            {
                // getFloat throws if the stored preference is not a float; the empty catch then
                // keeps the current value.
                odometerGPS = prefs.getFloat("OdometerGPS", (float) odometerGPS);
            }
            catch (Exception ex)
            {
            }

            // On devices reporting this manufacturer, ignition comes from a hardware sensor and
            // the "enable_ignition" system setting. On other devices the ignition status last
            // stored in preferences is reused.
            if (Build.MANUFACTURER.equals("Mitavik"))
            {
                sensorMitavik = mSensorManager.getDefaultSensor(14); // Mitavik ignition sensor

                if (sensorMitavik != null)
                {
                    // The fastest rate lets ignition changes reach onSensorChanged with the least
                    // delay.
                    mSensorManager.registerListener(this, sensorMitavik, SensorManager.SENSOR_DELAY_FASTEST);
                }

                // HasIgnition is true when the "enable_ignition" system setting equals "1",
                // compared without regard to case.
                boolean hasIgnition = android.provider.Settings.System.getString(getContentResolver(), "enable_ignition").equalsIgnoreCase("1");
                Settings.HasIgnition = hasIgnition;
                if (Settings.HasIgnition == true)
                {
                    try
                    {
                        MitavikHardware mh = MitavikHardware.getInstance();
                        boolean ignitionEventStatus = mh.GetInputState(0) == 1; // 1 if ignition on, 0 if ignition off
                        Settings.IgnitionStatusOn = ignitionEventStatus;
                    }
                    catch (Exception ex)
                    {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate - Mitavik_IgnitionStatusOn");
                    }
                }

                // Both flags are persisted with commit, which writes synchronously, before the
                // service continues starting.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_hasIgnition", Settings.HasIgnition);
                editor.putBoolean("IgnitionStatus", Settings.IgnitionStatusOn);
                editor.commit();

                try
                {
                    // The observer runs on a Handler made on this thread. Passing true also
                    // reports changes to URIs below the setting's URI.
                    SettingsContentObserver settingsObserver = new SettingsContentObserver(new Handler());
                    this.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor("enable_ignition"), true, settingsObserver);
                }
                catch (Exception ex)
                {
                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate - Startlistener");
                }
            }
            else
            {
                Settings.IgnitionStatusOn = prefs.getBoolean("IgnitionStatus", false);
            }

            broadcastIntent = new Intent(BROADCAST_ACTION);
            broadcastIntentMoving = new Intent(BROADCAST_ACTION_MOVING);
            if (locationManager == null)
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            IgnitionAccumulators = new beIgnitionAccumulators();
            moving = false;
            // ShowNotification builds mNotification only when tracking and background location are
            // both on. Otherwise mNotification stays null and the service is not made a foreground
            // service.
            ShowNotification();

            if(mNotification != null) {
                startForeground(iNotificationId, mNotification);
            }

            // gpsStarted is false on a fresh instance, so GPS starts at once; onSensorChanged may
            // stop it later through the fix time-out.
            if (gpsStarted == false)
                startGPS();

            broadcastGpsStatus = new Intent(BROADCAST_GPS_STATUS);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return (null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            if (Settings.TrackingOn == true)
            {
                startAccelerometer();
                if (Temp_GpsEvent == enumGPSEvent.BOOT_COMPLETED || Temp_GpsEvent == enumGPSEvent.LOGIN)
                {
                    GenerateEvent(Temp_GpsEvent, CurrentPOI);
                    // Cleared so the boot or login event is generated only once.
                    Temp_GpsEvent = null;
                }
                return (START_REDELIVER_INTENT);
            }
            else
            {
                stopSelf();
                Registry.GetInstance().WakeLockAcc(false);    // Release Wake Lock
                Registry.GetInstance().WakeLockGPS(false);    // Release Wake Lock
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStartCommand");
            return (START_REDELIVER_INTENT);
        }
        finally
        {
            ShowNotification();
        }
        return (START_NOT_STICKY);
    }

    public void onBatteryChanged(boolean isCharging)
    {
        try
        {
            if (Settings.PowerSavingMode == true)
            {
                stopGPS();
                Registry registry = Registry.GetInstance();
                registry.StartGPSService();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "battery_OnChange");
        }
    }

    public void onIgnitionChanged(boolean ignitiononOn)
    {
        // An eventDate of 0 means the transition happened now.
        onIgnitionChanged(ignitiononOn, 0);
    }

    public void onIgnitionChanged(boolean ignitionOn, long eventDate)
    {
        try
        {
            if (Settings.IgnitionStatusOn != ignitionOn)
            {
                Settings.IgnitionStatusOn = ignitionOn;
                // Example: eventDate 0 stores the current UTC time; a nonzero eventDate reported
                // by the hardware is stored as given.
                Settings.IgnitionTransitionAt = eventDate == 0 ? DateManagement.UTCDateNowLong() : eventDate;
                Settings.IgnitionTransitionSystemTime = System.currentTimeMillis();
                this.IgnitionAccumulators.UpdateAccumulators();

                // With eventDate 0 this is a copy of the current best location. Otherwise it takes
                // the coordinates of the first Tracker row at or after eventDate. saveLocation
                // uses it for the next IGNITION_ON or IGNITION_OFF record and then clears it.
                proximityLocation = ProximityLocation(eventDate);

                if (currentBestLocation == null)
                {
                    // With no best location yet, asks for one with a 15-second limit. The callback
                    // stores an OK result, and also a location that arrives with a TIMEOUT result.
                    final LocationOnDemand locUtils = new LocationOnDemand();
                    locUtils.GetLocation(this, 15000, false, new LocationOnDemand.LocationResult()
                    {
                        @Override
                        public void GotLocation(LocationOnDemand.enumLocationOnDemandResult result, Location location, beAddress addr)
                        {
                            try
                            {
                                if (result == LocationOnDemand.enumLocationOnDemandResult.OK)
                                {
                                    LocationService.SetCurrentBestLocation(location);
                                }
                                else if (result == LocationOnDemand.enumLocationOnDemandResult.TIMEOUT)
                                {
                                    if (location != null)
                                    {
                                        LocationService.SetCurrentBestLocation(location);
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ExceptionManager.Publish(ex, getClass().getSimpleName(), "LaunchStatusChange.GetLocation");
                            }
                        }
                    });
                }

                if (ignitionOn)
                {
                    Registry.GetInstance().ShowToast(getString(R.string.ignition_on), 1);
                    idling = false;
                    // Idle timing restarts from zero when the ignition turns on.
                    idlingFrom = 0;

                    CheckAllEvents();

                    GenerateEvent(enumGPSEvent.IGNITION_ON, CurrentPOI);

                    // With the ignition on, the idling alarm replaces the heartbeat alarm.
                    StartTimer_Idling();
                    StopTimer_HeartBeat();
                }
                else
                {
                    Registry.GetInstance().ShowToast(getString(R.string.ignition_off), 1);

                    CheckAllEvents();

                    // Check if have a pending travel stop event
                    if (traveling && lastGPSEvent != enumGPSEvent.TRAVEL_STOP)
                    {
                        GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);
                        traveling = false;
                    }

                    // Check if have a pending idling end event
                    if (idling)
                    {
                        idling = false;
                        idlingFrom = 0;
                        GenerateEvent(enumGPSEvent.IDLING_END, CurrentPOI);
                    }

                    GenerateEvent(enumGPSEvent.IGNITION_OFF, CurrentPOI);

                    // With the ignition off, pending travel-stop and idling alarms are cancelled,
                    // and the heartbeat alarm takes over the periodic reporting.
                    StopTimer_TravelStop();
                    StopTimer_Idling();
                    StartTimer_HeartBeat();
                }

                // Schedule the GPS time out
                StartTimer_GpsTimeOut();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onIgnitionChanged");
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            TRACKING_RUNNING = false;
            gpsStarted = false;
            gpsStatusStarted = false;
            gpsNotFixFrom = 0L;
            gpsSignalLostFrom = 0L;
            lastGpsStoppedFrom = 0L;

            StopTimer_GpsTimeOut();
            StopTimer_HeartBeat();
            StopTimer_Idling();

            if (locationManager != null)
            {
                locationManager.removeGpsStatusListener(this);
                locationManager.removeUpdates(this);
            }
            // The accelerometer and the ignition sensor
            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDestroy");
        }
        finally
        {
            super.onDestroy();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        try
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];
                // accel is the deviation of the acceleration magnitude from gravity, in
                // thousandths of g. Example: values (0, 0, 11.3) give magnitude 11.3, minus
                // 9.80665 = 1.49335, divided by 9.80665 and multiplied by 1000 ≈ 152, which starts
                // GPS. Values (0, 0, 11.27) give ≈ 149, which does not.
                double m = Math.abs(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)) - calibration);
                double accel = m / calibration * 1000;

                if (gpsStarted == false)
                {
                    if (accel > 150)
                    {
                        startGPS();
                    }
                }
                else
                {
                    CheckAcceleration(accel);

                    // GPS is stopped once no fix has been accepted for GPSTimeout + MoveMinTime
                    // ms. Example: 60000 + 30000 stops it 90 s after the last accepted fix or GPS
                    // start. The check is skipped while lGPSTimestamp is 0, which is only during
                    // startGPS.
                    if (lGPSTimestamp > 0L && System.currentTimeMillis() - lGPSTimestamp > (Settings.GPSTimeout + Settings.MoveMinTime))
                    {
                        stopGPS();
                    }
                }

                // These checks have no timer of their own; running them on each accelerometer
                // event makes the signal lost and found time-outs advance.
                CheckGPSLost();
                CheckGPSFound();
                CheckAfterGPSLostOrInactivity();
            }
            else if (event.sensor.getType() == 14) // Mitavik ignition sensor
            {
                boolean hasIgnition = false;
                // The toast shows the raw sensor value; the ignition state used is read separately
                // from hardware input 0.
                Registry.GetInstance().ShowToast("MH Sensor Value: " + String.valueOf((int) event.values[0]), 1);

                if (Settings.HasIgnition)
                {
                    MitavikHardware mh = MitavikHardware.getInstance();
                    hasIgnition = mh.GetInputState(0) == 1; // 1 if ignition on, 0 if ignition off
                    LocationService gps = LocationService.GetInstance();

                    // Routed through the static instance; onIgnitionChanged ignores an unchanged
                    // state, so repeated sensor events emit nothing.
                    gps.onIgnitionChanged(hasIgnition);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onSensorChanged");
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProviderDisabled(String provider)
    {
        try
        {
            if (gpsStarted == false)
                return;

            if (LocationManager.NETWORK_PROVIDER.equals(provider))
            {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, this);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onProviderDisabled");
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProviderEnabled(String provider)
    {
        try
        {
            if (gpsStarted == false)
                return;

            // When the GPS provider comes back while GPS is started, older fixes are dropped and
            // updates are requested again at 1 s with no minimum distance.
            if (LocationManager.GPS_PROVIDER.equals(provider))
            {
                // A new buffer, as startGPS gives one when the GPS is on
                locations = new CircularBuffer(LOCATION_BUFFER);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, this);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onProviderEnabled");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onGpsStatusChanged(int eventType)
    {
        try
        {
            switch (eventType)
            {
                case GpsStatus.GPS_EVENT_STOPPED:
                    // The GPS engine stopped, so the counts no longer reflect anything seen.
                    SatellitesInFix = 0;
                    SatellitesInView = 0;
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Passing null makes the manager return a newly allocated GpsStatus.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);

                    if(gpsStatus != null)
                    {
                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        int countFix = 0;
                        int countView = 0;

                        for (GpsSatellite satellite : satellites)
                        {
                            if(satellite.usedInFix())
                                countFix++;
                            countView++;
                        }

                        SatellitesInView = countView;
                        SatellitesInFix = countFix;
                    }

                    enumGPSSignalStatus CurrentSignal = SatellitesInFix >= 5 ? enumGPSSignalStatus.GPS_FIX : enumGPSSignalStatus.GPS_LOST;

                    if (CurrentSignal == enumGPSSignalStatus.GPS_FIX)
                    {
                        // Only the first fix of a stretch sets the start, so the elapsed time
                        // keeps growing; any fix also cancels a pending loss.
                        if (gpsFixFrom == 0L)
                            gpsFixFrom = System.currentTimeMillis();

                        gpsNotFixFrom = 0L;
                        gpsSignalLostFrom = 0L;
                    }
                    else
                    {
                        // Only the first moment without a fix is stored, so the loss time-out
                        // counts from it. The long-loss timer is cleared so it restarts after the
                        // next loss decision.
                        if (gpsNotFixFrom == 0L)
                        {
                            gpsNotFixFrom = System.currentTimeMillis();
                            gpsSignalLostFrom = 0L;
                        }
                        // Any moment without a fix cancels a pending found decision.
                        gpsFixFrom = 0L;
                    }

                    ShowNotification();
                    break;

                default:
                    break;
            }

        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onGpsStatusChanged");
        }
    }

    protected void ShowNotification()
    {
        try
        {
            String txt1 = "";
            String titleMessage = "";

            String txt2 = "";
            if (currentBestLocation == null)
            {
                txt1 = "Waiting for Events ...";
                titleMessage = "AVL - " + (gpsStarted ? "GPS Started" : "GPS Stopped");
                txt2 = "Waiting for Events ..." + ", NO LOCATION";
            }
            else
            {
                String eventDescription;
                eventDescription = lastGPSEvent != null ? lastGPSEvent.name() : enumGPSEvent.UNDEFINED.name();

                txt1 = "DevTime: " + DateTimeFunctions.GetDateAsString(System.currentTimeMillis(), "HH:mm:ss") + " " + eventDescription + ", GpsTime: " + DateTimeFunctions.GetDateAsString(currentBestLocation.getTime(), "MM-dd HH:mm:ss");
                txt1 += ", Sat: " + String.valueOf(SatellitesInFix) + "/" + String.valueOf(SatellitesInView) + " [" + gpsSignalStatus.toString() + "] " + (gpsStatusStarted ? "STA ON " : "STA OFF ") + ", Speed: " + (currentBestLocation.hasSpeed() ? String.valueOf(currentBestLocation.getSpeed()) : "NS");

                // Meters to miles. Example: 16093.44 m gives 10.00 mi.
                double odometerGPSMiles = odometerGPS * 0.000621371D;
                txt1 += ", GpsOdo: " + String.format("%.2f", odometerGPSMiles) + " mi";

                titleMessage = "AVL - " + (gpsStarted ? "GPS Started" : "GPS Stopped") + ", PROV: " + currentBestLocation.getProvider();

                // NOTIFICATION LAST LINE
                String lastGPSTime = lastGpsReading == 0 ? "NA" : DateTimeFunctions.GetDateAsString(lastGpsReading, "HH:mm:ss");
                txt2 = txt1 + ", Details GPS Vs Current: Time(" + lastGPSTime + " / " + DateTimeFunctions.GetDateAsString(currentBestLocation.getTime(), "HH:mm:ss") + ") Accuracy(" + lastGpsAccuracy + " / " + (int) currentBestLocation.getAccuracy() + ")";
            }

            if (mBuilder == null)
                mBuilder = new NotificationCompat.Builder(getApplicationContext());

            Registry reg = Registry.GetInstance();

            // The tap target is the class of the current activity stored in the Registry under
            // "CurrentContext".
            Context context = (Context) Registry.GetInstance().GetAttribute("CurrentContext");

            if (context != null)
            {
                Intent notificationIntent = new Intent(getApplicationContext(), context.getClass());
                // FLAG_NO_CREATE returns null when no matching PendingIntent already exists, and
                // the content intent is then set to null.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
                mBuilder.setContentIntent(contentIntent);
            }

            if (LogPublisher.showToast == true)
            {
                mBuilder.setSmallIcon(moving ? R.drawable.moving : R.drawable.stationary);

                mBuilder.setContentTitle(titleMessage);
                mBuilder.setContentText(txt1);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt2));
            }
            else
            {
                mBuilder.setSmallIcon(R.drawable.tso_icon_white);
                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setContentText(getString(R.string.app_name));
            }

            // Show notification
            if (Settings.TrackingOn == true && reg.coreAppInfo.LOCATION_BACKGROUND_ON == true)
            {
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotification = mBuilder.build();
                mNotifyMgr.notify(iNotificationId, mNotification);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShowNotification", false);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            if (isBetterLocation(location, currentBestLocation))
            {
                SetCurrentBestLocation(location);
            }

            locations.insert(location);

            // If CELL TOWER INFO is used, then LOCATION BUFFER INFO NOT CHECK
            if (cellOnly == false)
            {
                if (locations.size() < LOCATION_BUFFER)
                    return;

                // 9999 and 0 start the min and max so the first buffered accuracy replaces both.
                float minAccuracy = 9999;
                float maxAccuracy = 0;

                for (int i = 0; i < locations.size(); i++)
                {
                    Location loc = (Location) locations.get(i);

                    if (loc != null)
                    {
                        minAccuracy = Math.min(minAccuracy, loc.getAccuracy());
                        maxAccuracy = Math.max(maxAccuracy, loc.getAccuracy());
                    }
                }

                if (maxAccuracy - minAccuracy > 50)
                    return;
            }

            lGPSTimestamp = System.currentTimeMillis();

            CheckAllEvents();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLocationChanged");
        }
    }

    private void CheckAllEvents()
    {
        try
        {
            if (currentBestLocation != null)
            {
                CheckDateTime();
                CheckMotion();
                CheckSpeeding();
                CheckIdling();
                if (moving)
                {
                    CheckTurnByTurn();
                }
                CheckPeriodic();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckAllEvents");
        }
    }

    public void CheckDateTime()
    {
        try
        {
            long dateDiff = 0L;
            long elapsedRealTimeMillis = 0L;
            long gpsTime = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if(currentBestLocation != null) {
                    elapsedRealTimeMillis = Math.abs(SystemClock.elapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos()) / 1000000;
                    gpsTime = currentBestLocation.getTime() + elapsedRealTimeMillis;
                    dateDiff = Math.abs(System.currentTimeMillis() - gpsTime);
                }
            }

            if(dateDiff > (30 * 60 * 1000))
            {
                // On becoming invalid, the command processor is told, and a mobile action with
                // ActionID 10 is queued with the gap, system time, estimated GPS time and elapsed
                // time as JSON, followed by a sync. The flag changes even when no command
                // processor is available.
                if(isValidLocalTime)
                {
                    isValidLocalTime = false;
                    Registry mainReg = Registry.GetInstance();

                    if (mainReg.coreAppInfo != null && mainReg.coreAppInfo.CommandProcessor != null)
                    {
                        mainReg.coreAppInfo.CommandProcessor.onDateTimeStatusChanged(isValidLocalTime);

                        daMobileActions dbMobileActions = new daMobileActions();
                        beMobileAction mobileAction = new beMobileAction();
                        mobileAction.GUID = mainReg.GetGUID();
                        mobileAction.AppID = mainReg.coreAppInfo.GetApplicationID();
                        mobileAction.CompanyID = mainReg.GetAttributeAsInt("CompanyID");
                        mobileAction.UserID = mainReg.GetAttributeAsInt("UserID");
                        mobileAction.ActionID = 10;
                        mobileAction.JSONAction = "{ \"DateDiff\": " + String.valueOf(dateDiff) + ", \"CurrentMilis\": " + String.valueOf(System.currentTimeMillis()) + ", \"GpsTimeMS\": " + String.valueOf(gpsTime) + ", \"ElapsedMS\": " + String.valueOf(elapsedRealTimeMillis) + "  }";
                        mobileAction.DeviceID = mainReg.GetDeviceID();
                        dbMobileActions.CreateMobileAction(mobileAction);

                        SyncAgent.GetInstance().SyncNowInThread();
                    }
                }
            }
            else
            {
                if(!isValidLocalTime)
                {
                    isValidLocalTime = true;

                    Registry mainReg = Registry.GetInstance();

                    if (mainReg.coreAppInfo != null && mainReg.coreAppInfo.CommandProcessor != null)
                    {
                        mainReg.coreAppInfo.CommandProcessor.onDateTimeStatusChanged(isValidLocalTime);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckDateTime", false);
        }
    }

    private void CheckMotion()
    {
        try
        {
            if (currentBestLocation.hasSpeed())
            {
                if (moving)
                {
                    CalculateOdometerGPS(false);

                    if (currentBestLocation.getSpeed() <= Settings.MoveMinSpeed)
                    {
                        if (stopFrom == 0L)
                            stopFrom = System.currentTimeMillis();
                        else if (System.currentTimeMillis() - stopFrom >= Settings.StopMinTime)
                            GenerateStopped();
                    }
                    else
                    {
                        stopFrom = 0L;
                    }
                }
                else
                {
                    if (currentBestLocation.getSpeed() > Settings.MoveMinSpeed && gpsSignalStatus == enumGPSSignalStatus.GPS_FIX)
                    {
                        // The first qualifying fix only starts the timer. A later fix triggers at
                        // once if it exceeds 8.9408 m/s. Example: two fixes at 10 m/s one second
                        // apart start motion without waiting MoveMinTime.
                        if (motionFrom == 0L)
                            motionFrom = System.currentTimeMillis();
                        else if ((System.currentTimeMillis() - motionFrom >= Settings.MoveMinTime) || currentBestLocation.getSpeed() > 8.9408D) // 20 mph in m/s
                            GenerateMotion();
                    }
                    else
                    {
                        motionFrom = 0L;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckMotion");
        }
    }

    private void CheckSpeeding()
    {
        try
        {
            if (currentBestLocation.hasSpeed())
            {
                if (moving && Settings.SpeedLimit > 0.0F && currentBestLocation.getSpeed() >= Settings.SpeedLimit)
                {
                    if (!speeding)
                    {
                        speeding = true;
                        GenerateEvent(enumGPSEvent.SPEEDING_START, CurrentPOI);
                    }
                }
                else
                {
                    if (speeding)
                    {
                        speeding = false;

                        GenerateEvent(enumGPSEvent.SPEEDING_END, CurrentPOI);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckSpeeding");
        }
    }

    private void CalculateOdometerGPS(boolean force)
    {
        try
        {
            if (currentBestLocation == null || currentBestLocation.hasBearing() == false)
                return;

            if (odometerLastLocation == null)
            {
                odometerLastLocation = currentBestLocation;
                return;
            }

            if (force == true)
            {
                UpdateOdometer();
            }
            else
            {
                float curHeading = currentBestLocation.getBearing();
                float diff = Math.abs(odometerLastLocation.getBearing() - curHeading);

                if (diff >= 5F)
                {
                    // Handles crossing north. Example: 357 to 2 gives a raw difference of 355 but
                    // a wrapped one of 2 + 360 − 357 = 5, which counts; 358 to 1 wraps to 3, which
                    // does not. Example: 350 to 2 is outside this branch and counts on the raw
                    // difference of 348.
                    if (odometerLastLocation.getBearing() >= 355 && curHeading <= 5)
                    {
                        float headingDiff = curHeading + 360 - odometerLastLocation.getBearing();

                        if (headingDiff >= 5F)
                        {
                            UpdateOdometer();
                        }
                    }
                    else
                    {
                        UpdateOdometer();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CalculateOdometerGPS", false);
        }
    }

    private void UpdateOdometer()
    {
        try
        {
            // An unchanged fix time means the same fix, so no distance is added twice.
            if (odometerLastLocation.getTime() != currentBestLocation.getTime())
            {
                // The segment length in meters comes from Utilities between the segment start and
                // the current best fix.
                double deltaMeters = Utilities.getDistanceFromLatLonInMeters(odometerLastLocation.getLatitude(), odometerLastLocation.getLongitude(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
                odometerGPS += deltaMeters;
                odometerLastLocation = currentBestLocation;
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "UpdateOdometer", false);
        }
    }

    public void CheckTravelStop()
    {
        try
        {
            if (traveling)
            {
                GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);
                traveling = false;
            }

            StopTimer_TravelStop();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckTravelStop");
        }
    }

    private void CheckTurnByTurn()
    {
        try
        {
            if (currentBestLocation.hasBearing())
            {
                if (Settings.FrecuencyTurnByTurn > 0 && Settings.TurnByTurnDegrees > 0)
                {
                    if (lastHeadingDate == 0L)
                    {
                        lastHeading = currentBestLocation.getBearing();
                        lastHeadingDate = System.currentTimeMillis();
                    }
                    else
                    {
                        long ms = System.currentTimeMillis() - lastHeadingDate;

                        if (ms >= 120000L)
                        {
                            lastHeading = currentBestLocation.getBearing();
                            lastHeadingDate = System.currentTimeMillis();
                        }
                        else if (ms >= Settings.FrecuencyTurnByTurn)
                        {
                            float heading = currentBestLocation.getBearing();
                            float diff = Math.abs((lastHeading - heading));

                            if (diff >= Settings.TurnByTurnDegrees)
                            {
                                // Handles crossing north. Example: with 30 degrees, from 350 to 15
                                // the wrapped difference is 15 + 360 − 350 = 25, so no event.
                                if (lastHeading >= 360 - Settings.TurnByTurnDegrees && heading <= Settings.TurnByTurnDegrees)
                                {
                                    float headingDiff = heading + 360 - lastHeading;

                                    if (headingDiff >= Settings.TurnByTurnDegrees)
                                        GenerateEvent(enumGPSEvent.TURNBYTURN, CurrentPOI);
                                }
                                else
                                {
                                    GenerateEvent(enumGPSEvent.TURNBYTURN, CurrentPOI);
                                }
                            }
                            // The baseline moves on after every comparison, so a slow turn spread
                            // over several intervals may never reach the threshold in one step.
                            lastHeading = heading;
                            lastHeadingDate = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckTurnByTurn");
        }
    }

    public void CheckPeriodic()
    {
        try
        {
            if (lastReportedEvent == 0L)
            {
                lastReportedEvent = System.currentTimeMillis();
            }
            else
            {
                long ms = System.currentTimeMillis() - lastReportedEvent;

                if (moving)
                {
                    if (ms >= Settings.FrecuencyMoving)
                    {
                        if (currentBestLocation.hasSpeed() && currentBestLocation.getSpeed() > Settings.MoveMinSpeed)
                        {
                            GenerateEvent(enumGPSEvent.MOVING, CurrentPOI);
                        }
                    }
                }
                else if (ms >= Settings.FrecuencyStop)
                {
                    GenerateEvent(enumGPSEvent.HEARTBEAT, CurrentPOI);
                    StartTimer_HeartBeat();
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckPeriodic");
        }
    }

    // Signal the GPS as lost when it has had no fix for the configured signal lost time out
    public void CheckGPSLost()
    {
        try
        {
            // Fires once per loss, because onGpsSignalLost moves the status away from GPS_FIX. It
            // needs the status listener active. Example: with a 30000 ms time-out and no fix since
            // 10:00:00, the first check at or after 10:00:30 fires.
            if (gpsStatusStarted && gpsNotFixFrom != 0L && gpsSignalStatus == enumGPSSignalStatus.GPS_FIX && System.currentTimeMillis() - gpsNotFixFrom >= Settings.GpsSignalLostTimeOut)
            {
                onGpsSignalLost();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckGPSLost", false);
        }
    }

    // Signal the GPS as found when it has had a fix for the configured signal found time out
    public void CheckGPSFound()
    {
        try
        {
            // Fires when a fix stretch has lasted GpsSignalFoundTimeOut ms while the status is not
            // GPS_FIX, including the initial UNDEFINED state.
            if (gpsFixFrom != 0L && gpsSignalStatus != enumGPSSignalStatus.GPS_FIX && System.currentTimeMillis() - gpsFixFrom >= Settings.GpsSignalFoundTimeOut)
            {
                onGpsSignalFound();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckGPSFound", false);
        }
    }

    // Stop listening to the GPS status after a long signal loss or a long GPS inactivity
    public void CheckAfterGPSLostOrInactivity()
    {
        try
        {
            // Detect GPS Lost
            if (gpsSignalLostFrom != 0L)
            {
                // After a loss lasting StoppedAfterLostSignalTime ms, a moving vehicle is treated
                // as stopped and the GPS status listener is removed. gpsSignalLostFrom is left
                // set.
                if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST && System.currentTimeMillis() - gpsSignalLostFrom >= Settings.StoppedAfterLostSignalTime)
                {
                    if (moving)
                    {
                        GenerateStopped();
                    }

                    if (locationManager != null)
                    {
                        locationManager.removeGpsStatusListener(this);
                    }

                    gpsStatusStarted = false;
                }
            }
            else // Detect GPS Inactivity
            {
                // Without a loss, the status listener is removed once GPS has been stopped longer
                // than MoveMinTime + GPSTimeout + StoppedAfterLostSignalTime. Example: 30000 +
                // 60000 + 120000 gives 210 s.
                if (gpsStatusStarted && lastGpsStoppedFrom > 0L && System.currentTimeMillis() - lastGpsStoppedFrom > (Settings.MoveMinTime + Settings.GPSTimeout + Settings.StoppedAfterLostSignalTime))
                {
                    if (locationManager != null)
                    {
                        locationManager.removeGpsStatusListener(this);
                    }

                    gpsStatusStarted = false;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckAfterGPSLostOrInactivity", false);
        }
    }

    public void CheckIdling()
    {
        try
        {
            if (idling)
            {
                if (moving || (Settings.HasIgnition == true && Settings.IgnitionStatusOn == false))
                {
                    idling = false;
                    idlingFrom = 0L;
                    GenerateEvent(enumGPSEvent.IDLING_END, CurrentPOI);
                }
            }
            else
            {
                if (moving == false && Settings.IgnitionStatusOn == true && Settings.IdleLimit > 0)
                {
                    if (idlingFrom == 0L)
                    {
                        idlingFrom = System.currentTimeMillis();
                    }
                    else if (System.currentTimeMillis() - idlingFrom >= Settings.IdleLimit)
                    {
                        if (!idling)
                        {
                            idling = true;
                            // The start time is cleared when idling begins, because only the end
                            // test applies while idling.
                            idlingFrom = 0L;
                            GenerateEvent(enumGPSEvent.IDLING_START, CurrentPOI);
                        }
                    }
                }
            }

            StopTimer_Idling();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckIdling");
        }
    }

    private void StartTimer_GpsTimeOut()
    {
        try
        {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if (pi_GpsTimeOut != null)
            {
                am.cancel(pi_GpsTimeOut);
                pi_GpsTimeOut = null;
            }

            Intent i = new Intent(this, MainReceiver.class);
            i.putExtra("Type", "GPS_TIMEOUT");
            pi_GpsTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSTIMEOUT.getValue(), i, 0);

            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Settings.MoveMinTime + Settings.GPSTimeout), pi_GpsTimeOut);
        }
        catch (Exception ex)
        {
        }
    }

    private void StopTimer_GpsTimeOut()
    {
        try
        {
            if (pi_GpsTimeOut != null)
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_GpsTimeOut);
                pi_GpsTimeOut = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void StartTimer_GpsWakeUp()
    {
        try
        {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(this, MainReceiver.class);
            i.putExtra("Type", "GPS_WAKEUP");
            pi_GPSWakeUp = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_GPSWAKEUP.getValue(), i, 0);

            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Settings.FrecuencyPowerSaving), pi_GPSWakeUp);
        }
        catch (Exception ex)
        {
        }
    }

    public void StartTimer_TravelStop()
    {
        try
        {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_TravelStop != null)
            {
                am.cancel(pi_TravelStop);
                pi_TravelStop = null;
            }

            Intent i = new Intent(this, MainReceiver.class);
            i.putExtra("Type", "TRAVELSTOP");
            pi_TravelStop = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_TRAVELSTOP.getValue(), i, 0);
            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Settings.TravelStopMinTime), pi_TravelStop);
        }
        catch (Exception ex)
        {
        }
    }

    private void StopTimer_TravelStop()
    {
        try
        {
            if (pi_TravelStop != null)
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_TravelStop);
                pi_TravelStop = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void StartTimer_Idling()
    {
        try
        {
            if (Settings.HasIgnition == false || Settings.IgnitionStatusOn == false)
                return;

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_Idling != null)
            {
                am.cancel(pi_Idling);
                pi_Idling = null;
            }

            Intent i = new Intent(this, MainReceiver.class);
            i.putExtra("Type", "IDLING");
            pi_Idling = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_IDLING.getValue(), i, 0);
            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Settings.IdleLimit), pi_Idling);
        }
        catch (Exception ex)
        {
        }
    }

    public void StopTimer_Idling()
    {
        try
        {
            if (pi_Idling != null)
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_Idling);
                pi_Idling = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void StartTimer_HeartBeat()
    {
        try
        {
            if (Settings.HasIgnition == false || Settings.IgnitionStatusOn == false)
            {
                // The period counts from here, so the alarm finds it over
                lastReportedEvent = System.currentTimeMillis();
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(this, MainReceiver.class);
                i.putExtra("Type", "HEARTBEAT");

                // An earlier heartbeat alarm is cancelled so only one stays pending.
                if (pi_HeartBeat != null)
                {
                    am.cancel(pi_HeartBeat);
                    pi_HeartBeat = null;
                }

                pi_HeartBeat = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_HEARTBEAT.getValue(), i, 0);
                am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Settings.FrecuencyStop), pi_HeartBeat);
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void StopTimer_HeartBeat()
    {
        try
        {
            if (pi_HeartBeat != null)
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_HeartBeat);
                pi_HeartBeat = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void StartTimer_POIsMonitor(long Miliseconds)
    {
        try
        {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_POIsMonitor != null)
            {
                am.cancel(pi_POIsMonitor);
                pi_POIsMonitor = null;
            }

            Intent i = new Intent(this, MainReceiver.class);
            i.putExtra("Type", "POIs_MONITORING");
            pi_POIsMonitor = PendingIntent.getBroadcast(this, enumRequestCode.ALARM_POISMONITOR.getValue(), i, 0);

            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Miliseconds), pi_POIsMonitor);
        }
        catch (Exception ex)
        {
        }
    }

    public void StopTimer_POIsMonitor()
    {
        try
        {
            if (pi_POIsMonitor != null)
            {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_POIsMonitor);
                pi_POIsMonitor = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void CheckPOIs()
    {
        try
        {
            if (currentBestLocation != null)
            {
                brGPS br = new brGPS();
                ArrayList<bePOI> POIs;
                POIs = new ArrayList<bePOI>();

                long ltMonitorNext = br.GetPOIsToCalculate(false, POIs);

                bePOI poiIn = null;

                for (bePOI poi : POIs)
                {
                    if (poi.Event == bePOI.enumPOIEvent.OUT)
                    {
                        GenerateEvent(enumGPSEvent.POI_OUT, poi);
                    }
                    else
                    {
                        if (poiIn == null)
                        {
                            // Copies keep CurrentPOI independent of the list entries.
                            poiIn = poi.Copy();
                        }

                        // If POI is closer to current location ...
                        if (poi.RealDistance < poiIn.RealDistance)
                        {
                            poiIn = poi.Copy();
                        }

                        if (poi.Event == bePOI.enumPOIEvent.IN)
                        {
                            GenerateEvent(enumGPSEvent.POI_IN, poi);
                        }
                    }
                }

                CurrentPOI = poiIn;

                // A negative delay falls back to FrecuencyMoving.
                if (ltMonitorNext < 0)
                {
                    StartTimer_POIsMonitor((long) Settings.FrecuencyMoving);
                }
                else
                {
                    StartTimer_POIsMonitor(ltMonitorNext);
                }
            }
            else
            {
                StartTimer_POIsMonitor((long) 5000);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CheckPOIs", false);
        }
    }

    public void GenerateEvent(enumGPSEvent event, bePOI poi)
    {
        try
        {
            if (event == enumGPSEvent.GPS_PROV_ENABLED && lastGPSEvent == enumGPSEvent.GPS_PROV_ENABLED)
                return;
            else if (event == enumGPSEvent.GPS_PROV_DISABLED && lastGPSEvent == enumGPSEvent.GPS_PROV_DISABLED)
                return;

            lastGPSEvent = event;
            lastReportedEvent = System.currentTimeMillis();
            CalculateOdometerGPS(true);
            saveLocation(poi);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GenerateEvent", false);
        }
    }

    @SuppressLint("MissingPermission")
    public void startGPS()
    {
        try
        {
            // Reset before registering the listener, because onSensorChanged may call this method
            lGPSTimestamp = 0L;
            lastGpsStoppedFrom = 0L;
            gpsStarted = true;
            boolean gpsOn = false;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                gpsOn = true;
            }

            if (gpsStatusStarted == false)
            {
                gpsFixFrom = 0L;
                gpsNotFixFrom = 0L;
                gpsSignalLostFrom = 0L;

                locationManager.addGpsStatusListener(this);

                gpsStatusStarted = true;
            }

            StartTimer_GpsTimeOut();

            if(gpsOn)
            {
                // With GPS running, the GPS wake lock is held, the fix buffer starts empty, and
                // the vehicle reader is asked to connect if it is neither up nor connecting.
                Registry.GetInstance().WakeLockGPS(true);

                // Clear CircularBuffer in order to calculate average with new location
                locations = new CircularBuffer(LOCATION_BUFFER);

                ECMService ecmService = ECMService.GetInstance();
                if(ecmService != null && ecmService.readerInfo != null)
                {
                    VehicleInfo.enumConnectivityStatus connectivityStatus = ECMService.currentVehicleInfo.getConnectivityStatus();
                    if (connectivityStatus != VehicleInfo.enumConnectivityStatus.UP && connectivityStatus != VehicleInfo.enumConnectivityStatus.CONNECTING)
                        ecmService.ConnectToDevice();
                }
            }else
            {
                // With the GPS provider disabled, sleep schedules a wake-up alarm, or stops the
                // service when tracking is off, and the GPS wake lock is released.
                this.sleep();
                Registry.GetInstance().WakeLockGPS(false);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "startGPS");
        }
        finally
        {
            // Stamping the time here makes the fix time-out in onSensorChanged count from the GPS
            // start.
            lGPSTimestamp = System.currentTimeMillis();
        }
    }

    public void onGpsTimeOut()
    {
        try
        {
            stopGPS();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onGpsTimeOut");
        }
    }

    public void onGpsSignalLost()
    {
        try
        {
            gpsFixFrom = 0L;
            gpsSignalLostFrom = System.currentTimeMillis();

            if (gpsSignalStatus != enumGPSSignalStatus.UNDEFINED)
            {
                broadcastGpsStatus.putExtra("SignalLost", true);
                sendBroadcast(broadcastGpsStatus);
            }

            gpsSignalStatus = enumGPSSignalStatus.GPS_LOST;

            // Do not generate event GPS Lost when stopped due to TRAVEL STOP
            if (lastGPSEvent != enumGPSEvent.TRAVEL_STOP)
            {
                GenerateEvent(enumGPSEvent.GPS_LOST, CurrentPOI);
            }

            ShowNotification();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onGpsSignalLost");
        }
    }

    public void onGpsSignalFound()
    {
        try
        {
            gpsNotFixFrom = 0L;
            gpsSignalLostFrom = 0L;

            if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST)
            {
                broadcastGpsStatus.putExtra("SignalLost", false);
                sendBroadcast(broadcastGpsStatus);
            }

            gpsSignalStatus = enumGPSSignalStatus.GPS_FIX;

            if (gpsStarted == false && moving == true)
                startGPS();

            ShowNotification();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onGpsSignalFound");
        }
    }

    public void GenerateStopped()
    {
        try
        {
            moving = false;
            stopFrom = 0L;
            motionFrom = 0L;

            StartTimer_TravelStop();
            StartTimer_GpsTimeOut();
            StartTimer_Idling();
            StopTimer_POIsMonitor();

            lastStopLocation = currentBestLocation;

            broadcastIntentMoving.putExtra("fromemc", false);
            broadcastIntentMoving.putExtra("isMoving", false);
            sendBroadcast(broadcastIntentMoving);

            Registry registry = Registry.GetInstance();
            if (registry.coreAppInfo != null && registry.coreAppInfo.CommandProcessor != null)
            {
                registry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(false, false);
            }
            if(LogPublisher.showToast)
                ECMService.GetInstance().writeFile(";Stopped;" + currentBestLocation.getSpeed(), "GPSMoving.txt", false, false);

        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GenerateStopped");
        }
    }

    public void GenerateMotion()
    {
        try
        {
            if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST)
                onGpsSignalFound();

            moving = true;
            stopFrom = 0L;
            motionFrom = 0L;
            idlingFrom = 0L;

            if (traveling == false)
            {
                GenerateEvent(enumGPSEvent.TRAVEL_START, CurrentPOI);
                traveling = true;
            }

            StopTimer_TravelStop();
            StopTimer_GpsTimeOut();
            StopTimer_Idling();
            StopTimer_HeartBeat();
            CheckPOIs();

            broadcastIntentMoving.putExtra("fromemc", false);
            broadcastIntentMoving.putExtra("isMoving", true);
            sendBroadcast(broadcastIntentMoving);

            Registry registry = Registry.GetInstance();
            if (registry.coreAppInfo != null && registry.coreAppInfo.CommandProcessor != null)
            {
                registry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(true, false);
            }

            if(LogPublisher.showToast)
                ECMService.GetInstance().writeFile(";Moving;" + currentBestLocation.getSpeed(), "GPSMoving.txt", false, false);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GenerateMotion");
        }
    }

    private void CheckAcceleration(double accel)
    {
    }

    public void stopGPS()
    {
        try
        {
            StopTimer_GpsTimeOut();
            Registry.GetInstance().WakeLockGPS(false);

            if (locationManager != null)
            {
                locationManager.removeUpdates(this);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "stopGPS");
        }
        finally
        {
            gpsStarted = false;
            lastGpsStoppedFrom = System.currentTimeMillis();

            // When stopping GPS show GPS Status on notification
            ShowNotification();
        }
    }

    public void sleep()
    {
        try
        {
            if (Settings.TrackingOn == false)
            {
                stopSelf();
                return;
            }

            StartTimer_GpsWakeUp();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "sleep");
        }
    }

    public void startAccelerometer()
    {
        try
        {
            if (Settings.UseAccelerometerWhenAvailable == true)
            {
                if (sensorAccelerometer == null)
                {
                    TRACKING_RUNNING = true;
                    // With gpsStarted false, the next strong movement seen in onSensorChanged
                    // calls startGPS.
                    gpsStarted = false;
                    sensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                    if (sensorAccelerometer != null)
                    {
                        if (Settings.HasIgnition == true && Settings.IgnitionStatusOn == true)
                        {
                            StartTimer_Idling();
                        }
                        else if (moving == false && Settings.IgnitionStatusOn == false)
                        {
                            StartTimer_HeartBeat();
                        }

                        Registry.GetInstance().WakeLockAcc(true);
                        mSensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    else
                    {
                        Registry.GetInstance().WakeLockAcc(false);
                        startGPS();
                    }
                }
                else
                {
                    Registry.GetInstance().WakeLockAcc(true);
                }
            }
            else if (gpsStarted == false)
            {
                Registry.GetInstance().WakeLockAcc(false);
                startGPS();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "startAccelerometer");
        }
    }

    public void stopAccelerometer()
    {
        try
        {
            if (mSensorManager != null && sensorAccelerometer != null)
            {
                mSensorManager.unregisterListener(this, sensorAccelerometer);
                sensorAccelerometer = null;
            }
            TRACKING_RUNNING = false;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "stopAccelerometer");
        }
    }

    @SuppressLint("DefaultLocale")
    protected boolean saveLocation(bePOI POI) throws SQLException, Exception
    {

        ContentValues values;
        boolean Status = false;
        double latitude = 0;
        double longitude = 0;
        ConnectionManager connectionManager = null;
        try
        {
            SaveOdometer(odometerGPS, false);
            Registry reg = Registry.GetInstance();

            String deviceID = reg.GetAttributeAsString("DeviceID");
            enumGPSEvent event = lastGPSEvent;
            // Provider codes: "0" for gps, "2" for fused, "1" for any other provider; "0" is kept
            // when no location is used.
            String locationProvider = "0";
            double altitude = 0;
            float speed = 0;
            float heading = 0;
            float accuracy = 0;
            long eventDate = 0;
            double timeOffset = 0;

            Location bestLoc;

            // Records are stored only when tracking save is on, or on login and logout
            if (Settings.TrackingSave == false && event != enumGPSEvent.LOGIN && event != enumGPSEvent.LOGOUT)
            {
                if (currentBestLocation != null)
                {
                    bestLoc = currentBestLocation;
                    latitude = bestLoc.getLatitude();
                    longitude = bestLoc.getLongitude();
                }
            }
            else
            {
                String sEvent = enumGPSEvent.GetEventCode(event.eventID);
                String sEventID = lastGPSEvent.getEventID_AsString();

                values = new ContentValues();

                // The ignition snapshot is used only for IGNITION_ON and IGNITION_OFF records with
                // a nonzero latitude, and it is cleared so later records use the live best
                // location.
                if (proximityLocation != null && proximityLocation.getLatitude() != 0D && (lastGPSEvent == enumGPSEvent.IGNITION_ON || lastGPSEvent == enumGPSEvent.IGNITION_OFF))
                {
                    bestLoc = proximityLocation;
                    latitude = bestLoc.getLatitude();
                    longitude = bestLoc.getLongitude();
                    altitude = bestLoc.getAltitude();
                    speed = bestLoc.getSpeed();
                    heading = bestLoc.getBearing();
                    accuracy = bestLoc.getAccuracy();
                    eventDate = bestLoc.getTime();
                    timeOffset = 0;

                    // Set it to null in order to use current method set location
                    proximityLocation = null;
                }
                else
                {
                    bestLoc = currentBestLocation;

                    if (bestLoc != null)
                    {
                        String sBestLocationProvider = bestLoc.getProvider().toLowerCase();
                        locationProvider = sBestLocationProvider.equals("gps") ? "0" : (sBestLocationProvider.equals("fused") ? "2" : "1");
                        latitude = bestLoc.getLatitude();
                        longitude = bestLoc.getLongitude();
                        altitude = bestLoc.hasAltitude() ? bestLoc.getAltitude() : 0;
                        speed = bestLoc.hasSpeed() ? bestLoc.getSpeed() : 0;
                        heading = bestLoc.hasBearing() ? bestLoc.getBearing() : 0;
                        accuracy = bestLoc.hasAccuracy() ? bestLoc.getAccuracy() : 0;
                        eventDate = bestLoc.getTime();
                        // Long division truncates to whole minutes. Example: 179999 ms since the
                        // best location was set gives 2.
                        timeOffset = (System.currentTimeMillis() - currentBestLocationTime) / 1000 / 60; // Time in whole Minutes

                        // Add the time elapsed since the location was fixed
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            if (currentBestLocation != null)
                            {
                                // The fix time is advanced by the realtime elapsed since the fix,
                                // as in CheckDateTime, so the record is stamped near the present.
                                long elapsedRealTimeMillis = Math.abs(SystemClock.elapsedRealtimeNanos() - bestLoc.getElapsedRealtimeNanos()) / 1000000;
                                eventDate = bestLoc.getTime() + elapsedRealTimeMillis;
                            }
                        }
                    }
                    else
                    {
                        eventDate = System.currentTimeMillis();
                    }
                }

                // Comma-separated record. Decimal commas from the locale are turned into dots, for
                // example "12,30" becomes "12.30". The time is written in whole seconds, and the
                // POI as Entity|EntityID or empty. A literal [MESSAGEID] token stays in the text.
                String message = "42," + deviceID + "," + sEvent + ","
                        + String.format("%.8f", latitude).replace(",", ".") + ","
                        + String.format("%.8f", longitude).replace(",", ".") + ","
                        + String.format("%.2f", altitude).replace(",", ".") + ","
                        + locationProvider + ","
                        + String.format("%.0f", accuracy).replace(",", ".") + ","
                        + String.valueOf(eventDate / 1000) + ","
                        + String.format("%.2f", speed).replace(",", ".") + ","
                        + String.format("%.0f", heading).replace(",", ".") + ","
                        + (Settings.IgnitionStatusOn ? "1" : "0") + ","
                        + (POI == null ? "" : ((String.valueOf(POI.Entity) + "|" + String.valueOf(POI.EntityID))))
                        + "," + String.format("%.2f", odometerGPS).replace(",", ".")
                        + "," + new Utilities().GetBatteryLevel(reg) + ",[MESSAGEID],"
                        + String.format("%.0f", timeOffset) + "," + String.valueOf(SatellitesInFix);

                // Vehicle fields are appended only when the reader's connectivity status is
                // defined. Otherwise ",0" is appended; when it is defined, "51", the bus status
                // and eight readings with two decimals follow.
                if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UNDEFINED)
                {
                    message += ",0";
                }
                else
                {

                    message += ",51," + ECMService.currentVehicleInfo.getBusStatus().toString() + ","
                            + String.format("%.2f", ECMService.currentVehicleInfo.getOdometer()).replace(",", ".") + "," + String.format("%.2f", ECMService.currentVehicleInfo.getEngineCoolantTemp()).replace(",", ".") + "," + String.format("%.2f", ECMService.currentVehicleInfo.getSpeed()).replace(",", ".") + ","
                            + String.format("%.2f", ECMService.currentVehicleInfo.getRpm()).replace(",", ".") + "," + String.format("%.2f", ECMService.currentVehicleInfo.getDerivedOdometer()).replace(",", ".") + ","
                            + String.format("%.2f", ECMService.currentVehicleInfo.getFuelLevel()).replace(",", ".") + "," + String.format("%.2f", ECMService.currentVehicleInfo.getTotalFuel()).replace(",", ".") + ","
                            + String.format("%.2f", ECMService.currentVehicleInfo.getEngineHours()).replace(",", ".");
                }

                values.put("EventID", sEventID);
                values.put("Speed", speed);
                values.put("Heading", heading);
                values.put("Latitude", latitude);
                values.put("Longitude", longitude);
                values.put("Accuracy", accuracy);
                values.put("Provider", locationProvider);
                values.put("EventDate", eventDate);
                values.put("Message", message);
                values.put("CreatedOn", System.currentTimeMillis());
                values.put("UpdatedBy", reg.GetAttributeAsInt("UserID"));

                connectionManager = new ConnectionManager();
                connectionManager.GetConnection();

                // insert returns -1 on failure; only a real row ID is kept and triggers the UDP
                // sync.
                long lastInsertedID = connectionManager.sqliteDBInstance.insert("Tracker", null, values);
                if (lastInsertedID != -1L)
                {
                    lastMessageID = lastInsertedID;
                    Status = true;

                    SyncAgent UDPAgent = SyncAgent.GetInstance();
                    if (UDPAgent != null)
                        UDPAgent.SyncUDPInThread(); // Trigger Sync UDP with current UDP list
                }
            }

            ShowNotification();

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("Latitude", latitude);
            jsonParams.put("Longitude", longitude);
            jsonParams.put("EventID", lastGPSEvent.eventID);

            if (POI != null)
            {
                jsonParams.put("POI_Entity", POI.Entity);
                jsonParams.put("POI_EntityID", POI.EntityID);
            }

            Bundle extras = new Bundle();
            extras.putString("JSONParams", jsonParams.toString());

            broadcastIntent.putExtras(extras);
            sendBroadcast(broadcastIntent);
        }
        catch (SQLiteException ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "saveLocation");
        }
        finally
        {
            if (connectionManager != null)
                connectionManager.CloseConnection();
        }

        return (Status);
    }

    public static boolean IsGPSAvailabled()
    {
        boolean result = false;

        try
        {
            LocationManager locationManager = (LocationManager) Registry.GetInstance().getSystemService(LOCATION_SERVICE);
            result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {

        }


        return (result);
    }

    public boolean IsGPSStarted()
    {
        try
        {
            return (gpsStarted);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "IsGPSStarted", false);
            return (false);
        }
    }

    public double GetAccumulatedOdometer()
    {
        return (-1D);
    }

    public static void SaveOdometer(double odometerEstimated, boolean updateField)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
            editor.putFloat("OdometerGPS", (float) odometerEstimated);

            if (ECMService.GetInstance() != null)
            {
                editor.putFloat("ECMOdometer", (float) ECMService.currentVehicleInfo.getOdometer());
                editor.putFloat("ECMDerivedOdometer", (float) ECMService.currentVehicleInfo.getDerivedOdometer());
                editor.putFloat("ECMGpsOdometer", (float) ECMService.currentVehicleInfo.getGpsOdometer());
                editor.putFloat("ECMEngineHours", (float) ECMService.currentVehicleInfo.getEngineHours());
            }

            editor.apply();

            if (updateField)
            {
                odometerGPS = odometerEstimated;
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, "LocationService", "SaveOdometer");
        }
    }

    public static void SetCurrentBestLocation(Location loc)
    {
        try
        {
            currentBestLocation = loc;
            currentBestLocationTime = System.currentTimeMillis();
            long systemMiliseconds = System.currentTimeMillis();
            OffSetTime = (currentBestLocation.getTime() - systemMiliseconds);
        }
        catch (Exception ex)
        {

        }
    }

    public static long OffSetTime = 0L;

    public void ValidateLocationService()
    {
        try
        {
            boolean isSafeOn = false;

            Registry registry = Registry.GetInstance();
            Context currentContext = (Context) registry.GetAttribute("CurrentContext");

            if (currentContext != null)
            {
                int modeAndroid = android.provider.Settings.Secure.getInt(currentContext.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                isSafeOn = modeAndroid == android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            }

            final ActivityBase context = (ActivityBase) registry.GetAttribute("CurrentContext");

            // ValidateLocationService
            if (isSafeOn == false)
            {
                View customLayout = context.getLayoutInflater().inflate(R.layout.layout_custom_message, null);

                TextView txtTitle = (TextView) customLayout.findViewById(R.id.txtTitle);
                txtTitle.setText(getString(R.string.location_validate_title));

                TextView txtMessage = (TextView) customLayout.findViewById(R.id.txtMessage);
                txtMessage.setText(getString(R.string.location_validate_message));

                Button btn = (Button) customLayout.findViewById(R.id.btnCustom);
                btn.setText(getString(R.string.location_validate_button));
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            Intent viewIntent = new Intent();
                            viewIntent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(viewIntent);
                        }
                        catch (Exception ex)
                        {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ValidateLocationService");
                        }
                    }
                });

                CustomDialog.ShowMessage("LOCATION_VALIDATE_MSG", customLayout, R.style.CustomDialogMessageControlFullScreen, false);

                broadcastGpsStatus.putExtra("SignalLost", true);
                sendBroadcast(broadcastGpsStatus);
            }
            else
            {
                CustomDialog.DismissMessage("LOCATION_VALIDATE_MSG");
                broadcastGpsStatus.putExtra("SignalLost", false);
                sendBroadcast(broadcastGpsStatus);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ValidateLocationService");
        }
    }

    // Clone Last Best Location
    private Location CloneLocation(Location locationTarget)
    {
        // Copies the static currentBestLocation, not the argument, so callers may change the copy
        // without touching the shared best location. With no best location it returns an empty
        // GPS-provider Location.
        Location cloneLoc = null;

        try
        {
            // Clone Last Best Location in order to not set values
            if (currentBestLocation != null)
            {
                cloneLoc = new Location(currentBestLocation);
            }
            else
            {
                cloneLoc = new Location(LocationManager.GPS_PROVIDER);
            }
        }
        catch (Exception ex)
        {
        }

        return (cloneLoc);
    }

    private Location ProximityLocation(long eventDate)
    {
        Location proximityLocation = null;

        try
        {
            // Get Best Current Location, if eventDate is 0, just return current best location
            proximityLocation = CloneLocation(currentBestLocation);
            if (eventDate == 0)
                return (proximityLocation);

            ConnectionManager connectionManager = null;
            Cursor cursorCurrentRecord;

            try
            {
                connectionManager = new ConnectionManager();
                connectionManager.GetConnection();

                String sqlSelect = "SELECT Latitude, Longitude, Provider, Accuracy, Heading, Speed FROM Tracker WHERE EventDate >= " + String.valueOf(eventDate) + " LIMIT 1;";
                String lat = "Latitude";
                String lon = "Longitude";

                cursorCurrentRecord = connectionManager.sqliteDBInstance.rawQuery(sqlSelect, null);

                if (cursorCurrentRecord != null && cursorCurrentRecord.moveToFirst())
                {
                    proximityLocation.setLatitude(cursorCurrentRecord.getDouble(cursorCurrentRecord.getColumnIndex(lat)));
                    proximityLocation.setLongitude(cursorCurrentRecord.getDouble(cursorCurrentRecord.getColumnIndex(lon)));
                    proximityLocation.setProvider(cursorCurrentRecord.getString(cursorCurrentRecord.getColumnIndex("Provider")));
                    proximityLocation.setAccuracy(cursorCurrentRecord.getFloat(cursorCurrentRecord.getColumnIndex("Accuracy")));
                    proximityLocation.setBearing(cursorCurrentRecord.getFloat(cursorCurrentRecord.getColumnIndex("Heading")));
                    proximityLocation.setSpeed(cursorCurrentRecord.getFloat(cursorCurrentRecord.getColumnIndex("Speed")));
                    proximityLocation.setTime(eventDate);
                }
                else
                {
                    // Set event date only, because consider that record info is the same of current location
                    proximityLocation.setTime(eventDate);
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProximityLocation", false);
            }
            finally
            {

                try
                {
                    connectionManager.CloseConnection();
                }
                catch (Exception exClose)
                {
                }
            }
        }
        catch (Exception ex)
        {

        }

        return (proximityLocation);
    }

    public boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            return (true);
        }

        if (location == null)
            return (false);

        boolean isBetter;

        try
        {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > LocationService.THREE_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -LocationService.THREE_MINUTES;
            boolean isOneMinuteLater = timeDelta > 0;

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSuperLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                    currentBestLocation.getProvider());

            if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            {
                lastGpsReading = location.getTime();
                lastGpsAccuracy = (int) location.getAccuracy();
            }

            // Priory GPS Provider Location Over Provider Location (Either, Network or Fused)
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && isSignificantlyNewer)
            {
                return (true);
            }

            // Determine location quality using a combination of timeliness and accuracy
            if (isSignificantlyNewer)
            {
                return (true);
            }
            else if (isMoreAccurate && !isSignificantlyOlder)
            {
                return (true);
            }
            else if (isOneMinuteLater && !isLessAccurate)
            {
                return (true);
            }
            else if (isOneMinuteLater && !isSuperLessAccurate && isFromSameProvider)
            {
                return (true);
            }

            isBetter = false;
        }
        catch (Exception ex)
        {
            isBetter = false;
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "isBetterLocation");
        }

        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2)
    {
        // Null-safe equality: two null providers count as the same.
        if (provider1 == null)
        {
            return (provider2 == null);
        }
        return (provider1.equals(provider2));
    }

    /**
     * Each alarm's PendingIntent is kept so the matching StopTimer method can cancel it; null
     * means none is armed.
     */
    private PendingIntent pi_GpsTimeOut;
    private PendingIntent pi_GPSWakeUp;
    private PendingIntent pi_HeartBeat;
    private PendingIntent pi_TravelStop;
    private PendingIntent pi_Idling;
    private PendingIntent pi_POIsMonitor;

    /**
     * Shared best location read across this class and set through SetCurrentBestLocation,
     * onLocationChanged and GetAddress.
     */
    public static Location currentBestLocation = null;
    public static Location proximityLocation = null;

    private static final int THREE_MINUTES = 1000 * 60 * 3;
    /**
     * Time of the last accepted fix or GPS start, used by the fix time-out in onSensorChanged; 0
     * only while startGPS is running.
     */
    private long lGPSTimestamp;

    /**
     * Event recorded for onStartCommand to replay; only BOOT_COMPLETED and LOGIN are replayed, and
     * it is then cleared.
     */
    public static enumGPSEvent Temp_GpsEvent;
    /**
     * Shared tracking settings; the time values are compared with millisecond differences and the
     * speeds with Location speeds in m/s.
     */
    public static beLocationSettings Settings = new beLocationSettings();

    @SuppressLint("MissingPermission")
    public beAddress GetAddress(boolean reverseGeoCode)
    {
        Object lockObj;
        Location _lastKnownGPSLocation = null;
        Location _lastKnownNetworkLocation = null;
        beAddress rtnAddress = new beAddress();

        synchronized (this)
        {
            // Remove updated location using previous method
            try
            {
                if (this.locationOnDemandManager != null)
                {
                    this.locationOnDemandManager.removeUpdates(this);
                }
            }
            catch (Exception ex)
            {

            }

            // 1 - LOCATION SELECTION Stage (Re-Use GPS Location Algorithm)
            // -----------------------------------------------------------------------------------------------------------
            try
            {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (LocationService.currentBestLocation != null)
                {
                    // A best location from a provider other than GPS serves as the network
                    // candidate, and the last known GPS fix is fetched to compete with it.
                    if (!LocationManager.GPS_PROVIDER.equals(LocationService.currentBestLocation.getProvider()))
                    {
                        _lastKnownNetworkLocation = LocationService.currentBestLocation;

                        if (gpsEnabled == true)
                        {
                            _lastKnownGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                    else
                    {
                        _lastKnownGPSLocation = LocationService.currentBestLocation;
                    }
                }
                else
                {
                    // Check if gps provider is enabled to request location update for gps provider
                    if (gpsEnabled == true)
                        _lastKnownGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (networkEnabled == true)
                        _lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // isBetterLocation returns true when the network candidate is null, so the GPS
                // candidate wins then even if it is also null; a null GPS candidate against a
                // network one loses.
                if (isBetterLocation(_lastKnownGPSLocation, _lastKnownNetworkLocation))
                {
                    SetCurrentBestLocation(_lastKnownGPSLocation);
                }
                else
                {
                    SetCurrentBestLocation(_lastKnownNetworkLocation);
                }

                if (LocationService.currentBestLocation != null)
                {
                    rtnAddress.Latitude = LocationService.currentBestLocation.getLatitude();
                    rtnAddress.Longitude = LocationService.currentBestLocation.getLongitude();
                    rtnAddress.Provider = LocationService.currentBestLocation.getProvider();
                    rtnAddress.GpsTime = LocationService.currentBestLocation.getTime();

                    // Get current accurate as a two decimal float number
                    if (LocationService.currentBestLocation.hasAccuracy())
                    {
                        // Rounds to two decimals through text, turning a decimal comma into a dot
                        // so Float.valueOf can parse it. Example: 12.3456 becomes "12.35" and then
                        // 12.35.
                        String strNumber = String.format("%.2f", LocationService.currentBestLocation.getAccuracy());
                        strNumber = strNumber.contains(",") ? strNumber.replace(",", ".") : strNumber;
                        rtnAddress.Accuracy = Float.valueOf(strNumber);
                    }

                    // Get current altitude
                    if (LocationService.currentBestLocation.hasAltitude())
                    {
                        rtnAddress.Altitude = (LocationService.currentBestLocation.getAltitude());
                    }

                    // Reverse geocoding, waiting up to 10 seconds for the result
                    if (reverseGeoCode == true)
                    {
                        ConnectivityManager connMgr = (ConnectivityManager) (getSystemService(Context.CONNECTIVITY_SERVICE));
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                        {
                            // wait(500) gives up only lockObj's monitor, not this service's, while
                            // polling the flag. Example: a lookup finishing after 1.2 s is seen at
                            // the next 500 ms step, and one still running at 10 s is abandoned.
                            lockObj = new Object();

                            synchronized (lockObj)
                            {
                                rtnAddress.ReverseGeocoding = false;
                                final beAddress addr = rtnAddress;
                                Thread tLocation = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The worker thread prepares a Looper before using the
                                        // geocoder and closes it afterwards.
                                        Utilities.LooperPrepare();
                                        try
                                        {
                                            GMapGeocoder gMapGeocoder = new GMapGeocoder();
                                            beAddress addrRev = gMapGeocoder.ReverseGeocoding(addr.Latitude, addr.Longitude);
                                            addr.Address1 = addrRev.Address1;
                                            addr.City = addrRev.City;
                                            addr.State = addrRev.State;
                                            addr.PostalCode = addrRev.PostalCode;
                                            addr.CountryCode = addrRev.CountryCode;

                                            addr.ReverseGeocoding = true;
                                        }
                                        catch (Exception ex)
                                        {
                                            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ReverseGeocoding1");
                                        }

                                        Utilities.LooperClose();
                                    }
                                };
                                tLocation.start();

                                long maxWait = System.currentTimeMillis() + 10000;
                                while (System.currentTimeMillis() < maxWait && rtnAddress.ReverseGeocoding == false)
                                {
                                    lockObj.wait(500);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetAddress");
            }
        }

        return rtnAddress;
    }

    /**
     * Reacts to changes of the "enable_ignition" system setting by refreshing HasIgnition. While
     * the input is enabled, it passes the current hardware input 0 state to onIgnitionChanged;
     * disabling only updates the flag.
     */
    public class SettingsContentObserver extends ContentObserver
    {

        public SettingsContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            try
            {
                MitavikHardware mh = MitavikHardware.getInstance();

                // The setting counts as enabled when it equals "1", compared without regard to
                // case.
                boolean hasIgnition = android.provider.Settings.System.getString(getContentResolver(), "enable_ignition").equalsIgnoreCase("1");
                Settings.HasIgnition = hasIgnition;

                if (hasIgnition)
                {
                    boolean ignitionOnOff = mh.GetInputState(0) == 1; // 1 if ignition on, 0 if ignition off
                    LocationService.GetInstance().onIgnitionChanged(ignitionOnOff);
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "SettingsContentObserver.onChange");
            }
        }
    }
}
