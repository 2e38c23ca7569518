/*
 * Holds the latest readings for one vehicle, taken from an engine interface, GPS and a link unit,
 * and passes selected changes on to ECMService and LocationService as they arrive. The constructor
 * restores the two VIN values, the ECM, derived and GPS odometers and the engine hours from the
 * default SharedPreferences, and the VIN setters write new values back there. The setters for
 * odometer, speed, ignition, connectivity and diagnostic codes do more than store: they stamp read
 * times, send a broadcast on a large odometer jump, or notify the services. getVINNumber and
 * getBestOdometer pick among several sources in a fixed priority, and toString, toStringCSV and
 * toJson render the readings under labels from string resources, which toObject reads back.
 */
package ecm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import gps.LocationService;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Each reading is a private field with a getter and a setter, and the getters return the field as
 * stored. The setters commented below are the ones that also stamp times, persist values or call
 * other services.
 */
public class VehicleInfo implements Serializable {

    /**
     * Bus state of the interface. Its text depends on the connectivity of the shared
     * ECMService.currentVehicleInfo, not on the instance that holds the bus status.
     */
    public enum enumBusStatus {
        UNDEFINED,
        CONNECTED,
        DISCONNECTED;

        @Override
        public String toString() {
            String result;
            // Reads the connectivity of ECMService.currentVehicleInfo, which must be non-null when
            // this runs. When that status is anything but UP, every constant prints as NA, so
            // CONNECTED shows Interface Up only while the connection is UP.
            if (ECMService.currentVehicleInfo.connectivityStatus == enumConnectivityStatus.UP) {
                switch (this) {

                    case CONNECTED:
                        result = "Interface Up";
                        break;
                    case DISCONNECTED:
                        result = "Interface Down";
                        break;
                    // UNDEFINED lands here and prints NA even while connectivity is UP.
                    default:
                        result = "NA";
                }
            } else
                result = "NA";
            return result;
        }
    }

    /**
     * Connection state. setConnectivityStatus records the time of each real change between these
     * values.
     */
    public enum enumConnectivityStatus {
        UNDEFINED,
        UP,
        DOWN,
        CONNECTING,
        ERROR
    }

    /**
     * VIN as read from the engine interface. The value "NA" marks that none has been seen, and it
     * also suppresses the vehicle-changed notice in setECMVINNumber.
     */
    private String vinNumber;
    /**
     * VIN supplied by the link unit. getVINNumber uses it only when the engine VIN is missing.
     */
    private String linkUnitVinNumber;
    private long lastReadTime;
    private double odometer;
    private double derivedOdometer;
    private double gpsOdometer;
    private double appOdometer;
    /**
     * Read-time stamps in the form returned by DateManagement.UTCDateNowLong, written by the
     * matching setters. Each stays 0 until its setter first runs.
     */
    private long lastDerivedOdometerReadTime;
    private long lastGpsOdometerReadTime;
    private long lastOdometerReadTime;
    private long lastAppOdometerReadTime;
    private double engineHours;
    private long lastEngineHoursReadTime;
    private long ignitionAt;
    private double totalFuel;
    private double fuelUsed;
    private double engineCapacity;
    private String fuelType;
    private long lastVehicleInfoTime;
    private double engineHoursSinceEngineStart;
    private double distanceSinceEngineStart;
    private String fuelSystemStatus;
    private double calculatedEngineLoad;
    private double engineCoolantTemp;
    private double intakeMAP;
    private double rpm;
    private long lastRPMReadTime;
    private double speed;
    private long lastSpeedReadTime;
    private double intakeAirTemp;
    private double throttlePosition;
    private String diagnosisProtocol;
    private double batteryVolts;
    private String mil;
    private String vehicleEvent;
    /**
     * Ignition state. It is -1 until setIgnitionStatus accepts a first value, then 0 or 1.
     */
    private int engineStatus;
    private String pidNumber;
    private double fuelLevel;
    private enumConnectivityStatus connectivityStatus;
    private enumBusStatus busStatus;
    private long lastStatusConnectionChange;
    private long lastAttemptOfConnection;
    private double latitudePosition;
    private double longitudePosition;
    private double altitude;
    private double gpsSpeed;
    private double gpsHeading;
    private long gpsTimeOfFix;
    private String pidCode;
    /**
     * Set only through setDtcSnapshot, and null until that is first called.
     */
    private DTCSnapshot dtcSnapshot;
    private boolean isMoving;
    private String firmwareVersion;
    private String serial;
    private String pidBitmap;
    /**
     * True when the last getVINNumber call returned the engine VIN. False after it fell back to
     * the link unit VIN, or after setLinkUnitVINNumber stored a new value.
     */
    private boolean vinFromECM;

