/*
 * Reads vehicle data from a Bluetooth LE engine-module adapter and stores it in the shared
 * ECMService.currentVehicleInfo. After service discovery, notifications are enabled for the
 * entries in preferedUUIDs, one entry per startNotificationForCharacteristic call. Characteristic
 * reads are then chained, each read callback requesting the next one: general data, VIN, fluids,
 * firmware. ProcessBuffer sends each payload to a parser chosen by currentCommandCharact, and its
 * finally block reports changes through the vehicleHasChange flag that the parsers set. Ignition
 * arrives by notification or, on request, inside the general payload; a 15-second wake-up alarm
 * armed on connect is cancelled as soon as ignition data is parsed.
 */
package ecm.bluelink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.PreferedUUIDs;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.Iterator;
import java.util.UUID;

import utilities.Utilities;
import utilities.enumRequestCode;

/**
 * Concrete CoreECMProcessor for this adapter; the ECMService singleton holds the GATT connection
 * in its bluetoothGatt field, and the read callbacks here use that connection.
 */
public class ECMProcessor extends CoreECMProcessor {

    /**
     * The bus service holds the general, VIN, fluid and state characteristics; the config service
     * holds the config and firmware characteristics.
     */
    public static final UUID RX_SERVICE_BLUE_BUS_UUID = UUID.fromString("00000000-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_SERVICE_BLUE_CONFIG_UUID = UUID.fromString("00000000-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_CONFIG_UUID = UUID.fromString("00000103-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_FIRMWARE_UUID = UUID.fromString("00000102-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_DEV_UUID = UUID.fromString("00000201-86d6-11e5-af63-feff819cdc9f");
    public static final UUID RX_CHAR_BLUE_ALL_UUID = UUID.fromString("00001b02-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_CHAR_BLUE_STATE_UUID = UUID.fromString("00001a01-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_CHAR_BLUE_VIN_UUID = UUID.fromString("00001b01-cb73-437d-8fad-842c16c7aa6f");
    public static final UUID RX_CHAR_BLUE_FLUID_UUID = UUID.fromString("00001a07-cb73-437d-8fad-842c16c7aa6f");

    /**
     * Intent action used to broadcast the config characteristic's bytes as a hex string under the
     * "data" extra.
     */
    public static final String BROADCAST_ACTION_BLUELINK_DATA = "tso.ecm.bluelink";

    /**
     * Set by any parser that stores a value; ProcessBuffer reads and clears it in its finally
     * block, so one onVehicleInfoChanged call covers a whole payload.
     */
    private boolean vehicleHasChange = false;
    private PreferedUUIDs preferedUUIDs;
    /**
     * Characteristic UUID strings that need notifications, copied from the preferred map's keys at
     * service discovery and indexed by currentCharact.
     */
    private String[] notificationList = null;
    /**
     * Index of the entry last handled in notificationList; -1 means none yet, because
     * startNotificationForCharacteristic increments before it reads the list.
     */
    private int currentCharact = -1;
    /**
     * Selects which parser ProcessBuffer runs; each read branch sets it just before calling
     * ProcessBuffer, so it must match the payload being passed.
     */
    private enumCharacteristic currentCommandCharact = enumCharacteristic.NONE;
    /**
     * When true, parseResultGeneral also decodes ignition bytes 20 to 24; parseResultIgnition
     * clears it.
     */
    private boolean checkIgnition = false;
    /**
     * Alarm handle kept so the ignition check can be cancelled or replaced.
     */
    private PendingIntent pending;

    /**
     * Payload layouts that ProcessBuffer can parse; NONE makes it parse nothing.
     */
    public enum enumCharacteristic {
        NONE,
        GENERAL,
        FLUID,
        VIN,
        FIRMWARE
    }

    /**
     * Any exception here is swallowed, so preferedUUIDs may be left partly filled.
     */
    public ECMProcessor() {
        try {
            preferedUUIDs = new PreferedUUIDs();
            preferedUUIDs.RX_Service = RX_SERVICE_BLUE_BUS_UUID;
            preferedUUIDs.RX_Characteristic = RX_CHAR_BLUE_ALL_UUID;

            //turn on notfications for ignition
            preferedUUIDs.Notifications_Indications_UUID_Service.put(RX_CHAR_BLUE_STATE_UUID.toString(), RX_SERVICE_BLUE_BUS_UUID.toString());
            // Only the state characteristic is registered. It is keyed by its own UUID, with its
            // service's UUID as the value, which is how startNotificationForCharacteristic finds
            // the service.
            preferedUUIDs.Notifications_Indications_UUID.put(RX_CHAR_BLUE_STATE_UUID.toString(), 0);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCharacteristicWrite(String UUIDCharacteristic, byte[] data) {

    }

    /**
     * Notifications from other characteristics are ignored; the state payload is parsed before it
     * is logged.
     */
    @Override
    public void onCharacteristicChanged(String CharacteristicUUID, byte[] data) {
        try {
            if (CharacteristicUUID.equals(RX_CHAR_BLUE_STATE_UUID.toString())) {
                parseResultIgnition(data);
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - IGNITION", Utilities.byteArrayToHexString(data), enumECMLogType.RAW_DATA);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    /**
     * Each branch requests the next read from inside this callback, so reads run strictly one
     * after another: ALL, VIN, FLUID, FIRMWARE. Android's BluetoothGatt refuses a read while
     * another operation is pending, so issuing the reads together would drop some. A missing
     * service makes getCharacteristic throw, and the chain ends in the catch.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCharacteristicRead(String CharacteristicUUID, byte[] data) {
        try {
            BluetoothGatt mBluetoothGatt = ECMService.GetInstance().bluetoothGatt;

            if (CharacteristicUUID.equals(RX_CHAR_BLUE_ALL_UUID.toString())){
                currentCommandCharact = enumCharacteristic.GENERAL;
                ECMService.GetInstance().WriteLog("onCharacteristicRead - ALL", Utilities.byteArrayToHexString(data), enumECMLogType.RAW_DATA);
                ProcessBuffer(data);

                // The VIN read is requested only after the general payload has been processed.
                BluetoothGattCharacteristic characteristic = ((BluetoothGattService) ECMService.GetInstance().bluetoothGatt.getService(RX_SERVICE_BLUE_BUS_UUID)).getCharacteristic(RX_CHAR_BLUE_VIN_UUID);
                mBluetoothGatt.readCharacteristic(characteristic);
            }else if (CharacteristicUUID.equals(RX_CHAR_BLUE_VIN_UUID.toString())){
                currentCommandCharact = enumCharacteristic.VIN;
                ECMService.GetInstance().WriteLog("onCharacteristicRead - VIN", Utilities.byteArrayToHexString(data), enumECMLogType.RAW_DATA);
                ProcessBuffer(data);

                BluetoothGattCharacteristic characteristic = ((BluetoothGattService) ECMService.GetInstance().bluetoothGatt.getService(RX_SERVICE_BLUE_BUS_UUID)).getCharacteristic(RX_CHAR_BLUE_FLUID_UUID);
                mBluetoothGatt.readCharacteristic(characteristic);

                // This runs outside ProcessBuffer, so the change flag it sets is only reported by
                // the next ProcessBuffer call.
                parseResultVIN(data);

            }else if (CharacteristicUUID.equals(RX_CHAR_BLUE_FLUID_UUID.toString())){
                currentCommandCharact = enumCharacteristic.FLUID;
                ECMService.GetInstance().WriteLog("onCharacteristicRead - FLUIDS", Utilities.byteArrayToHexString(data), enumECMLogType.RAW_DATA);
                ProcessBuffer(data);

                // The firmware characteristic belongs to the config service, not the bus service;
                // its callback ends the read chain.
                BluetoothGattCharacteristic characteristic = ((BluetoothGattService) ECMService.GetInstance().bluetoothGatt.getService(RX_SERVICE_BLUE_CONFIG_UUID)).getCharacteristic(RX_CHAR_BLUE_FIRMWARE_UUID);
                ECMService.GetInstance().bluetoothGatt.readCharacteristic(characteristic);

            }else if (CharacteristicUUID.equals(RX_CHAR_BLUE_CONFIG_UUID.toString())){
                // Config data is not parsed here; it is forwarded as hex to broadcast receivers.
                Intent intent = new Intent(BROADCAST_ACTION_BLUELINK_DATA);
                Bundle bundle = new Bundle();
                bundle.putString("data", Utilities.byteArrayToHexString(data));
                intent.putExtras(bundle);
                ECMService.GetInstance().sendBroadcast(intent);
            }else if (CharacteristicUUID.equals(RX_CHAR_BLUE_FIRMWARE_UUID.toString())){
                currentCommandCharact = enumCharacteristic.FIRMWARE;
                ProcessBuffer(data);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicRead", false);
        }
    }

    /**
     * Publishes preferedUUIDs to the service, rebuilds the notification list and starts enabling
     * notifications from the first entry.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            ECMService service = ECMService.GetInstance();
            service.preferedUUIDs = preferedUUIDs;

            // Keys are copied in the map's iteration order, which sets the order in which
            // notifications are enabled; with the constructor's map there is one entry.
            notificationList = new String[preferedUUIDs.Notifications_Indications_UUID_Service.size()];
            Iterator<String> it = preferedUUIDs.Notifications_Indications_UUID_Service.keySet().iterator();
            int idx = 0;
            while (it.hasNext()) {
                String key = it.next();
                notificationList[idx] = key;
                idx++;
            }

            // Reset so the next call starts at index 0, including after a reconnect.
            currentCharact = -1;
            startNotificationForCharacteristic(gatt);

            // WriteCommand is also called from startNotificationForCharacteristic once the list is
            // exhausted, so with a positive timer it can run from both places.
            if (service.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                service.WriteCommand();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
        }
    }

    /**
     * Each call enables notification for the next list entry; after the last entry it starts the
     * command timer instead. With one entry, the first call enables it and the second call reaches
     * the else branch. If onServicesDiscovered has not run, notificationList is null and the
     * resulting exception is published.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startNotificationForCharacteristic(BluetoothGatt mBluetoothGatt){
        try {
            currentCharact++;
            if (currentCharact < notificationList.length){
                BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(preferedUUIDs.Notifications_Indications_UUID_Service.get(notificationList[currentCharact])));
                BluetoothGattCharacteristic characteristicToNotify = service.getCharacteristic(UUID.fromString(notificationList[currentCharact]));
                setNotificationForCharacteristic(mBluetoothGatt, characteristicToNotify, true);
            }else{
                if (ECMService.GetInstance().readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                    ECMService.GetInstance().WriteCommand();
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "startNotificationForCharacteristic", false);
        }
    }

    /**
     * Turning notifications on takes two steps: setCharacteristicNotification makes Android
     * deliver them locally, and writing the configuration descriptor asks the peripheral to send
     * them.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotificationForCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((gatt == null) || (gatt == null))
            return;

        try {

            // A false result is only logged; the descriptor write is still attempted.
            boolean success = ((android.bluetooth.BluetoothGatt) gatt).setCharacteristicNotification(characteristic, enabled);
            if (!success) {
                Log.e("ECMService", "Setting proper notification status for characteristic failed!");
            }

            // Write the client characteristic configuration descriptor as well
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // Without the descriptor nothing is written, and only local delivery changes.
            if (descriptor != null) {
                byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                descriptor.setValue(val);
                ((android.bluetooth.BluetoothGatt) gatt).writeDescriptor(descriptor);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setNotificationForCharacteristic", false);
        }
    }

    /**
     * Only the connected state is handled, and it arms the ignition alarm; other states leave any
     * pending alarm as it is.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newstate) {
        if (newstate == BluetoothProfile.STATE_CONNECTED) {
            checkIgnitionAlarm(true);
        }
    }

    @Override
    public PreferedUUIDs GetPreferedUUIDs() {
        return preferedUUIDs;
    }

    @Override
    public byte[] GetCommandToSend() {
        return "".getBytes();
    }

    /**
     * Each parser catches its own exceptions, so a malformed buffer is published by the parser and
     * this method still returns true.
     */
    @Override
    public boolean ProcessBuffer(byte[] buffer) {
        try {
            switch (currentCommandCharact){
                case GENERAL:
                    parseResultGeneral(buffer);
                    break;
                case VIN:
                    parseResultVIN(buffer);
                    break;
                case FLUID:
                    parseResultFluid(buffer);
                    break;
                case FIRMWARE:
                    parseResultFirmware(buffer);
                    break;
                case NONE:
                    break;
            }
            return true;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer", false);
            return false;
        } finally {
            if (vehicleHasChange){
                ECMService.GetInstance().onVehicleInfoChanged();
            }
            vehicleHasChange = false;
        }
    }

    /**
     * Stores the payload decoded with the platform default charset, without trimming, and does not
     * set the change flag.
     */
    private void parseResultFirmware(byte[] buffer){
        try {
            String firmwareListNumber = new String(buffer);
            ECMService.currentVehicleInfo.setFirmwareVersion(firmwareListNumber);
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultFirmware", false);
        }
    }

    /**
     * With true, arms a one-shot RTC_WAKEUP alarm 15 seconds ahead that broadcasts Type
     * "ECM_CHECK_IGNITION" to MainReceiver; with false, only cancels. parseResultIgnition passes
     * false, so ignition data arriving within 15 seconds of connecting stops the alarm.
     */
    private void checkIgnitionAlarm(boolean active){
        try {
            Registry registry = Registry.GetInstance();
            AlarmManager am =( AlarmManager)registry.getSystemService(Context.ALARM_SERVICE);

            if (active) {
                Intent notification = new Intent(registry, MainReceiver.class);
                notification.putExtra("Type", "ECM_CHECK_IGNITION");

                // Cancelling first keeps at most one alarm from this instance outstanding when
                // connects repeat.
                if (pending != null){
                    am.cancel(pending);
                    pending = null;
                }

                pending = PendingIntent.getBroadcast(registry, enumRequestCode.ECM_CHECK_IGNITION.getValue(), notification, 0);
                // 15 * 1000 ms from now; set() delivers once and does not repeat.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 1000, pending);
            }else{
                if (pending != null){
                    am.cancel(pending);
                    pending = null;
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultIgnition", false);
        }
    }

    /**
     * Asks the next general payload to be checked for ignition; the flag stays set until
     * parseResultIgnition runs.
     */
    @Override
    public void setIgnitionCheck(){
        checkIgnition = true;
    }

    /**
     * Fixed offsets: speed 2–3, odometer 4–7, total fuel 8–11, fuel level 12, engine load 14,
     * engine hours 16–19, ignition 20–24, RPM 25–26, latitude 27–30, longitude 31–34. Fields are
     * little-endian. An all-ff field, or bytes 00 00 00 80 for positions, is skipped and leaves
     * the old value. A buffer under 35 bytes throws at the first field past its end, and fields
     * already stored stay stored.
     */
    private void parseResultGeneral(byte[] buffer){
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;

            int val = 0;
            double sumTmp = 0;

            byte[] buff = new byte[2];
            // Field loop: each byte is masked to 0–255 and shifted 8 bits per position, least
            // significant first. For example, bytes 00 19 give 0x1900 = 6400.
            System.arraycopy(buffer, 2, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // 6400 / 256 = 25, times 1000 = 25000, which is passed to convertMetersToMiles.
                info.setSpeed(Utilities.convertMetersToMiles((sumTmp / 256.0) * 1000.0));
                vehicleHasChange = true;
            }

            buff = new byte[4];
            System.arraycopy(buffer, 4, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffffffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Raw 200000 × 0.005 = 1000, × 1000 = 1000000 passed to convertMetersToMiles. The
                // shift is done in int, so a top byte of 0x80 or more makes a 4-byte value
                // negative.
                info.setOdometer(Utilities.convertMetersToMiles((sumTmp * 0.005f) * 1000.0));
                vehicleHasChange = true;
            }

            buff = new byte[4];
            System.arraycopy(buffer, 8, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffffffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Raw 45000 × 0.001 = 45, passed to convertLitersToGallons; 0.001f is a float, so
                // the product carries float rounding.
                info.setTotalFuel(Utilities.convertLitersToGallons(sumTmp * 0.001f));
                vehicleHasChange = true;
            }

            buff = new byte[1];
            System.arraycopy(buffer, 12, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Steps of 0.4: byte 250 gives 100.
                info.setFuelLevel(sumTmp * 0.4f);
                vehicleHasChange = true;
            }

            buff = new byte[1];
            System.arraycopy(buffer, 14, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Stored unscaled: raw 64 is stored as 64.
                info.setCalculatedEngineLoad(sumTmp);
                vehicleHasChange = true;
            }

            buff = new byte[4];
            System.arraycopy(buffer, 16, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffffffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Raw seconds become hours: 7200 / 60 / 60 = 2.0.
                info.setEngineHours((sumTmp / 60.0) / 60.0);
                vehicleHasChange = true;
            }

            // Ignition bytes are read only on request; a buffer too short here is swallowed
            // silently and parsing moves on to RPM.
            if (checkIgnition) {
                try {
                    buff = new byte[5];
                    System.arraycopy(buffer, 20, buff, 0, buff.length);
                    parseResultIgnition(buff);
                } catch (Exception ex) {

                }
            }

            buff = new byte[2];
            System.arraycopy(buffer, 25, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Quarter steps: bytes 40 1F give 0x1F40 = 8000, and 8000 × 0.25 = 2000.
                info.setRpm(sumTmp * 0.25);
                vehicleHasChange = true;
            }

            // The skipped bytes 00 00 00 80 assemble to 0x80000000. Because the top byte's shift
            // overflows int, 4-byte fields decode as signed, so positions can be negative.
            buff = new byte[4];
            System.arraycopy(buffer, 27, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("00000080")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Raw 1000000 / 10000 = 100, then / 60 ≈ 1.667.
                info.setLatitudePosition((sumTmp / 10000.0) / 60.0);
                vehicleHasChange = true;
            }

            buff = new byte[4];
            System.arraycopy(buffer, 31, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("00000080")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                info.setLongitudePosition((sumTmp / 10000.0) / 60.0);
                vehicleHasChange = true;
            }

            // A non-negative GPS odometer forces a change report even when no ECM field was
            // stored.
            if (LocationService.GetInstance().odometerGPS >= 0) {
                vehicleHasChange = true;
            }

        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultGeneral", false);
        }
    }

    /**
     * Battery volts come from bytes 0–1 and coolant from byte 3; byte 2 is not read, and at least
     * 4 bytes are needed.
     */
    private void parseResultFluid(byte[] buffer){
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;

            int val = 0;
            double sumTmp = 0;

            byte[] buff = new byte[2];
            System.arraycopy(buffer, 0, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Steps of 0.05: bytes 18 01 give 0x0118 = 280, and 280 × 0.05 = 14.0.
                info.setBatteryVolts(sumTmp * 0.05);
                vehicleHasChange = true;
            }

            buff = new byte[1];
            System.arraycopy(buffer, 3, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ff")) {
                sumTmp = 0;
                for (int i = 0; i < buff.length; i++) {
                    val = (int) (buff[i] & 0xFF);
                    sumTmp = sumTmp + (val << (8 * i));
                }
                // Offset of 40: byte 130 gives 90 °C before conversion to Fahrenheit.
                info.setEngineCoolantTemp(Utilities.convertCelsiusToFahrenheit(sumTmp - 40));
                vehicleHasChange = true;
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultFluid", false);
        }
    }

    /**
     * The whole payload becomes the VIN, decoded with the default charset, with no length check or
     * trimming.
     */
    private void parseResultVIN(byte[] buffer){
        try {
            String vinNumber = new String(buffer);
            ECMService.currentVehicleInfo.setECMVINNumber(vinNumber);
            vehicleHasChange = true;
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultVIN", false);
        }
    }

    /**
     * Reads the status from byte 0 and a time from bytes 1–4. Clearing checkIgnition and
     * cancelling the alarm happen first, so they take effect even when the buffer is too short and
     * the rest throws.
     */
    private void parseResultIgnition(byte[] buffer){
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;
            checkIgnition = false;
            checkIgnitionAlarm(false);

            int ignitionStatus = 0;
            byte[] buff = new byte[1];
            System.arraycopy(buffer, 0, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ff")) {
                // Java bytes are signed, so 01–7F become 1 while 80–FE stay negative; 00 and the
                // ff case leave 0.
                ignitionStatus = buff[0];
                if (ignitionStatus > 0) {
                    ignitionStatus = 1;
                }
            }

            long ignitionTime = 0;
            buff = new byte[4];
            // Same little-endian, int-shifted assembly as the general fields; ffffffff leaves the
            // time at 0.
            System.arraycopy(buffer, 1, buff, 0, buff.length);
            if (!Utilities.byteArrayToHexString(buff).equals("ffffffff")) {
                ignitionTime = 0;
                for (int i = 0; i < buff.length; i++)
                    ignitionTime += (int) (buff[i] & 0xFF) << (8 * i);
            }

            // A zero time, including the ffffffff case, uses the single-argument setter; otherwise
            // the time is multiplied by 1000, so 3600 becomes 3600000.
            if (ignitionTime == 0){
                info.setIgnitionStatus(ignitionStatus);
            }else{
                info.setIgnitionStatus(ignitionStatus, ignitionTime * 1000);
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultIgnition", false);
        }
    }

}
