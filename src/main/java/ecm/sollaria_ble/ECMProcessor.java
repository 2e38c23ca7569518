/*
 * Turns newline-terminated text records arriving as BLE notifications into fields of the shared
 * VehicleInfo, and runs an ECM firmware update through the EldManager library. Notification bytes
 * pile up in ECMService's buffer until a line end arrives. The first line is then parsed in place
 * into ECMService.currentVehicleInfo, and listeners are told when a reading changed. An update
 * starts in updateFirmware, which stops the regular ECM service and scans, then carries on through
 * the scan, connection, data and firmware callbacks. Each callback reports progress as a broadcast
 * on one shared Intent carrying a "data" message and a "disable" flag.
 */
package ecm.sollaria_ble;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;

import com.sollaria.eldblelib.EldBleConnectionStateChangeCallback;
import com.sollaria.eldblelib.EldBleDataCallback;
import com.sollaria.eldblelib.EldBleScanCallback;
import com.sollaria.eldblelib.EldBroadcast;
import com.sollaria.eldblelib.EldBroadcastTypes;
import com.sollaria.eldblelib.EldFirmwareUpdateCallback;
import com.sollaria.eldblelib.EldManager;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {
    //region Fields
    public static final String BROADCAST_ECM_UPDATE_EVENTS = "tso.ecm.updateevents";
    /**
     * 15 minutes in milliseconds (1000 * 60 * 15 = 900000); the firmware version is recorded at
     * most once per this interval.
     */
    private final int maxTimeCompFirmware = 1000 * 60 * 15;
    /**
     * Set by parseResult when rpm, speed, odometer, engine hours or the GPS odometer gave a value;
     * ProcessBuffer reads and clears it.
     */
    private boolean vehicleHasChange = false;
    private EldManager eldManager;
    /**
     * Reader address with colons removed, set in updateFirmware and used to connect once the scan
     * finishes.
     */
    private String DeviceID = "";
    /**
     * Once true, updateFirmware skips its connectivity check; only resetProperties(0) clears it.
     */
    private boolean ecmConnectionDetected;
    /**
     * Time of the last firmware version record; -1 means none yet, which forces the next record to
     * be taken.
     */
    private Long firmwareCompDate = (long) -1;
    /**
     * Makes OnDataRecord act only on the first record after each updateFirmware call.
     */
    private boolean updated = false;
    //endregion

    @Override
    public void onCharacteristicChanged(String address, byte[] value) {
        try {
            ECMService ecmService = ECMService.GetInstance();
            // The first byte of every notification is dropped and only the rest is appended. An
            // empty value makes copyOfRange throw, and the exception is published.
            byte[] temp = Arrays.copyOfRange(value, 1, value.length);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // A null buffer starts empty; otherwise the pending bytes are written first so the new
            // chunk follows them.
            if (ecmService.buffer == null) {
                ecmService.buffer = new byte[0];
            } else {
                outputStream.write(ecmService.buffer);
            }
            outputStream.write(temp);
            ecmService.buffer = outputStream.toByteArray();
            String responseFromDevice = new String(ecmService.buffer);
            // Nothing is parsed until a line end has arrived; partial records wait in the buffer.
            if (responseFromDevice.contains("\n")) {
                byte[] tempArray = (byte[]) ecmService.buffer.clone();
                // What follows the first line starts the next record
                int lineEnd = 0;
                while (tempArray[lineEnd] != '\n') lineEnd++;
                // Only bytes after the first line end are kept, so a second complete line stays
                // pending until another notification arrives; e.g. a buffer holding "a,b\nc"
                // leaves "c".
                ecmService.buffer = Arrays.copyOfRange(tempArray, lineEnd + 1, tempArray.length);
                String response = new String(tempArray);
                ecmService.WriteLog("ProcessBuffer ASCII ", response, enumECMLogType.RAW_DATA);
                // The whole copy is passed, since ProcessBuffer cuts it at the first line end
                // itself.
                ProcessBuffer(tempArray);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    @Override
    public boolean ProcessBuffer(byte[] buffer) {
        try {
            String data = new String(buffer);
            // Keeps the text before the first line end; without one, indexOf gives -1, substring
            // throws, and false is returned.
            data = data.substring(0, data.indexOf('\n'));
            // parseResult updates and returns the existing object, so this assignment keeps the
            // same instance.
            ECMService.currentVehicleInfo = parseResult(data);
            return true;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer", false);
            return false;
        } finally {
            // Runs whether or not parsing threw, and clears the flag so each record reports only
            // its own changes.
            if (vehicleHasChange) {
                ECMService.GetInstance().onVehicleInfoChanged();
            }
            vehicleHasChange = false;
        }
    }

    private VehicleInfo parseResult(String data) {
        // Writes into the existing currentVehicleInfo instead of a new object, so fields absent
        // from this record keep their earlier values.
        VehicleInfo result = ECMService.currentVehicleInfo;
        // Lowercasing applies to every field, including the VIN and firmware version; e.g. "DATA:
        // 1,ABC,..." becomes ["1","abc",...].
        String[] tempArray = data.toLowerCase().replace("data:", "").trim().split(",");
        try {
            // Vehicle fields are read only when there are more than 15 comma-separated fields;
            // fields 5 and 7, and those between 8 and the last, are not read here.
            if (tempArray.length > 15) {
                result.setIgnitionStatus(Utilities.tryParseInt(tempArray[0]));
                result.setECMVINNumber(tempArray[1]);
                double rpm = Utilities.tryParseDouble(tempArray[2]);
                // A parsed -1 is stored as 0 and does not count as a change; speed, odometer,
                // engine hours and battery follow the same pattern.
                if (rpm == -1) {
                    result.setRpm(0);
                } else {
                    result.setRpm(rpm);
                    vehicleHasChange = true;
                }
                double tryParseSpeed = Utilities.tryParseDouble(tempArray[3]);
                if (tryParseSpeed == -1) {
                    result.setSpeed(0);
                } else {
                    // The reading is multiplied by 1000 into metres before conversion to miles;
                    // e.g. 80 becomes 80000 metres.
                    result.setSpeed(Utilities.convertMetersToMiles(tryParseSpeed * 1000));
                    vehicleHasChange = true;
                }
                double odometer = Utilities.tryParseDouble(tempArray[4]);
                if (odometer == -1) {
                    result.setOdometer(0);
                } else {
                    result.setOdometer(Utilities.convertMetersToMiles(odometer * 1000));
                    vehicleHasChange = true;
                }
                double engineHours = Utilities.tryParseDouble(tempArray[6]);
                if (engineHours == -1) {
                    result.setEngineHours(0);
                } else {
                    result.setEngineHours(engineHours);
                    vehicleHasChange = true;
                }
                double batteryVoltage = Utilities.tryParseDouble(tempArray[8]);
                if (batteryVoltage == -1) {
                    result.setBatteryVolts(0);
                } else {
                    // Battery voltage never sets vehicleHasChange, so on its own it does not
                    // notify listeners.
                    result.setBatteryVolts(batteryVoltage);
                }
                double odometerGPS = LocationService.GetInstance().odometerGPS;
                // Any non-negative GPS odometer marks the record as changed, whatever the ECM
                // fields held.
                if (odometerGPS >= 0) {
                    vehicleHasChange = true;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResult", false);
            // An error in the vehicle fields returns early and skips the firmware check.
            return result;
        }
        // Runs for records of any length and takes the last comma-separated field as the firmware
        // version.
        try {
            String firmwareVersion = tempArray[tempArray.length - 1];
            if (firmwareVersion != null) {
                long diff = DateManagement.UTCDateNowLong() - firmwareCompDate;
                firmwareVersion = firmwareVersion.replace("\n", "").replace("\r", "");
                // The version is taken when none has been recorded or at least 900000 ms have
                // passed; e.g. a record 10 minutes after the last one is ignored.
                if (diff >= maxTimeCompFirmware || firmwareCompDate == -1) {
                    result.setFirmwareVersion(firmwareVersion);
                    firmwareCompDate = DateManagement.UTCDateNowLong();
                    ECMService.GetInstance().setFirmwareData(firmwareVersion);
                }
            }
        } catch (Exception e) {
            //Fail silently
        }
        return result;
    }

    @Override
    public void updateFirmware() {
        try {
            Registry registry = Registry.GetInstance();
            // Refuses with the first warning when no ECM link has been seen and connectivity is
            // DOWN or UNDEFINED. After one started update, ecmConnectionDetected bypasses this
            // check until resetProperties(0).
            if (!ecmConnectionDetected && (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.DOWN || ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UNDEFINED)) {
                Bundle bundle = new Bundle();
                bundle.putString("data", registry.getString(R.string.ecm_update_warning1));
                bundle.putBoolean("disable", false);
                broadcastIntentUpdateECM.putExtras(bundle);
                Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
            } else if (!SyncAgent.GetInstance().isConnected) {
                Bundle bundle = new Bundle();
                bundle.putString("data", registry.getString(R.string.ecm_update_warning2));
                bundle.putBoolean("disable", false);
                broadcastIntentUpdateECM.putExtras(bundle);
                Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
            } else {
                if (eldManager != null) {
                    // Drops any earlier library connection and stops the regular ECM service
                    // before a new EldManager is created; stopUpdate reverses this.
                    eldManager.DisconnectEld();
                }
                ECMService.GetInstance().StopService();
                eldManager = EldManager.GetEldManager(Registry.GetInstance().getApplicationContext(), "123456789A");
                // Resetting updated lets the first data record of this session run the version
                // check.
                updated = false;
                ecmConnectionDetected = true;
                // The reader address, with its colons removed, is the device ID that ConnectToELd
                // receives after the scan.
                DeviceID = ECMService.GetInstance().readerInfo.DeviceID.replace(":", "");
                eldManager.ScanForElds(bleScanCallbackList);
                //Will be continued here in bleScanCallbackList
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "updateFirmware", false);
        }

    }

    /**
     * Ends an update session and restarts the regular ECM service; resetProperties(1) leads here.
     */
    private void stopUpdate() {
        if (eldManager != null) {
            eldManager.DisconnectEld();
        }
        ECMService.GetInstance().StartService();
    }

    //region Callbacks
    private EldBleDataCallback bleDataCallback = new EldBleDataCallback() {
        @Override
        public void OnDataRecord(EldBroadcast eldBroadcast, EldBroadcastTypes eldBroadcastTypes) {
            try {
                // Both versions are parsed as integers; a -1 result is treated as unknown.
                int lastVersion = Utilities.tryParseInt(eldManager.CheckFirmwareUpdate());
                int currentVersion = Utilities.tryParseInt(eldManager.GetFirmwareVersion());

                if (!updated) {
                    updated = true;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("disable", false);
                    // The update starts only when both versions are known and the latest is
                    // higher, e.g. 12 over 10, with an empty message sent at the start. A latest
                    // of 0 reports already updated; every other case broadcasts nothing.
                    if (lastVersion != -1 && currentVersion != -1 && lastVersion > currentVersion) {
                        bundle.putString("data", "");
                        broadcastIntentUpdateECM.putExtras(bundle);
                        Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
                        eldManager.StartUpdate(fwUpdateCallback);
                    } else if (lastVersion == 0) {
                        bundle.putString("data", Registry.GetInstance().getString(R.string.ecm_update_already_updated));
                        broadcastIntentUpdateECM.putExtras(bundle);
                        Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "OnDataRecord", false);
            }
        }
    };
    private EldBleConnectionStateChangeCallback bleConnectionStateChangeCallback = new EldBleConnectionStateChangeCallback() {
        @Override
        public void onConnectionStateChange(int i) {
            try {
                Bundle bundle = new Bundle();
                Registry registry = Registry.GetInstance();
                // The connected state sets disable true with the connected message; every other
                // state sets it false with the disconnected message.
                if(i == BluetoothProfile.STATE_CONNECTED) {
                    bundle.putBoolean("disable", true);
                    bundle.putString("data", registry.getString(R.string.ecm_update_connected));
                } else {
                    bundle.putBoolean("disable", false);
                    bundle.putString("data", registry.getString(R.string.ecm_update_disconnected));
                }
                broadcastIntentUpdateECM.putExtras(bundle);
                Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStateChange", false);
            }
        }
    };
    /**
     * One Intent is reused for every broadcast; each sender sets both "data" and "disable", so
     * values left from a previous broadcast are overwritten.
     */
    private Intent broadcastIntentUpdateECM = new Intent(BROADCAST_ECM_UPDATE_EVENTS);
    private EldBleScanCallback bleScanCallbackList = new EldBleScanCallback() {
        @Override
        public void onScanResult(ArrayList arrayList) {
            try {
                Registry registry = Registry.GetInstance();
                // Any non-null list, even an empty one, leads to a connect attempt to DeviceID.
                // Only a null result ends the session, restarting the regular service and
                // broadcasting the try message.
                if(arrayList != null) {
                    eldManager.ConnectToELd(bleDataCallback,
                            EnumSet.of(EldBroadcastTypes.ELD_BUFFER_RECORD, EldBroadcastTypes.ELD_CACHED_RECORD, EldBroadcastTypes.ELD_DATA_RECORD),
                        bleConnectionStateChangeCallback,
                            DeviceID);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("disable", false);
                    bundle.putString("data", registry.getString(R.string.ecm_update_try));
                    ECMService.GetInstance().StartService();
                    broadcastIntentUpdateECM.putExtras(bundle);
                    Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onScanResult", false);
            }
        }
    };
    private EldFirmwareUpdateCallback fwUpdateCallback = new EldFirmwareUpdateCallback() {
        @Override
        public void onUpdateNotification(String s) {
            try {
                Bundle bundle = new Bundle();
                // Messages containing "completed" in any case set disable false, and all other
                // progress messages keep it true; the text is forwarded unchanged.
                if (s.toLowerCase().contains("completed")) {
                    bundle.putString("data", s);
                    bundle.putBoolean("disable", false);
                } else {
                    bundle.putString("data", s);
                    bundle.putBoolean("disable", true);
                }
                broadcastIntentUpdateECM.putExtras(bundle);
                Registry.GetInstance().sendBroadcast(broadcastIntentUpdateECM);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onUpdateNotification", false);
            }
        }
    };
    //endregion

    //region Override
    @Override
    public void resetProperties(int propertyType) {
        try {
            // 0 clears the firmware throttle and the connection flag, 1 ends an update via
            // stopUpdate, and any other value does nothing.
            switch (propertyType) {
                case 0:
                    firmwareCompDate = (long) -1;
                    ecmConnectionDetected = false;
                    break;
                case 1:
                    stopUpdate();
                    break;
            }
        }
        catch (Exception ex) {
            ExceptionManager.Publish(ex,getClass().getSimpleName(), "resetProperties", false);
        }
    }
    //endregion
}