    /**
     * Sets every reading to a neutral default, then overlays the values persisted in the default
     * SharedPreferences. If the preferences cannot be read, the exception is swallowed and the
     * defaults stay.
     */
    public VehicleInfo() {
        vinNumber = "NA";
        linkUnitVinNumber = "NA";
        lastReadTime = 0;
        odometer = derivedOdometer = gpsOdometer = 0;
        lastDerivedOdometerReadTime = lastGpsOdometerReadTime = lastOdometerReadTime = lastAppOdometerReadTime = 0;
        engineHours = 0;
        lastEngineHoursReadTime = 0;
        ignitionAt = 0;
        totalFuel = 0;
        fuelUsed = 0;
        engineCapacity = 0;
        fuelType = "";
        lastVehicleInfoTime = 0;
        engineHoursSinceEngineStart = 0;
        distanceSinceEngineStart = 0;
        fuelSystemStatus = "";
        calculatedEngineLoad = 0;
        engineCoolantTemp = 0;
        intakeMAP = 0;
        rpm = 0;
        lastRPMReadTime = 0;
        speed = 0;
        lastSpeedReadTime = 0;
        intakeAirTemp = 0;
        throttlePosition = 0;
        diagnosisProtocol = "00";
        batteryVolts = 0;
        mil = "";
        vehicleEvent = "";
        // -1 lies outside the 0..1 range that setIgnitionStatus accepts, so the first 0 or 1 it
        // receives always counts as a change and triggers the notifications.
        engineStatus = -1;
        pidNumber = "0";
        fuelLevel = 0;
        connectivityStatus = enumConnectivityStatus.UNDEFINED;
        busStatus = enumBusStatus.UNDEFINED;
        lastStatusConnectionChange = 0;
        lastAttemptOfConnection = 0;
        latitudePosition = 0;
        longitudePosition = 0;
        altitude = 0;
        gpsSpeed = 0;
        gpsHeading = 0;
        gpsTimeOfFix = 0;
        pidCode = "";
        isMoving = false;
        firmwareVersion = "";
        pidBitmap = "";
        vinFromECM = false;

        try {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            // The VIN key falls back to "NA", which keeps the no-VIN marker. The link unit key
            // falls back to an empty string. getVINNumber treats both as missing.
            vinNumber = preferences.getString("VINNumber", vinNumber);
            linkUnitVinNumber = preferences.getString("LinkUnitVINNumber", "");
            // Odometers and engine hours are stored as floats, so a stored 123456.78 reads back as
            // 123456.78125. Because the restored odometer is then above zero, the first
            // setOdometer after a restart is checked for a jump against it.
            odometer = preferences.getFloat("ECMOdometer", (float) odometer);
            derivedOdometer = preferences.getFloat("ECMDerivedOdometer", (float) derivedOdometer);
            gpsOdometer = preferences.getFloat("ECMGpsOdometer", (float) gpsOdometer);
            engineHours = preferences.getFloat("ECMEngineHours", (float) engineHours);

        } catch (Exception ex) {
        }

    }

    /**
     * Returns the engine VIN unless it is empty, "NA" or "*". Otherwise it returns the link unit
     * VIN unless that is empty or "NA", and otherwise an empty string. It records in vinFromECM
     * which source won. Example: vinNumber "NA" with linkUnitVinNumber "ABC123" returns "ABC123"
     * and sets vinFromECM to false. When neither value is usable, vinFromECM keeps its previous
     * value.
     */
    public String getVINNumber() {
        String vinNumberValue = "";

        try {

            // The trimmed value is written back to the field, so a padded stored VIN is normalized
            // by the first call.
            vinNumber = vinNumber.trim();
            if (vinNumber == null || vinNumber.equals("") || vinNumber.equals("NA") || vinNumber.equals("*")) {
                if (linkUnitVinNumber != null && !linkUnitVinNumber.equals("") && !linkUnitVinNumber.equals("NA")) {
                    vinNumberValue = linkUnitVinNumber;
                    vinFromECM = false;
                }
            } else {
                vinNumberValue = vinNumber;
                vinFromECM = true;
            }

        } catch (Exception e) {
            // On any failure the error is published without rethrowing, and the empty string is
            // returned.
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getVINNumber", false);
        }

        return vinNumberValue;
    }

    /**
     * The parameter shadows the field, so unqualified vinNumber below is the incoming value and
     * this.vinNumber is the stored one.
     */
    public void setECMVINNumber(String vinNumber) {

        try {

            // Strips asterisks and the NOVIN marker, then every character the utility filters as
            // non-alphanumeric. An input such as "*NOVIN*" ends as an empty string and is then
            // ignored.
            vinNumber = vinNumber.trim().replace("*", "").replace("NOVIN", "");
            vinNumber = Utilities.filterNoAlphanumericChars(vinNumber);
            // Only a non-empty value that differs from the stored one is accepted. Repeating the
            // same VIN neither notifies nor rewrites preferences.
            if (!this.vinNumber.equals(vinNumber) && !vinNumber.equals("") && !vinNumber.equals("*")) {

                // The vehicle-changed notice fires before the field is replaced. It is skipped
                // while the stored value is still the "NA" placeholder, so the first VIN ever seen
                // is not treated as a change. After a restart the stored VIN comes from
                // preferences, so a different VIN then does notify.
                if (!this.vinNumber.equals("NA"))
                    ECMService.GetInstance().onVehicleChanged();

                this.vinNumber = vinNumber;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("VINNumber", vinNumber); // value to store
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so an instance constructed later reads the new VIN.
                editor.apply();

            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setECMVINNumber", false);
        }
    }

    /**
     * Stores and persists a new non-empty link unit VIN and clears vinFromECM. Unlike the engine
     * VIN, this value is not trimmed or filtered, and a value equal to the stored one is ignored.
     * A null argument throws inside the try; the error is published and the stored value is left
     * unchanged.
     */
    public void setLinkUnitVINNumber(String linkUnitVinNumber) {

        try {

            if (!this.linkUnitVinNumber.equals(linkUnitVinNumber) && !linkUnitVinNumber.equals("")) {

                this.linkUnitVinNumber = linkUnitVinNumber;
                vinFromECM = false;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("LinkUnitVINNumber", linkUnitVinNumber); // value to store
                editor.apply();

            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "setLinkUnitVINNumber", false);
        }
    }

    /**
     * Returns a two-element array holding a reading and a numeric source tag, taken from the first
     * positive reading in this order: ECM odometer (tag 1), derived odometer (tag 2), GPS odometer
     * field (tag 6), and finally LocationService.odometerGPS passed through
     * Utilities.convertMetersToMiles (tag 3). Example: odometer 0, derived 0 and gpsOdometer 12.5
     * give {12.5, 6}. On failure the error is published, and any slot not yet written keeps its
     * zero default.
     */
    public double[] getBestOdometer() {

        double[] result = new double[2];
        try {
            // The null test is on the shared ECMService.currentVehicleInfo, but the values
            // compared below are this instance's own. When the shared instance is null, the stored
            // readings are skipped and only the LocationService value is used.
            if (ECMService.currentVehicleInfo != null) {

                // A reading of 0 or below counts as absent, so a zero ECM odometer falls through
                // to the next source.
                if(getOdometer()>0) {
                    result[0] = getOdometer();
                    result[1] = 1;
                }
                else if(getDerivedOdometer()>0) {
                    result[0] = getDerivedOdometer();
                    result[1] = 2;
                }
                else {
                    if(getGpsOdometer()>0) {
                        result[0] = getGpsOdometer();
                        result[1] = 6;
                    }
                    else {
                        double metersValue = LocationService.odometerGPS;
                        result[0] = Utilities.convertMetersToMiles(metersValue);
                        result[1] = 3;
                    }
                }

            } else {
                double metersValue = LocationService.odometerGPS;
                result[0] = Utilities.convertMetersToMiles(metersValue);
                result[1] = 3;
            }
        } catch(Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getBestOdometer", false);
        }
        return result;
    }

    public double getOdometer() {
        return odometer;
    }

    /**
     * Stores the new reading and its read time even when the jump check fires. The next reading is
     * therefore compared with this one, not with the last value before the jump.
     */
    public void setOdometer(double odometer) {

        try {

            // The first reading (none stored yet) is no jump
            if (this.odometer > 0 && Math.abs(odometer - this.odometer) >= ECMService.odometerMalfunctionValue) {

                // Reached only when a stored reading exists and the new one differs from it by at
                // least ECMService.odometerMalfunctionValue in either direction, since Math.abs
                // makes a drop count like a rise. If that threshold were 50, going from 1000 to
                // 1060 or to 940 would broadcast, while 1000 to 1040 would not.
                Intent intent = new Intent("malfunctiondiagnostic.odometer.checkcompliance");
                intent.putExtra("comments", Registry.GetInstance().getString(R.string.message_other_malfunction_odometer_jump));
                ECMService.GetInstance().sendBroadcast(intent);

            }

            this.odometer = odometer;
            // The read time is the current UTC time at the call, not a time reported with the
            // reading.
            setLastOdometerReadTime(DateManagement.UTCDateNowLong());

        } catch(Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "setOdometer", false);
        }
    }

    public double getDerivedOdometer() { return derivedOdometer; }

    /**
     * Like setGpsOdometer, setEngineHours and setRpm, this stamps its own read time at the moment
     * of the call, so callers can judge how fresh the reading is.
     */
    public void setDerivedOdometer(double derivedOdometer) {
        this.derivedOdometer = derivedOdometer;
        lastDerivedOdometerReadTime = DateManagement.UTCDateNowLong();
    }

    public double getGpsOdometer() { return gpsOdometer; }

    public void setGpsOdometer(double gpsOdometer) {
        this.gpsOdometer = gpsOdometer;
        lastGpsOdometerReadTime = DateManagement.UTCDateNowLong();
    }

    /**
     * Computed on every call by scaling the shared LocationService.odometerGPS total by a fixed
     * factor, so the result changes whenever that total does.
     */
    public double getAppOdometer() { return LocationService.odometerGPS*0.000621371; }

    public long getLastOdometerReadTime() {
        return lastOdometerReadTime;
    }

    /**
     * setOdometer calls this with the current UTC time after storing each reading.
     */
    public void setLastOdometerReadTime(long lastOdometerReadTime) {
        this.lastOdometerReadTime = lastOdometerReadTime;
    }

    public long getLastDerivedOdometerReadTime() { return lastDerivedOdometerReadTime; }

    public long getLastGpsOdometerReadTime() { return lastGpsOdometerReadTime; }

    public long getLastAppOdometerReadTime() {
        return lastAppOdometerReadTime;
    }

    public void setLastAppOdometerReadTime(long lastAppOdometerReadTime) {
        this.lastAppOdometerReadTime = lastAppOdometerReadTime;
    }

    public double getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(double engineHours) {
        this.engineHours = engineHours;
        lastEngineHoursReadTime = DateManagement.UTCDateNowLong();
    }

    public long getIgnitionAt() {
        return ignitionAt;
    }

    /**
     * Stores the time only. Unlike setIgnitionStatus, it does not notify LocationService or
     * ECMService.
     */
    public void setIgnitionAt(long ignitionAt) {
        this.ignitionAt = ignitionAt;
    }

    public double getTotalFuel() {
        return totalFuel;
    }

    public void setTotalFuel(double totalFuel) {
        this.totalFuel = totalFuel;
    }

    public double getFuelUsed() {
        return fuelUsed;
    }

    public void setFuelUsed(double fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public double getEngineCapacity() {
        return engineCapacity;
    }

    public void setEngineCapacity(double engineCapacity) {
        this.engineCapacity = engineCapacity;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getFuelSystemStatus() {
        return fuelSystemStatus;
    }

    public void setFuelSystemStatus(String fuelSystemStatus) {
        this.fuelSystemStatus = fuelSystemStatus;
    }

    public double getCalculatedEngineLoad() {
        return calculatedEngineLoad;
    }

    public void setCalculatedEngineLoad(double calculatedEngineLoad) {
        this.calculatedEngineLoad = calculatedEngineLoad;
    }

    public double getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    public void setEngineCoolantTemp(double engineCoolantTemp) {
        this.engineCoolantTemp = engineCoolantTemp;
    }

    public double getIntakeMAP() {
        return intakeMAP;
    }

    public void setIntakeMAP(double intakeMAP) {
        this.intakeMAP = intakeMAP;
    }

    public double getRpm() {
        return rpm;
    }

    public void setRpm(double rpm) {
        this.rpm = rpm;
        lastRPMReadTime = DateManagement.UTCDateNowLong();
    }

    public double getSpeed() { return speed; }

    /**
     * The field and read time are updated before ECMService.onMotionStatusChanged runs, so a
     * callback that reads them back sees this reading. If the service throws, the error is
     * published and the stored speed stays updated.
     */
    public void setSpeed(double speed) {

        try {

            this.speed = speed;
            setLastSpeedReadTime(DateManagement.UTCDateNowLong());
            ECMService.GetInstance().onMotionStatusChanged(speed);
        } catch(Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "setSpeed", false);
        }
    }

    public double getIntakeAirTemp() {
        return intakeAirTemp;
    }

    public void setIntakeAirTemp(double intakeAirTemp) {
        this.intakeAirTemp = intakeAirTemp;
    }

    public double getThrottlePosition() {
        return throttlePosition;
    }

    public void setThrottlePosition(double throttlePosition) {
        this.throttlePosition = throttlePosition;
    }

    public String getDiagnosisProtocol() {
        return diagnosisProtocol;
    }

    public void setDiagnosisProtocol(String diagnosisProtocol) {
        this.diagnosisProtocol = diagnosisProtocol;
    }

    public String getPidNumber() {
        return pidNumber;
    }

    public void setPidNumber(String pidNumber) {
        this.pidNumber = pidNumber;
    }

    public double getBatteryVolts() {
        return batteryVolts;
    }

    public void setBatteryVolts(double batteryVolts) {
        this.batteryVolts = batteryVolts;
    }

    public String getMIL() {
        return mil;
    }

    public void setMIL(String mil) {
        this.mil = mil;
    }

    public String getVehicleEvent() {
        return vehicleEvent;
    }

    public void setVehicleEvent(String vehicleEvent) {
        this.vehicleEvent = vehicleEvent;
    }

    public double getEngineHoursSinceEngineStart() {
        return engineHoursSinceEngineStart;
    }

    public void setEngineHoursSinceEngineStart(double engineHoursSinceEngineStart) {
        this.engineHoursSinceEngineStart = engineHoursSinceEngineStart;
    }

    public double getDistanceSinceEngineStart() {
        return distanceSinceEngineStart;
    }

    public void setDistanceSinceEngineStart(double distanceSinceEngineStart) {
        this.distanceSinceEngineStart = distanceSinceEngineStart;
    }

    public long getLastVehicleInfoTime() {
        return lastVehicleInfoTime;
    }

    public void setLastVehicleInfoTime(long lastVehicleInfoTime) {
        this.lastVehicleInfoTime = lastVehicleInfoTime;
    }

    /**
     * Returns engineStatus: -1 before any value is accepted, otherwise 0 or 1.
     */
    public int getIgnitionStatus() {
        return engineStatus;
    }

    public void setIgnitionStatus(int status) {
        // Passes 0 as the ignition time, which makes the two-argument form stamp the current UTC
        // time instead.
        setIgnitionStatus(status, 0);
    }

    /**
     * Accepts only 0 or 1 and acts only on a change, so repeated or out-of-range values do
     * nothing. On a change it stores the status, records the ignition time (the given one if
     * positive, otherwise now), informs LocationService, then tells ECMService. Example: with
     * engineStatus at -1, a call with (1, 0) sets 1, stamps now, and reports ignition on to both
     * services. A second call with 1 returns at once.
     */
    public void setIgnitionStatus(int status, long ignitionAt) {

        try {

            if (status >= 0 && status <= 1)
                if (status != engineStatus) {

                    engineStatus = status;

                    // Only a positive time is forwarded to LocationService. Otherwise the
                    // single-argument overload is used and the local time is stamped here.
                    if (ignitionAt > 0) {

                        setIgnitionAt(ignitionAt);
                        LocationService.GetInstance().onIgnitionChanged((status == 1), ignitionAt);

                    } else {

                        setIgnitionAt(DateManagement.UTCDateNowLong());
                        LocationService.GetInstance().onIgnitionChanged((status == 1));
                    }

                    // Runs after LocationService. Any exception is swallowed without being
                    // published. If LocationService throws, engineStatus has already changed but
                    // ECMService is never told, and a retry with the same status is then ignored
                    // as no change.
                    ECMService.GetInstance().onIgnitionStatusChange(engineStatus == 1);

                }
        } catch(Exception ignored) {
        }
    }

    public long getLastEngineHoursReadTime() {
        return lastEngineHoursReadTime;
    }

    public long getLastRPMReadTime() {
        return lastRPMReadTime;
    }

    public long getLastSpeedReadTime() {
        return lastSpeedReadTime;
    }

    /**
     * setSpeed calls this with the current UTC time. A direct call changes the stamp without
     * touching the speed.
     */
    public void setLastSpeedReadTime(long lastSpeedReadTime) {
        this.lastSpeedReadTime = lastSpeedReadTime;
    }

    public enumConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    /**
     * Records lastStatusConnectionChange only on a real transition, so setting the same status
     * again keeps the earlier time.
     */
    public void setConnectivityStatus(enumConnectivityStatus connectivityStatus) {
        if (this.connectivityStatus != connectivityStatus) {
            this.connectivityStatus = connectivityStatus;
            lastStatusConnectionChange = DateManagement.UTCDateNowLong();
        }
    }

    public enumBusStatus getBusStatus() {
        return busStatus;
    }

    /**
     * Stores the value with no timestamp or check. How it prints then depends on the connectivity
     * status, as enumBusStatus.toString shows.
     */
    public void setBusStatus(enumBusStatus busStatus) {
        this.busStatus = busStatus;
    }

    /**
     * Time of the last actual connectivity transition. It stays 0 while the status has never moved
     * off UNDEFINED.
     */
    public long getLastStatusConnectionChange() {
        return lastStatusConnectionChange;
    }

    public double getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(double fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public long getLastAttemptOfConnection() {
        return lastAttemptOfConnection;
    }

    public void setLastAttemptOfConnection(long lastAttemptOfConnection) {
        this.lastAttemptOfConnection = lastAttemptOfConnection;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getPidCode() {
        return pidCode;
    }

    public void setPidCode(String pidCode) {
        this.pidCode = pidCode;
    }

    public double getLatitudePosition() {
        return latitudePosition;
    }

    public void setLatitudePosition(double latitudePosition) {
        this.latitudePosition = latitudePosition;
    }

    public double getLongitudePosition() {
        return longitudePosition;
    }

    public void setLongitudePosition(double longitudePosition) {
        this.longitudePosition = longitudePosition;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getGpsSpeed() {
        return gpsSpeed;
    }

    public void setGpsSpeed(double gpsSpeed) {
        this.gpsSpeed = gpsSpeed;
    }

    public double getGpsHeading() {
        return gpsHeading;
    }

    public void setGpsHeading(double gpsHeading) {
        this.gpsHeading = gpsHeading;
    }

    public long getGpsTimeOfFix() {
        return gpsTimeOfFix;
    }

    public void setGpsTimeOfFix(long gpsTimeOfFix) {
        this.gpsTimeOfFix = gpsTimeOfFix;
    }

    public DTCSnapshot getDtcSnapshot() { return dtcSnapshot; }

    /**
     * Stores the snapshot, stamps its date with the current UTC time, and hands it to
     * ECMService.setDTCCode. The field is assigned before the try, so a null snapshot is still
     * stored; the null dereference on the next step is then published and the service is not
     * called.
     */
    public void setDtcSnapshot(DTCSnapshot snapshot) {

        dtcSnapshot = snapshot;

        try {

            dtcSnapshot.setDtcSnapshotDate(DateManagement.UTCDateNowLong());

            JSONObject json = new JSONObject();
            json.put("snapshotDate", dtcSnapshot.getDtcSnapshotDate());

            JSONArray dtcArray = new JSONArray();
            for (DTCCode dtcCode : dtcSnapshot.getDtcCodes()) {

                JSONObject dtcJsonObj = new JSONObject();

                switch(dtcCode.protocol) {

                    case J1939:

                        dtcJsonObj.put("suspectParam", dtcCode.spn);
                        dtcJsonObj.put("failureId", dtcCode.fmi);
                        dtcJsonObj.put("ocurrences", dtcCode.oc);
                        dtcJsonObj.put("protocol", dtcCode.protocol.getID());
                        break;

                    case J1708:

                        dtcJsonObj.put("messageId", dtcCode.mid);
                        dtcJsonObj.put("parameterId", dtcCode.pid);
                        dtcJsonObj.put("PIDData", dtcCode.pidData);
                        dtcJsonObj.put("protocol", dtcCode.protocol.getID());
                        break;

                    case OBDII:

                        dtcJsonObj.put("faultCode", dtcCode.faultCode);
                        dtcJsonObj.put("protocol", dtcCode.protocol.getID());
                        break;
                }

                dtcArray.put(dtcJsonObj);
            }

            json.put("dtcList", dtcArray);
            // Runs only after the loop completes, so any exception while walking the codes also
            // skips this notification.
            ECMService.GetInstance().setDTCCode(dtcSnapshot);

        } catch(Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "setDtcSnapshot");
        }

    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setMoving(boolean moving) {
        isMoving = moving;
    }

    public String getFirmwareVersion() { return firmwareVersion; }

    public void setFirmwareVersion(String fwVersion) { firmwareVersion = fwVersion; }

    public String getSerial() { return serial; }

    public void setSerial(String serial) { this.serial = serial; }

    public String getPidBitmap() {
        return pidBitmap;
    }

    public void setPidBitmap(String pidBitmap) {
        this.pidBitmap = pidBitmap;
    }

    /**
     * Reflects the last call to getVINNumber or setLinkUnitVINNumber, not the current fields. Call
     * getVINNumber first for an up-to-date answer.
     */
    public boolean vinFromECM() { return vinFromECM; }

    /**
     * Builds one "label: value" line per reading, with labels taken from string resources, so the
     * output language follows the app's resources. An empty VIN prints the fixed text Not
     * Available, while "NA" prints as is.
     */
    @Override
    public String toString() {

        return Registry.GetInstance().getApplicationContext().getString(R.string.bt_vinnumber) + ": " + (vinNumber.equals("") ? "Not Available" : vinNumber) + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_odometer) + ": " + odometer + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_derived_odometer) + ": " + derivedOdometer + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_odometer) + ": " + gpsOdometer + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours) + ": " + engineHours + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_consumption) + ": " + fuelUsed + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_type) + ": " + fuelType + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_capacity) + ": " + engineCapacity + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_ignition_at) + ": " + ignitionAt + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_system_status) + ": " + fuelSystemStatus + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_calculated_engine_load) + ": " + calculatedEngineLoad + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_coolant_temp) + ": " + engineCoolantTemp + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_map) + ": " + intakeMAP + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_rpm) + ": " + rpm + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_speed) + ": " + speed + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_air_pressure) + ": " + intakeAirTemp + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_throttle_position) + ": " + throttlePosition + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_malfunction_indicator_lamp) + ": " + mil + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_battery_voltage) + ": " + batteryVolts + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_event) + ": " + vehicleEvent + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_level) + ": " + fuelLevel + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours_start) + ": " + engineHoursSinceEngineStart + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_distance_start) + ": " + distanceSinceEngineStart + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_status) + ": " + engineStatus + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_latitude) + ": " + latitudePosition + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_longitude) + ": " + longitudePosition + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_speed) + ": " + gpsSpeed + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_heading) + ": " + gpsHeading + "\n" +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_time_fix) + ": " + gpsTimeOfFix + "\n";
    }

    /**
     * Emits the same readings in the same order as toStringCSVHeaders, joined with commas, so the
     * two methods must be changed together to keep columns aligned. An empty VIN is replaced by
     * the bt_not_available resource.
     */
    public String toStringCSV() {

        Context ctx = Registry.GetInstance().getApplicationContext();

        return (vinNumber.equals("") ? ctx.getString(R.string.bt_not_available) : vinNumber) + "," +
                odometer + "," +
                derivedOdometer + "," +
                gpsOdometer + "," +
                engineHours + "," +
                fuelUsed + "," +
                fuelType + "," +
                engineCapacity + "," +
                ignitionAt + "," +
                fuelSystemStatus + "," +
                calculatedEngineLoad + "," +
                engineCoolantTemp + "," +
                intakeMAP + "," +
                rpm + "," +
                speed + "," +
                intakeAirTemp + "," +
                throttlePosition + "," +
                mil + "," +
                batteryVolts + "," +
                vehicleEvent + "," +
                fuelLevel + "," +
                engineHoursSinceEngineStart + "," +
                distanceSinceEngineStart + "," +
                engineStatus + "," +
                latitudePosition + "," +
                longitudePosition + "," +
                gpsSpeed + "," +
                gpsHeading + "," +
                gpsTimeOfFix;
    }

    /**
     * Column labels in the order toStringCSV writes its values, all looked up through the
     * application context.
     */
    public String toStringCSVHeaders() {

        Context ctx = Registry.GetInstance().getApplicationContext();

        return ctx.getString(R.string.bt_vinnumber) + "," +
                ctx.getString(R.string.bt_odometer) + "," +
                ctx.getString(R.string.bt_derived_odometer) + "," +
                ctx.getString(R.string.bt_gps_odometer) + "," +
                ctx.getString(R.string.bt_engine_hours) + "," +
                ctx.getString(R.string.bt_fuel_consumption) + "," +
                ctx.getString(R.string.bt_fuel_type) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_capacity) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_ignition_at) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_system_status) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_calculated_engine_load) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_coolant_temp) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_map) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_rpm) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_speed) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_intake_air_pressure) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_throttle_position) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_malfunction_indicator_lamp) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_battery_voltage) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_vehicle_event) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_fuel_level) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_hours_start) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_distance_start) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_engine_status) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_latitude) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_longitude) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_speed) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_heading) + "," +
                Registry.GetInstance().getApplicationContext().getString(R.string.bt_gps_time_fix) + ",";
    }


    /**
     * Keys are the localized resource strings, so toObject can read this JSON only under the same
     * resources. Unlike the text forms, it also writes pidCode. JSONObject.put rejects a NaN or
     * infinite double with JSONException; the error is published and the object is returned
     * holding only the keys put before the failing one.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {

            Context ctx = Registry.GetInstance().getApplicationContext();

            json.put(ctx.getString(R.string.bt_vinnumber), vinNumber);
            json.put(ctx.getString(R.string.bt_odometer), odometer);
            json.put(ctx.getString(R.string.bt_derived_odometer), derivedOdometer);
            json.put(ctx.getString(R.string.bt_gps_odometer), gpsOdometer);
            json.put(ctx.getString(R.string.bt_engine_hours), engineHours);
            json.put(ctx.getString(R.string.bt_fuel_consumption), fuelUsed);
            json.put(ctx.getString(R.string.bt_fuel_type), fuelType);
            json.put(ctx.getString(R.string.bt_engine_capacity), engineCapacity);
            json.put(ctx.getString(R.string.bt_ignition_at), ignitionAt);
            json.put(ctx.getString(R.string.bt_fuel_system_status), fuelSystemStatus);
            json.put(ctx.getString(R.string.bt_calculated_engine_load), calculatedEngineLoad);
            json.put(ctx.getString(R.string.bt_engine_coolant_temp), engineCoolantTemp);
            json.put(ctx.getString(R.string.bt_intake_map), intakeMAP);
            json.put(ctx.getString(R.string.bt_engine_rpm), rpm);
            json.put(ctx.getString(R.string.bt_vehicle_speed), speed);
            json.put(ctx.getString(R.string.bt_intake_air_pressure), intakeAirTemp);
            json.put(ctx.getString(R.string.bt_throttle_position), throttlePosition);
            json.put(ctx.getString(R.string.bt_malfunction_indicator_lamp), mil);
            json.put(ctx.getString(R.string.bt_battery_voltage), batteryVolts);
            json.put(ctx.getString(R.string.bt_vehicle_event), vehicleEvent);
            json.put(ctx.getString(R.string.bt_fuel_level), fuelLevel);
            json.put(ctx.getString(R.string.bt_engine_hours_start), engineHoursSinceEngineStart);
            json.put(ctx.getString(R.string.bt_distance_start), distanceSinceEngineStart);
            json.put(ctx.getString(R.string.bt_engine_status), engineStatus);
            json.put(ctx.getString(R.string.bt_pid_code), pidCode);
            json.put(ctx.getString(R.string.bt_latitude), latitudePosition);
            json.put(ctx.getString(R.string.bt_longitude), longitudePosition);
            json.put(ctx.getString(R.string.bt_gps_speed), gpsSpeed);
            json.put(ctx.getString(R.string.bt_gps_heading), gpsHeading);
            json.put(ctx.getString(R.string.bt_gps_time_fix), gpsTimeOfFix);

        } catch (JSONException e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "toJson");
        }

        return json;
    }

    /**
     * Reads back exactly the keys toJson writes, assigning fields directly, so there is no VIN
     * filtering, no jump check, no notification and no persistence. Other fields, such as the link
     * unit VIN, connectivity and read times, keep their current values. Fields are assigned in
     * order, so a missing or mistyped key throws part way, leaving earlier fields updated and
     * later ones untouched, and the error is published. A string that is not JSON fails in the
     * constructor and changes nothing.
     */
    public void toObject(String json) {
        try {

            JSONObject obj = new JSONObject(json);
            Context ctx = Registry.GetInstance().getApplicationContext();

            vinNumber = obj.getString(ctx.getString(R.string.bt_vinnumber));
            odometer = obj.getDouble(ctx.getString(R.string.bt_odometer));
            derivedOdometer = obj.getDouble(ctx.getString(R.string.bt_derived_odometer));
            gpsOdometer = obj.getDouble(ctx.getString(R.string.bt_gps_odometer));
            engineHours = obj.getDouble(ctx.getString(R.string.bt_engine_hours));
            fuelUsed = obj.getDouble(ctx.getString(R.string.bt_fuel_consumption));
            fuelType = obj.getString(ctx.getString(R.string.bt_fuel_type));
            engineCapacity = obj.getDouble(ctx.getString(R.string.bt_engine_capacity));
            ignitionAt = obj.getLong(ctx.getString(R.string.bt_ignition_at));
            fuelSystemStatus = obj.getString(ctx.getString(R.string.bt_fuel_system_status));
            calculatedEngineLoad = obj.getDouble(ctx.getString(R.string.bt_calculated_engine_load));
            engineCoolantTemp = obj.getDouble(ctx.getString(R.string.bt_engine_coolant_temp));
            intakeMAP = obj.getDouble(ctx.getString(R.string.bt_intake_map));
            rpm = obj.getDouble(ctx.getString(R.string.bt_engine_rpm));
            speed = obj.getDouble(ctx.getString(R.string.bt_vehicle_speed));
            intakeAirTemp = obj.getDouble(ctx.getString(R.string.bt_intake_air_pressure));
            throttlePosition = obj.getDouble(ctx.getString(R.string.bt_throttle_position));
            mil = obj.getString(ctx.getString(R.string.bt_malfunction_indicator_lamp));
            batteryVolts = obj.getDouble(ctx.getString(R.string.bt_battery_voltage));
            vehicleEvent = obj.getString(ctx.getString(R.string.bt_vehicle_event));
            fuelLevel = obj.getDouble(ctx.getString(R.string.bt_fuel_level));
            engineHoursSinceEngineStart = obj.getDouble(ctx.getString(R.string.bt_engine_hours_start));
            distanceSinceEngineStart = obj.getDouble(ctx.getString(R.string.bt_distance_start));
            engineStatus = obj.getInt(ctx.getString(R.string.bt_engine_status));
            pidCode = obj.getString(ctx.getString(R.string.bt_pid_code));
            latitudePosition = obj.getDouble(ctx.getString(R.string.bt_latitude));
            longitudePosition = obj.getDouble(ctx.getString(R.string.bt_longitude));
            gpsSpeed = obj.getDouble(ctx.getString(R.string.bt_gps_speed));
            gpsHeading = obj.getDouble(ctx.getString(R.string.bt_gps_heading));
            gpsTimeOfFix = obj.getLong(ctx.getString(R.string.bt_gps_time_fix));

        } catch (JSONException e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "toObject");
        }
    }

}
