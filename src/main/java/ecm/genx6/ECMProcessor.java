/*
 * Drives a Bluetooth LE vehicle reader: it subscribes to the reader's event and command-response
 * characteristics one at a time, sends text commands in 20-byte chunks, and writes what comes back
 * into the shared ECMService.currentVehicleInfo. Binary event packets (ignition, engine, GPS, VIN)
 * are decoded straight from little-endian fields. Command responses are buffered until a
 * zero-ended chunk arrives, then parseResult turns them into a key/value map and getVehicleInfo
 * applies it. Shared state lives in the ECMService singleton (buffers, command status, GATT
 * handle). The vehicleHasChange, checkIgnition and checkBitmap flags carry decisions from one call
 * to the next.
 */
package ecm.genx6;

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
import ecm.DTCCode;
import ecm.DTCSnapshot;
import ecm.ECMService;
import ecm.PreferedUUIDs;
import ecm.VehicleInfo;
import ecm.enumECMLogType;
import ecm.enumProtocol;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import utilities.Utilities;
import utilities.enumRequestCode;

/**
 * Subscription is a chain: onServicesDiscovered resets it and each onDescriptorWrite callback
 * advances it, so only one descriptor write is outstanding at any time.
 */
public class ECMProcessor extends CoreECMProcessor {
    /**
     * Broadcast Actions
     */
    public final static String BROADCAST_ACTION_GENX_DATA = "tso.ecm.genx";

    /**
     * Constants
     */
    public static final UUID RX_SERVICE_GENX_UUID = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    /**
     * Preferred command service: the constructor makes it RX_Service, and its text form is also
     * the service mapped to RX_CHAR_GENX2_UUID.
     */
    public static final UUID RX_SERVICE_GENX2_UUID = UUID.fromString("569A1103-B87F-490C-92CB-11BA5EA5167C");
    /**
     * Service holding the four HOS event characteristics; the constructor maps each of them to
     * this UUID's text form.
     */
    public static final UUID RX_SERVICE_EVT_GENX_UUID = UUID.fromString("569a1104-b87f-490c-92cb-11ba5ea5167c");

    public static final UUID RX_CHAR_GENX_UUID = UUID.fromString("569A2001-B87F-490C-92CB-11BA5EA5167C");

    /**
     * Ignition events; onCharacteristicChanged reads bit 7 of byte 0 and a seconds count in bytes
     * 3 to 6.
     */
    public static final UUID TX_CHAR_HOS_GENERAL_GENX_UUID = UUID.fromString("569a4000-b87f-490c-92cb-11ba5ea5167c");
    /**
     * Engine data packets, decoded by parseECMEvent.
     */
    public static final UUID TX_CHAR_HOS_ECM_GENX_UUID = UUID.fromString("569A4001-B87F-490C-92CB-11BA5EA5167C");
    /**
     * GPS packets, decoded by parseGPSData.
     */
    public static final UUID TX_CHAR_HOS_GPS_GENX_UUID = UUID.fromString("569A4002-B87F-490C-92CB-11BA5EA5167C");
    /**
     * VIN packets, read as UTF-8 text.
     */
    public static final UUID TX_CHAR_HOS_VIN_GENX_UUID = UUID.fromString("569A4003-B87F-490C-92CB-11BA5EA5167C");
    /**
     * Not entered in the constructor's notification maps, so it is never subscribed here.
     */
    public static final UUID TX_CHAR_HOS_UKN_GENX_UUID = UUID.fromString("569A4004-B87F-490C-92CB-11BA5EA5167C");
    public static final UUID TX_CHAR_GENX_UUID = UUID.fromString("569A2000-B87F-490C-92CB-11BA5EA5167C");

    /**
     * Receives command chunks from onCharacteristicWrite through preferedUUIDs.TX_Characteristic.
     */
    public static final UUID TX_CHAR_GENX2_UUID = UUID.fromString("569A3000-B87F-490C-92CB-11BA5EA5167C");
    /**
     * Indicates command responses, which are gathered in ECMService.buffer until a chunk ends in
     * zero bytes.
     */
    public static final UUID RX_CHAR_GENX2_UUID = UUID.fromString("569A3001-B87F-490C-92CB-11BA5EA5167C");

    /**
     * Attributes
     */
    private PreferedUUIDs preferedUUIDs;
    /**
     * Alarm that fires the delayed ignition check; kept so a later connect or ignition event can
     * cancel it.
     */
    private PendingIntent pending;

    /**
     * Set by getVehicleInfo and parseECMEvent when fields change; ProcessBuffer reads it and
     * clears it after each response.
     */
    private boolean vehicleHasChange = false;
    /**
     * Index into notificationList of the characteristic being subscribed; -1 before the first one,
     * and advanced before each use.
     */
    private int currentCharact = -1;
    /**
     * Characteristic UUID strings to subscribe, filled from the constructor's service map in
     * onServicesDiscovered.
     */
    private String[] notificationList = null;
    /**
     * When true, the next parsed command response may set the ignition status; an ignition event
     * packet clears it.
     */
    private boolean checkIgnition = false;
    /**
     * UTC milliseconds of the last HARDWARE command, or -1 when none has been sent since creation
     * or resetProperties.
     */
    private Long firmwareCompDate = -1L;
    /**
     * Five minutes, 300,000 ms, between HARDWARE variants of the status command.
     */
    private final int maxTimeCompFirmware = 1000 * 60 * 5;
    /**
     * Set when a HARDWARE command is built, so the next non-empty pidBitmap is saved once through
     * updatePIDBitmap.
     */
    private boolean checkBitmap=false;

    /**
     * Sets the command service and characteristics, then registers each characteristic to
     * subscribe with its service (as text) and its descriptor type; an exception leaves the maps
     * partly filled and is swallowed.
     */
    public ECMProcessor() {
        try {
            preferedUUIDs = new PreferedUUIDs();
            preferedUUIDs.RX_Service = RX_SERVICE_GENX2_UUID;
            preferedUUIDs.RX_Characteristic = RX_CHAR_GENX2_UUID;
            preferedUUIDs.TX_Characteristic = TX_CHAR_GENX2_UUID;

            // The text is RX_SERVICE_EVT_GENX_UUID in upper case; UUID.fromString accepts either
            // case when it is looked up later.
            preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_GPS_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_VIN_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_GENERAL_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            preferedUUIDs.Notifications_Indications_UUID_Service.put(TX_CHAR_HOS_ECM_GENX_UUID.toString(), "569A1104-B87F-490C-92CB-11BA5EA5167C");
            // Matches RX_SERVICE_GENX2_UUID, the service that holds the command-response
            // characteristic.
            preferedUUIDs.Notifications_Indications_UUID_Service.put(RX_CHAR_GENX2_UUID.toString(), "569A1103-B87F-490C-92CB-11BA5EA5167C");

            // 0 = notification, 1 = indication
            preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_GPS_GENX_UUID.toString(), 0);
            preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_VIN_GENX_UUID.toString(), 0);
            preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_GENERAL_GENX_UUID.toString(), 0);
            preferedUUIDs.Notifications_Indications_UUID.put(TX_CHAR_HOS_ECM_GENX_UUID.toString(), 0);
            // Only the command response uses indications; startNotificationForCharacteristic
            // passes this value on as indicationType.
            preferedUUIDs.Notifications_Indications_UUID.put(RX_CHAR_GENX2_UUID.toString(), 1);

        } catch (Exception ex) {}
    }

    /**
     * Public Methods
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotificationForCharacteristic(BluetoothGatt mGatt, BluetoothGattCharacteristic ch, boolean enabled, int indicationType) {
        // Turns on local delivery, then writes the standard client characteristic configuration
        // descriptor (0x2902) so the peripheral starts sending; a null GATT does nothing.
        if (mGatt == null) {
            return;
        }

        try {
            // A false result is only logged; the descriptor write below still goes ahead.
            if (!mGatt.setCharacteristicNotification(ch, enabled)) {
                Log.e("genxcn", "Setting proper notification status for characteristic failed!");
            }

            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // With no descriptor nothing is written, so no onDescriptorWrite arrives and the
            // subscription chain stops at this characteristic.
            if (descriptor != null) {
                // Type 0 asks for notifications; any other value asks for indications.
                if (indicationType == 0) {
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // The write completes asynchronously in onDescriptorWrite, which moves on to the
                // next characteristic.
                mGatt.writeDescriptor(descriptor);
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(
                    ex,
                    this.getClass().getSimpleName(),
                    "setNotificationForCharacteristic",
                    false
            );
        }
    }

    /**
     * Events Overriding
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startNotificationForCharacteristic(BluetoothGatt mBluetoothGatt) {
        try {
            // Advancing first means onServicesDiscovered must set currentCharact to -1 before the
            // first call; a null notificationList throws, and the exception is published.
            currentCharact++;

            if (currentCharact < notificationList.length) {
                // A service or characteristic missing on the device yields null and then a
                // NullPointerException, which is published and ends the chain.
                String service = preferedUUIDs.Notifications_Indications_UUID_Service.get(notificationList[currentCharact]);
                BluetoothGattService genxReadingService = mBluetoothGatt.getService(UUID.fromString(service));
                BluetoothGattCharacteristic ch = genxReadingService.getCharacteristic(UUID.fromString(notificationList[currentCharact]));
                // Unboxes the 0/1 type registered in the constructor for this characteristic.
                int descriptorType = preferedUUIDs.Notifications_Indications_UUID.get(notificationList[currentCharact]);
                setNotificationForCharacteristic(mBluetoothGatt, ch, true, descriptorType);
            } else {
                // End
                if (ECMService.GetInstance().readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                    ECMService.GetInstance().WriteCommand();
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "startNotificationForCharacteristic", false);
        }

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Every completed descriptor write, whatever its status, moves the chain on to the next
        // characteristic.
        try {
            // Se contin√∫a la subscripcion al proximo notification
            startNotificationForCharacteristic(gatt);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onDescriptorWrite", false);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Publishes the UUID set so that ECMService and onCharacteristicWrite can find the command
        // service, then starts the one-at-a-time subscription chain.
        try {
            // Se envia el objeto preferedUUIDS
            ECMService.GetInstance().preferedUUIDs = preferedUUIDs;

            // Se toman los notification a suscribir
            notificationList = new String[preferedUUIDs.Notifications_Indications_UUID_Service.size()];

            // Entries follow the map's key-set iteration order.
            int counter = 0;
            Set<String> keys = preferedUUIDs.Notifications_Indications_UUID_Service.keySet();
            for (String uid : keys) {
                notificationList[counter] = uid;
                counter++;
            }

            // Restarts from the first entry on every discovery, for example after a reconnect.
            currentCharact = -1;
            startNotificationForCharacteristic(gatt);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
        }
    }

    @Override
    public void onVehicleChanged() {

    }

    @Override
    public void onCharacteristicChanged(String uuid, byte[] data) {
        // Routes each notification by characteristic UUID string; unknown UUIDs are ignored, and
        // any parse exception is published without being rethrown.
        try {
            // Notificacion de Eventos
            // Eventos de Ignition
            if (uuid.equals(TX_CHAR_HOS_GENERAL_GENX_UUID.toString())) {
                // Verifica si el evento Ignition On o Off
                int eventIgnition = data[0] & 0x80;
                // Bit 7 of byte 0 is the ignition flag (0x80 means ON); bytes 3 to 6 hold a
                // little-endian seconds count.
                byte[] valSeconds = new byte[4];
                System.arraycopy(data, 3, valSeconds, 0, 4);

                long timeCaptured = 0;
                // Little-endian: byte i is shifted left by 8*i bits, so {0x10,0x27,0,0} gives
                // 0x2710 = 10000.
                for (int i = 0; i < valSeconds.length; i++) {
                    timeCaptured += ((long) valSeconds[i] & 0xffL) << (8 * i);
                }

                // Seconds to milliseconds, so 10000 becomes 10,000,000.
                timeCaptured = timeCaptured * 1000;

                int fvalIgnition = eventIgnition == 128 ? 1 : 0;
                // Clearing the flag makes getVehicleInfo ignore ignition in later responses until
                // setIgnitionCheck runs again, so the event packet takes precedence.
                checkIgnition = false;

                // Verificar alarma de ignition
                checkIgnitionAlarm(false);

                Log.i("ECMService", "Event Ignition");
                ECMService.currentVehicleInfo.setIgnitionStatus(fvalIgnition, timeCaptured);
                ECMService.GetInstance().onVehicleInfoChanged();
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - GENX", "Ignition " + (fvalIgnition == 1 ? "ON" : "OFF"), enumECMLogType.RAW_DATA);

                // Eventos del ECM
            } else if (uuid.equals(TX_CHAR_HOS_ECM_GENX_UUID.toString())) {
                // The raw bytes are also logged as signed decimal values.
                StringBuilder sb = new StringBuilder();

                // Parse de Eventos ECM
                parseECMEvent(data);

                for (int i = 0; i < data.length; i++) {
                    sb.append("data[").append(i).append("] = ").append(data[i]).append(" ** ");
                }

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - ECM", sb.toString(), enumECMLogType.RAW_DATA);

            } else if (uuid.equals(TX_CHAR_HOS_GPS_GENX_UUID.toString())) {
                StringBuilder sb = new StringBuilder();
                parseGPSData(data);

                for (int i = 0; i < data.length; i++) {
                    sb.append("data[").append(i).append("] = ").append(data[i]).append(" ** ");
                }

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - GPS", sb.toString(), enumECMLogType.RAW_DATA);

                // Eventos VIN Number
            } else if (uuid.equals(TX_CHAR_HOS_VIN_GENX_UUID.toString())) {
                // NUL padding is removed before the VIN is stored; the log keeps the raw text.
                String vin = new String(data, Charset.forName("utf-8"));
                ECMService.currentVehicleInfo.setECMVINNumber(vin.replace("\0", ""));

                ECMService.GetInstance().WriteLog("onCharacteristicChanged - VIN", vin, enumECMLogType.RAW_DATA);

                // Eventos del manejo de comando
            } else if (uuid.equals(RX_CHAR_GENX2_UUID.toString())) {
                // Command response
                String str = new String(data, Charset.forName("utf-8"));

                // A response can span several indications; each chunk is appended to the shared
                // ECMService.buffer.
                ECMService service = ECMService.GetInstance();

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] readingBuffer = null;

                // A null buffer means a new response is starting; it is set to empty so that only
                // this chunk is written below.
                if (service.buffer == null) {
                    // Tomarlo tal y como venga
                    service.buffer = new byte[0];
                } else {
                    // Se agregan
                    outputStream.write(service.buffer);
                }

                // Se incrementa el buffer
                outputStream.write(data);
                service.buffer = outputStream.toByteArray();

                // Al llegar al NULO se envia a procesar el buffer
                if (isEndOfStream(data)) {
                    service.readingInProccess = false;
                    // onCharacteristicWrite acts only in INITIAL_STATUS or COMMAND_SENT_PARTIALLY,
                    // so it stays idle in this state.
                    service.COMMANDSTATUS = ECMService.enumCommandStatus.CLEANING_STREAM;
                    // Se genera un clon del buffer
                    readingBuffer = service.buffer.clone();

                    // Avisar a la UI del data recibido
                    sendConfigResult(readingBuffer);

                    // Se reinicia el buffer
                    service.buffer = null;

                    service.WriteLog("ProcessBuffer HEX   ", Utilities.byteArrayToHexString(readingBuffer), enumECMLogType.RAW_DATA);
                    service.WriteLog("ProcessBuffer ASCII ", new String(readingBuffer, "UTF-8"), enumECMLogType.RAW_DATA);

                    // Se envia para procesamiento
                    ProcessBuffer(readingBuffer);
                    // Proceso completado!
                }

                // Each chunk is logged as text, whether or not it ended the response.
                ECMService.GetInstance().WriteLog("onCharacteristicChanged - Command", str, enumECMLogType.RAW_DATA);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCharacteristicWrite(String uuid, byte[] data) {

        // Runs after each characteristic write and acts only while a command is being sent, that
        // is, in INITIAL_STATUS or COMMAND_SENT_PARTIALLY.
        try {
            // Se evalua el estatus del comando
            ECMService service = ECMService.GetInstance();

            if (service.COMMANDSTATUS == ECMService.enumCommandStatus.INITIAL_STATUS || service.COMMANDSTATUS == ECMService.enumCommandStatus.COMMAND_SENT_PARTIALLY) {

                // Se envia por bloques. Siempre al finalizar se verifica
                // si hay algo en el buffer para enviar.
                // Si No hay nada en el buffer entonces el comando se ha enviado todo
                ByteArrayOutputStream outputStreamCommand = new ByteArrayOutputStream();
                byte[] dataToSend = null;
                // Chunk size of 20 bytes; a shorter remainder is sent whole.
                int sizeBlock = 20;

                // Nothing is left, so the whole command is out and a response is now expected.
                if (service.bufferCommand == null || service.bufferCommand.length == 0) {
                    service.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT;
                    service.readingInProccess = true;
                } else {
                    service.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT_PARTIALLY;

                    // Example: with 45 bytes left, one call sends 20 and keeps 25, the next sends
                    // 20 and keeps 5, then 5 and 0; the callback after that marks COMMAND_SENT.
                    if (service.bufferCommand.length <= sizeBlock) {
                        sizeBlock = service.bufferCommand.length;
                    }

                    outputStreamCommand.write(service.bufferCommand, 0, sizeBlock);
                    // Se prepara para enviar
                    dataToSend = outputStreamCommand.toByteArray();

                    // Se remueve el buffer del comando
                    outputStreamCommand = new ByteArrayOutputStream();
                    // The remainder replaces bufferCommand; it may be empty, which ends sending on
                    // the next callback.
                    outputStreamCommand.write(service.bufferCommand, sizeBlock, service.bufferCommand.length - sizeBlock);
                    service.bufferCommand = outputStreamCommand.toByteArray();

                    // Uses the GATT handle and UUIDs held by ECMService, so onServicesDiscovered
                    // must have run first.
                    BluetoothGatt mBluetoothGatt = service.bluetoothGatt;

                    //Write ok, send to device
                    BluetoothGattService service2 = mBluetoothGatt.getService(service.preferedUUIDs.RX_Service);
                    BluetoothGattCharacteristic ch = service2.getCharacteristic(service.preferedUUIDs.TX_Characteristic);

                    ch.setValue(dataToSend);
                    // Completion of this write calls back into this method, which continues the
                    // loop.
                    mBluetoothGatt.writeCharacteristic(ch);

                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Schedules the ignition check 15 seconds after each connect; other state changes do
        // nothing here.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Se establece la comprobacion del ignition al inicio
            checkIgnitionAlarm(true);
        }
    }

    @Override
    public byte[] GetCommandToSend() {
        // Plain command, used while the last HARDWARE command is less than five minutes old.
        String command = "AT!GXAPP DIAG HOS CAN STATE\r";
        // Example: with HARDWARE sent at time t, calls before t + 300,000 ms get the plain command
        // and the first call at or after that gets HARDWARE again. The -1 value makes the first
        // call after creation or resetProperties use HARDWARE.
        if(DateManagement.UTCDateNowLong()-firmwareCompDate < maxTimeCompFirmware && firmwareCompDate != -1L){
            command = "AT!GXAPP DIAG HOS CAN STATE\r";
        }
        else {
            // Restarting the timer and setting checkBitmap lets the bitmap in the next response be
            // stored.
            firmwareCompDate=DateManagement.UTCDateNowLong();
            command = "AT!GXAPP DIAG HOS CAN STATE HARDWARE\r";
            checkBitmap=true;
        }
        // Encoded with the platform default charset.
        return command.getBytes();
    }

    @Override
    public PreferedUUIDs GetPreferedUUIDs() {
        return preferedUUIDs;
    }

    /**
     * Check Ignition Start
     */
    private void checkIgnitionAlarm(boolean start) {
        // Start replaces any earlier alarm with a one-shot RTC_WAKEUP broadcast to MainReceiver
        // 15,000 ms from now, tagged ECM_CHECK_IGNITION; stop cancels it.
        try {
            Registry registry = Registry.GetInstance();
            AlarmManager am = (AlarmManager) registry.getSystemService(Context.ALARM_SERVICE);

            if (start) {
                // Configuracion de la alarma para enviar el comando
                Intent intent = new Intent(registry, MainReceiver.class);
                intent.putExtra("Type", "ECM_CHECK_IGNITION");

                // Cancelling the old PendingIntent first keeps at most one check pending.
                if (pending != null) {
                    am.cancel(pending);
                    pending = null;
                }

                // The same request code and intent are used each time, with flags 0.
                pending = PendingIntent.getBroadcast(registry, enumRequestCode.ECM_CHECK_IGNITION.getValue(), intent, 0);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pending);
            } else {
                am.cancel(pending);
                pending = null;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResultIgnition", false);
        }
    }

    @Override
    public void setIgnitionCheck() {
        // Lets the next parsed response set the ignition status once; getVehicleInfo clears the
        // flag again.
        checkIgnition = true;
    }

    @Override
    public void resetProperties(int param) {
        try {
            // Forces the next GetCommandToSend call to use the HARDWARE variant.
            firmwareCompDate=-1L;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "resetProperties", false);
        }
    }

    @Override
    public boolean ProcessBuffer(byte[] data) {
        try {
            // Parses the whole response with the platform default charset and applies it to
            // currentVehicleInfo; getVehicleInfo returns that same object.
            ECMService.currentVehicleInfo = getVehicleInfo(parseResult(new String(data)));

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer", false);
            // False tells the caller that parsing failed; the finally block still runs.
            return false;
        } finally {
            // Listeners are told only when a field was applied; the flag is then cleared,
            // including any change flagged earlier by parseECMEvent.
            if (vehicleHasChange) {
                ECMService.GetInstance().onVehicleInfoChanged();
            }

            vehicleHasChange = false;
        }

        return true;
    }

    public void sendConfigResult(byte[] data) {
        // Broadcasts the raw response text to the UI under BROADCAST_ACTION_GENX_DATA, and adds
        // type 1 only when the text contains "513=".
        String str = new String(data);

        Intent intentData = new Intent(BROADCAST_ACTION_GENX_DATA);

        Bundle bundle = new Bundle();
        bundle.putString("data", str);

        if (str.contains("513=")) {
            bundle.putInt("type", 1);
        }
        intentData.putExtras(bundle);

        ECMService.GetInstance().sendBroadcast(intentData);
    }

    /**
     * Parsers
     */
    private void parseECMEvent(byte[] data) {
        // Packet layout (little-endian): byte 0 speed, bytes 1-4 odometer, 5-8 derived odometer, 9
        // bus flag, 10-11 RPM, 12-15 engine time. A shorter packet throws after the earlier fields
        // were already set.
        try {
            VehicleInfo captured = ECMService.currentVehicleInfo;

            byte[] icha = new byte[1];
            System.arraycopy(data, 0, icha, 0, 1);

            // A single byte, so val is simply 0 to 255.
            long val = 0;
            for (int i = 0; i < icha.length; i++) {
                val += ((long) icha[i] & 0xffL) << (8 * i);
            }

            // Viene en Kmph, lo convierto a Mph
            captured.setSpeed(Utilities.convertMetersToMiles(val * 1000));


            // The raw odometer counts 10-meter steps: 12345 becomes 123,450 meters before the mile
            // conversion.
            byte[] odo = new byte[4];
            System.arraycopy(data, 1, odo, 0, 4);

            val = 0;
            for (int i = 0; i < odo.length; i++) {
                val += ((long) odo[i] & 0xffL) << (8 * i);
            }

            // Lo recibido esta en decimas
            val = val * 10;
            // Lo convierto a millas
            captured.setOdometer(Utilities.convertMetersToMiles(val));

            // The derived odometer uses the same 10-meter scaling.
            byte[] odoDer = new byte[4];
            System.arraycopy(data, 5, odoDer, 0, 4);

            val = 0;
            for (int i = 0; i < odoDer.length; i++) {
                val += ((long) odoDer[i] & 0xffL) << (8 * i);
            }

            val = val * 10;
            captured.setDerivedOdometer(Utilities.convertMetersToMiles(val));


            // Bus connected
            byte[] outordbbus = new byte[1];
            System.arraycopy(data, 9, outordbbus, 0, 1);

            val = 0;
            for (int i = 0; i < outordbbus.length; i++) {
                val += ((long) outordbbus[i] & 0xffL) << (8 * i);
            }

            // Zero means the bus is connected; any other value means disconnected.
            captured.setBusStatus(val == 0 ? VehicleInfo.enumBusStatus.CONNECTED : VehicleInfo.enumBusStatus.DISCONNECTED);

            // Engine RPM
            byte[] rpm = new byte[2];
            System.arraycopy(data, 10, rpm, 0, 2);

            val = 0;
            for (int i = 0; i < rpm.length; i++) {
                val += ((long) rpm[i] & 0xffL) << (8 * i);
            }
            // RPM is stored raw, so bytes {0xDC,0x05} give 1500.
            captured.setRpm(val);

            // Engine Hours
            byte[] enghours = new byte[4];
            System.arraycopy(data, 12, enghours, 0, 4);

            val = 0;
            for (int i = 0; i < enghours.length; i++) {
                val += ((long) enghours[i] & 0xffL) << (8 * i);
            }
            captured.setEngineHours(Utilities.convertMinutesToHour(val));

            // GPS
            LocationService gpsService = LocationService.GetInstance();

            // Flags a change for the next ProcessBuffer when the GPS odometer is non-negative; the
            // finally block below notifies listeners in every case.
            if (gpsService.odometerGPS >= 0) {
                vehicleHasChange = true;
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseECMEvent", false);
        } finally {
            ECMService.GetInstance().onVehicleInfoChanged();
        }
    }

    /**
     * Parser GPS Data
     */
    public void parseGPSData(byte[] data) {
        // Packet layout: bytes 0-3 latitude, 4-7 longitude, 8 altitude, 9 speed, 10 heading, 12-15
        // fix time, 16-19 odometer; byte 11 is not read.
        VehicleInfo captured = ECMService.currentVehicleInfo;
        try {

            byte[] latitude = new byte[4];
            System.arraycopy(data, 0, latitude, 0, 4);
            long locVal = 0;

            // Los bytes se combinan como int de 32 bits con signo
            for (int i = 0; i < latitude.length; i++) {
                // The int shift lets byte 3 set the sign bit, so a top byte of 0x80 or more gives
                // a negative value; the same holds for every four-byte field in this method.
                locVal += (long) ((latitude[i] & 0xff) << (8 * i));
            }

            captured.setLatitudePosition(Utilities.convertMilliarcSecondsToDegrees(locVal));

            byte[] longitude = new byte[4];
            System.arraycopy(data, 4, longitude, 0, 4);

            locVal = 0;
            for (int i = 0; i < longitude.length; i++) {
                locVal += (long) ((longitude[i] & 0xff) << (8 * i));
            }

            captured.setLongitudePosition(Utilities.convertMilliarcSecondsToDegrees(locVal));

            // Altitude
            byte[] alti = new byte[1];
            System.arraycopy(data, 8, alti, 0, 1);

            locVal = 0;
            for (int i = 0; i < alti.length; i++) {
                locVal += (long) ((alti[i] & 0xff) << (8 * i));
            }

            // Altitude comes in steps of 25, so raw 40 gives 1000.
            locVal = locVal * 25;
            captured.setAltitude(locVal);

            // GPS Speed
            byte[] speed = new byte[1];
            System.arraycopy(data, 9, speed, 0, 1);
            locVal = 0;
            for (int i = 0; i < speed.length; i++) {
                locVal += (long) ((speed[i] & 0xff) << (8 * i));
            }

            // The speed byte is multiplied by 1000 and then converted from meters to miles.
            captured.setGpsSpeed(Utilities.convertMetersToMiles(locVal * 1000));

            // GPS Heading
            byte[] heading = new byte[1];
            System.arraycopy(data, 10, heading, 0, 1);
            locVal = 0;
            for (int i = 0; i < heading.length; i++) {
                locVal += (long) ((heading[i] & 0xff) << (8 * i));
            }

            // Heading is in half-degree steps, so raw 90 gives 45.0.
            captured.setGpsHeading((float) locVal / 2.0f);

            // Time of Fix
            byte[] tsfix = new byte[4];
            System.arraycopy(data, 12, tsfix, 0, 4);

            locVal = 0;
            for (int i = 0; i < tsfix.length; i++) {
                locVal += (long) ((tsfix[i] & 0xff) << (8 * i));
            }

            // Seconds to milliseconds.
            locVal = locVal * 1000;
            captured.setGpsTimeOfFix(locVal);

            // GPS Odometer
            byte[] hdop = new byte[4];
            System.arraycopy(data, 16, hdop, 0, 4);

            locVal = 0;
            for (int i = 0; i < hdop.length; i++) {
                locVal += (long) ((hdop[i] & 0xff) << (8 * i));
            }

            // The GPS odometer counts 10-meter steps, as in parseECMEvent.
            captured.setGpsOdometer(Utilities.convertMetersToMiles(locVal * 10));

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseGPSData", false);
        } finally {
            // Listeners are notified even when parsing stopped part way.
            ECMService.GetInstance().onVehicleInfoChanged();
        }
    }

    /**
     * Parsea la respuesta del comando de estado en un mapa de valores
     */
    private HashMap<String, String> parseResult(String data) {
        // Turns the command response into text values under fixed keys (firmware, ignition,
        // supply, odometer, dtc1 to dtc3 and more) for getVehicleInfo; no numbers are converted
        // here.
        HashMap<String, String> valsMap = new HashMap<>();

        try {
            int index = 0;
            String s = data.toLowerCase();
            // Needs "fw:" after the start of the text; the lower-cased value runs to the next
            // newline. With no newline, substring throws and the firmware key is simply left out.
            int indexFW = s.indexOf("fw:");
            if ((indexFW > 0)) {
                index = data.toLowerCase().indexOf("\n", indexFW);

                String firmware = data.toLowerCase().substring(indexFW, index);
                firmware = firmware.replace("fw:", "");
                valsMap.put("firmware", firmware);
            }

        } catch (Exception ex) {
        }

        try {
            // res[0] holds the first ignition phrase and res[1] the first timestamp; each is put
            // back later in a form without spaces or colons.
            String[] requireFields = {"for_", "MM/DD/YYYY_HH-MI-SS"};
            String[] res = new String[requireFields.length];
            Matcher m;

            // Timestamp shaped like MM/DD/YYYY HH:MM:SS.
            Pattern p = Pattern.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}");
            m = p.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}").matcher(data);
            if (m.find()) {
                res[1] = m.group(0);
            } else {
                res[1] = "";
            }

            // Ignition phrase such as "Ign(1):ON for ", which the runtime follows.
            p = Pattern.compile("Ign\\(\\d\\):\\w* for ");
            m = p.compile("Ign\\(\\d\\):\\w* for ").matcher(data);
            if (m.find()) {
                res[0] = m.group(0);
            } else {
                res[0] = "";
            }

            // Line breaks become spaces, so the whole response is one line of space-separated
            // tokens.
            String fields = data.replace("\r", " ");
            fields = fields.replace("\n", " ");
            // Each ignition phrase becomes the first one with "for_", which keeps the runtime
            // attached: "Ign(1):ON for 1:02:03" yields the tokens "Ign(1):ON" and "for_1:02:03".
            fields = fields.replaceAll("Ign\\(\\d\\):\\w* for ", res[0].replace("for ", "for_"));
            // Each timestamp becomes the first one in the form MM/DD/YYYY_HH-MI-SS, so it stays
            // one token and split(":") on "Time:" keeps it whole; getVehicleInfo reverses the
            // swap.
            fields = fields.replaceAll("\\d{2}\\/\\d{2}\\/\\d{4} \\d{2}:\\d{2}:\\d{2}", res[1].replace(" ", "_").replace(":", "-"));
            // These multi-word labels are joined so the split below keeps each of them as one
            // token.
            fields = fields.replaceAll("ECM STATUS", "ECM_STATUS");
            fields = fields.replaceAll("GNXEVENT: +", "GNXEVENT:");
            fields = fields.replace("J1708 ENABLED(INTERFACE UP)", "J1708_ENABLED(INTERFACE_UP)");
            fields = fields.replace("J1708 ENABLED(NO DATA)", "J1708_ENABLED(NO_DATA)");
            // Runs of spaces become "@", the token separator.
            fields = fields.replaceAll(" +", "@");

            String[] records = fields.split("@");
            String[] dataFields = records;

            String[] valData;

            // Branch order matters because each token takes the first test it passes; for example
            // "denghours:" is tested before "enghours:", which it also contains. An exception in
            // any branch ends the whole parse, including the DTC pass, and the keys gathered so
            // far are returned.
            for (int i = 0; i < dataFields.length; i++) {

                if (dataFields[i].contains("Ign") && dataFields[i].contains(":")) {

                    valData = dataFields[i].split(":");
                    // A value containing "on" in any case gives 1, otherwise 0, so "OFF" gives 0.
                    valsMap.put("ignition", valData[1].toLowerCase().contains("on") ? "1" : "0");

                }
                // Supply voltage
                else if (dataFields[i].matches("^\\d{5}mV$")) {
                    valsMap.put("supply", dataFields[i].replace("mV", ""));
                }

                // GPS Status
                else if (dataFields[i].toLowerCase().contains("odometer:")) {
                    valData = dataFields[i].split(":");
                    // The km suffix is dropped.
                    valsMap.put("odogps", valData[1].replace("km", ""));
                }
                // Speed
                else if (dataFields[i].toLowerCase().contains("speed:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("speed", valData[1]);
                }

                // ODO
                else if (dataFields[i].contains("ODO:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("odometer", valData[1]);
                } else if (dataFields[i].toLowerCase().contains("derived:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("ododerived", valData[1]);
                }
                // Engine Hours
                else if (dataFields[i].toLowerCase().contains("engine:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("engine", valData[1]);
                }
                // Eng Hours
                else if (dataFields[i].toLowerCase().contains("denghours:")) {
                    valData = dataFields[i].split(":");
                    // Keeps the text before "/"; a token without "/" throws.
                    String val = valData[1].substring(0, valData[1].indexOf("/"));
                    valsMap.put("denghours", val);
                } else if (dataFields[i].toLowerCase().contains("enghours:")) {
                    valData = dataFields[i].split(":");
                    String val = valData[1].substring(0, valData[1].indexOf("/"));
                    valsMap.put("enghours", val);
                }

                // ECM STATUS
                else if (dataFields[i].toLowerCase().matches("^ecm_status:\\d$")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("ecmstatus", valData[1]);
                } else if (dataFields[i].toLowerCase().contains("mil:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("mil", valData[1]);
                }
                // RPM
                else if (dataFields[i].toLowerCase().contains("rpm:")) {
                    valData = dataFields[i].split(":");
                    String val = valData[1];

                    // The RPM text ends at "(" or "/"; a token with neither stores nothing.
                    if (val.contains("(")) {
                        val = val.substring(0, valData[1].indexOf("("));
                        valsMap.put("rpm", val);
                    } else if (val.contains("/")) {
                        val = val.substring(0, valData[1].indexOf("/"));
                        valsMap.put("rpm", val);
                    }
                }
                // VIN
                else if (dataFields[i].toLowerCase().matches("^vin:\\w+$")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("vin", valData[1]);
                }
                // Combustible total
                else if (dataFields[i].toLowerCase().contains("fc:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("fc", valData[1]);
                } // CT: Coolant temperature
                else if (dataFields[i].toLowerCase().matches("^ct:\\d+$") && dataFields[i].contains(":")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("coolant", valData[1]);
                } // Manifold air pressure
                else if (dataFields[i].toLowerCase().contains("map:")) {
                    valData = dataFields[i].split(":");
                    String val = valData[1];
                    // A map token without "(" throws here.
                    val = val.substring(0, val.indexOf("("));
                    valsMap.put("map", val);
                } // IAT: Intake air temperature
                else if (dataFields[i].toLowerCase().contains("iat:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("iat", valData[1]);
                } // FL: Fuel level
                else if (dataFields[i].toLowerCase().contains("fl:")) {
                    valData = dataFields[i].split(":");
                    String val = valData[1];

                    // With "/", the part before it is kept only if it parses to a non-negative
                    // number.
                    if (val.contains("/")) {
                        val = val.substring(0, val.indexOf("/"));
                        double fuel = Utilities.tryParseDouble(val);
                        if (fuel >= 0) {
                            valsMap.put("flevel", val);
                        }
                    } else {
                        valsMap.put("flevel", val);
                    }

                }
                // Events GENX
                else if (dataFields[i].toLowerCase().contains("gnxevent:")) {
                    valData = dataFields[i].split(":");
                    String val = valData[1];
                    // Each distinct event gets its own key, so "GNXEVENT:5" stores event5 = 5 and
                    // several events can coexist.
                    valsMap.put("event".concat(val), val);
                } // DOTELD
                else if (dataFields[i].toLowerCase().contains("doteld:")) {
                    // Fields 6 to 9 of the comma list after "doteld:" become dotodo, dotdevodo,
                    // dottothour and dotdevtothour; a missing field skips only that key.
                    valData = dataFields[i].split(":");

                    // 6 - 9
                    valData = valData[1].split(",");
                    String[] propsDoteld = {"dotodo", "dotdevodo", "dottothour", "dotdevtothour"};

                    // Tomar los datos del DOTELD
                    for (int i2 = 0; i2 < propsDoteld.length; i2++) {
                        try {
                            if (valsMap.containsKey(propsDoteld[i2])) {
                                valsMap.remove(propsDoteld[i2]);
                            }
                            valsMap.put(propsDoteld[i2], valData[i2 + 6]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
                // OBD(3E)
                else if (dataFields[i].toLowerCase().matches("^obd\\([\\w/]*\\)$".toLowerCase())) {
                    // OBD(...) sets interface 0, and the token after it is taken as the PID
                    // bitmap; the loop still examines that next token on its own.
                    valsMap.put("interface", "0");

                    try {
                        // At the last token there is no next one, and the key is left out.
                        valsMap.put("pidBitmap", dataFields[i+1]);
                    } catch (Exception ex) {
                    }

                } // J1708_ENABLED(INTERFACE_UP)
                else if (dataFields[i].toLowerCase().matches("^j1708_\\w*\\(interface_up\\)$")) {
                    valsMap.put("interface", "1");
                } // J1708_ENABLED(NO_DATA)
                else if (dataFields[i].toLowerCase().matches("^j1708_\\w*\\(no_data\\)$")) {
                    valsMap.put("interface", "2");
                } // PID code
                else if (dataFields[i].toLowerCase().matches("^\\w*-\\w*-\\w*$")) {
                    valsMap.put("pidcode", dataFields[i]);
                } // Time
                else if (dataFields[i].toLowerCase().contains("time:")) {
                    // The value is the reformatted timestamp, whose colons were replaced earlier.
                    valData = dataFields[i].split(":");
                    valsMap.put("time", valData[1]);
                } // Ignition runtime
                else if (dataFields[i].toLowerCase().contains("for_")) {
                    valData = dataFields[i].split("_");
                    String val2 = valData[1];

                    if (val2.contains(",")) {
                        val2 = val2.substring(0, val2.indexOf(','));
                    }

                    valsMap.put("runtime", val2);
                } // Serial number
                else if (dataFields[i].toLowerCase().contains("sn:")) {
                    valData = dataFields[i].split(":");
                    valsMap.put("serial", valData[1]);
                }
            }

            // DTC Parse
            String[] block = data.replace("\r", "&").replace("\n", "&").replaceAll("&+", "@").split("@");
            String[] quantityDTCs;
            int pointer = 0;
            // Encapsulado 1 J1939, 2 J1708, 3 OBD
            for (int i = 0; i < block.length; i++) {
                if (block[i].toLowerCase().contains("j1939dtc")) {
                    pointer = 1;
                } else if (block[i].toLowerCase().contains("j1708dtc")) {
                    pointer = 2;
                } else {
                    // "obddtc:" opens section 3, and the same line is parsed at once.
                    if (block[i].toLowerCase().contains("obddtc:")) {
                        pointer = 3;
                    }

                    switch (pointer) {
                        case 1:
                            // Each J1939 line is six decimal numbers, or twelve hex digits turned
                            // into six decimals, so "00FF10200341" becomes "0 255 16 32 3 65".
                            if (block[i].trim().matches("\\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3} \\d{1,3}")) {
                                String dataValues = block[i];

                                // Several codes are joined with "&" under dtc1.
                                if (valsMap.containsKey("dtc1")) {
                                    dataValues = "" + valsMap.get("dtc1");
                                    dataValues += "&" + block[i];
                                }
                                valsMap.put("dtc1", dataValues);
                                valsMap.put("dtcprot", "1");
                            } else if (block[i].trim().matches("[0-9a-fA-F]{12}")) {
                                String dataValues = block[i];
                                StringBuilder sb = new StringBuilder();

                                for (int i2 = 0; i2 < 12; i2 = i2 + 2) {
                                    int hex = Integer.decode("0x" + String.valueOf(dataValues.charAt(i2)) + String.valueOf(dataValues.charAt(i2 + 1)));
                                    sb.append(hex).append(" ");
                                }
                                sb.delete(sb.length() - 1, sb.length());

                                if (valsMap.containsKey("dtc1")) {
                                    dataValues = "" + valsMap.get("dtc1");
                                    dataValues += "&" + sb.toString();
                                } else {
                                    dataValues = sb.toString();
                                }
                                valsMap.put("dtc1", dataValues);
                                valsMap.put("dtcprot", "1");
                            } else {
                                // The first line that fits neither form closes the section.
                                pointer = 0;
                            }
                            break;
                        case 2:
                            // J1708 lines hold two or more decimals, or a hex string converted two
                            // digits at a time.
                            if (block[i].trim().matches("(\\d{1,3} )+\\d{1,3}")) {

                                String dataValues = block[i];
                                if (valsMap.containsKey("dtc2")) {
                                    dataValues = "" + valsMap.get("dtc2");
                                    dataValues += "&" + block[i];
                                }

                                valsMap.put("dtc2", dataValues);
                                valsMap.put("dtcprot", "2");
                            } else if (block[i].trim().matches("[0-9a-fA-F]*")) {
                                String dataValues = block[i];
                                StringBuilder sb = new StringBuilder();

                                for (int i2 = 0; i2 < dataValues.length(); i2 = i2 + 2) {
                                    int hex = Integer.decode("0x" + String.valueOf(dataValues.charAt(i2)) + String.valueOf(dataValues.charAt(i2 + 1)));
                                    sb.append(hex).append(" ");
                                }
                                sb.delete(sb.length() - 1, sb.length());

                                if (valsMap.containsKey("dtc2")) {
                                    dataValues = "" + valsMap.get("dtc2");
                                    dataValues += "&" + sb.toString();
                                } else {
                                    dataValues = sb.toString();
                                }
                                valsMap.put("dtc2", dataValues);
                                valsMap.put("dtcprot", "2");

                            } else {
                                // A line that fits neither form closes the section.
                                pointer = 0;
                            }
                            break;
                        case 3:
                            // Codes made of a p, u, c or b followed by four digits are kept and
                            // duplicates dropped, so "OBDDTC:P0301,P0420,P0301" keeps p0301 and
                            // p0420 in set order.
                            quantityDTCs = block[i].toLowerCase().replace("obddtc:", "").replace("obdpdtc:", "").split(",");
                            String obddtc = "";
                            Set<String> unique = new HashSet<String>();

                            for (int i2 = 0; i2 < quantityDTCs.length; i2++) {
                                if (quantityDTCs[i2].matches("[pucb]\\d{4}")) {
                                    unique.add(quantityDTCs[i2]);
                                }
                            }

                            // The set's bracketed, comma-separated text loses its brackets and has
                            // its commas turned into "&".
                            obddtc = unique.toString().trim().replace("[", "").replace("]", "").replace(",", "&");
                            valsMap.put("dtc3", obddtc);
                            valsMap.put("dtcprot", "3");
                            // Only this one line is read for OBD codes.
                            pointer = 0;
                            break;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "parseResult", false);
        }

        // Partial results are returned when parsing stops early; an empty map means nothing
        // matched.
        return valsMap;
    }

    private VehicleInfo getVehicleInfo(HashMap<String, String> vals) {
        // Applies the parsed values to the shared currentVehicleInfo in place and returns that
        // same object. fc, mil, supply, coolant, iat, map, flevel and an accepted ignition set
        // vehicleHasChange; the other keys update fields without setting it.
        VehicleInfo captured = ECMService.currentVehicleInfo;
        try {

            // Combustible total
            if (vals.containsKey("fc")) {
                vehicleHasChange = true;
                // The raw total is divided by 100,000 before the liters-to-gallons conversion; a
                // negative result is not stored.
                double total = Utilities.convertLitersToGallons(Utilities.tryParseDouble(vals.get("fc")) / 100000);
                if (total >= 0) {
                    captured.setTotalFuel(total);
                }
            }

            if (vals.containsKey("mil")) {
                vehicleHasChange = true;
                captured.setMIL(vals.get("mil"));
            }

            // Ignition from a response is applied only once after setIgnitionCheck; an ignition
            // event packet clears checkIgnition, so the event takes precedence.
            if (vals.containsKey("ignition") && checkIgnition) {
                Log.i("ECMService", "Command Ignition");

                checkIgnition = false;
                vehicleHasChange = true;

                int val = Utilities.tryParseInt(vals.get("ignition"));

                // Stays 0 when the response has no time key.
                long timeCaptured = 0;
                if (vals.containsKey("time")) {
                    try {
                        String data = vals.get("time");
                        data = data.replace("_", " ");
                        // Undoes parseResult's swap, turning MM/DD/YYYY_HH-MI-SS back into
                        // MM/DD/YYYY HH:MM:SS.
                        data = data.replace("-", ":");

                        Date fdata = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(data);

                        if (vals.containsKey("runtime")) {
                            String[] valsVar = vals.get("runtime").split(":");

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(fdata);
                            // Adding the zone offset makes the local parse equal to reading the
                            // text as UTC: in a zone at UTC-5, 10:00:00 parses to 15:00 UTC, and
                            // the -5 h offset brings it back to 10:00 UTC.
                            cal.add(Calendar.MILLISECOND, cal.getTimeZone().getOffset(fdata.getTime()));

                            // Subtracting the runtime gives the moment the ignition changed, so a
                            // time of 10:00:00 with a runtime of 1:30:00 gives 08:30:00.
                            cal.add(Calendar.HOUR, -Utilities.tryParseInt(valsVar[0]));
                            cal.add(Calendar.MINUTE, -Utilities.tryParseInt(valsVar[1]));
                            cal.add(Calendar.SECOND, -Utilities.tryParseInt(valsVar[2]));

                            timeCaptured = cal.getTimeInMillis();

                        } else {
                            // The same time zone correction as with a runtime
                            timeCaptured = fdata.getTime() + Calendar.getInstance().getTimeZone().getOffset(fdata.getTime());
                        }

                    } catch (Exception ex) {
                        // An unparseable time falls back to the current UTC time.
                        timeCaptured = DateManagement.UTCDateNowLong();
                    }
                }

                // Negative parse results are not stored.
                if (val >= 0) {
                    captured.setIgnitionStatus(val, timeCaptured);
                }
            }

            if (vals.containsKey("supply")) {
                vehicleHasChange = true;

                // Millivolts to volts, so 12450 gives 12.45.
                double batteryVolts = Utilities.tryParseDouble(vals.get("supply")) / 1000;

                if (batteryVolts >= 0) {
                    captured.setBatteryVolts(batteryVolts);
                }
            }

            // Coolant
            if (vals.containsKey("coolant")) {
                vehicleHasChange = true;
                // Coolant and intake air temperatures are stored after the Celsius-to-Fahrenheit
                // conversion.
                double temp = Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(vals.get("coolant")));
                captured.setEngineCoolantTemp(temp);
            }

            if (vals.containsKey("iat")) {
                vehicleHasChange = true;
                double temp = Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(vals.get("iat")));
                captured.setIntakeAirTemp(temp);
            }

            if (vals.containsKey("map")) {
                vehicleHasChange = true;
                // Manifold pressure is stored as parsed, with no conversion.
                double temp = Utilities.tryParseDouble(vals.get("map"));
                captured.setIntakeMAP(temp);
            }

            if (vals.containsKey("flevel")) {
                vehicleHasChange = true;
                double fuel = Utilities.tryParseDouble(vals.get("flevel"));

                if (fuel >= 0) {
                    captured.setFuelLevel(fuel);
                }
            }

            if (vals.containsKey("firmware")) {
                // Line breaks are removed before the firmware is stored and passed to ECMService.
                String firmaware = vals.get("firmware").replace("\n", "").replace("\r", "");
                captured.setFirmwareVersion(firmaware);
                ECMService.GetInstance().setFirmwareData(firmaware.replace("\n", "").replace("\r", ""));
            }

            if (vals.containsKey("serial")) {
                String serial = vals.get("serial");
                serial = serial.replace("\n", "").replace("\r", "");
                captured.setSerial(serial);
                ECMService.GetInstance().setSerialData(serial);
            }

            if (vals.containsKey("pidBitmap")) {
                String bitmap = vals.get("pidBitmap");
                // Empty bitmaps are ignored; the first non-empty one after a HARDWARE command also
                // goes to updatePIDBitmap, and checkBitmap is then cleared.
                if (bitmap != null && !bitmap.equals("")) {
                    captured.setPidBitmap(bitmap.replace("\n", "").replace("\r", ""));
                    if(checkBitmap) {
                        checkBitmap=false;
                        updatePIDBitmap(bitmap);
                    }
                }
            }

            if (vals.containsKey("interface")) {
                // Codes 0, 1 and 2 set the protocol to OBD, J1708 and J1939; any other value
                // leaves it unchanged.
                switch (vals.get("interface")) {
                    // OBD
                    case "0":
                        captured.setDiagnosisProtocol("OBD");
                        break;
                    // J1708
                    case "1":
                        captured.setDiagnosisProtocol("J1708");
                        break;
                    // J1939
                    case "2":
                        captured.setDiagnosisProtocol("J1939");
                        break;


                }
            }

            if (vals.containsKey("pidcode")) {
                captured.setPidCode(vals.get("pidcode"));
            }

            // DTC COUNTER
            List<DTCCode> dtcCodes = new ArrayList<>();

            // Each J1939 entry holds six numbers, and the first two are unused. SPN = n2 + (n3 <<
            // 8) + ((n4 & 0xE0) << 11), FMI = n4 & 0x1F, CM = n5 & 0x80, OC = n5 & 0x7F. For
            // example "0 0 100 0 35 133" gives SPN 100 + 65536 = 65636, FMI 3, CM 128 and OC 5. A
            // shorter entry throws before the snapshot is set.
            if (vals.containsKey("dtc1")) {
                String[] quantityDTCs = vals.get("dtc1").split("&");
                int spn, fmi, cm, oc;

                for (int i = 0; i < quantityDTCs.length; i++) {
                    String[] vdtc = quantityDTCs[i].split(" ");

                    spn = Utilities.tryParseInt(vdtc[2]);
                    spn += Utilities.tryParseInt(vdtc[3]) << 8;
                    spn += (Utilities.tryParseInt(vdtc[4]) & 0xE0) << 11; // its top 3 bits are SPN bits 16-18

                    fmi = Utilities.tryParseInt(vdtc[4]) & 0x1F;
                    cm = Utilities.tryParseInt(vdtc[5]) & 0x80;
                    oc = Utilities.tryParseInt(vdtc[5]) & 0x7F;

                    DTCCode cd = new DTCCode();

                    cd.spn = spn;
                    cd.fmi = fmi;
                    cd.cm = cm;
                    cd.oc = oc;
                    cd.protocol = enumProtocol.J1939;

                    dtcCodes.add(cd);
                }
            }

            // J1708 entries are a MID, a PID and then data bytes, each data byte followed by a
            // space; the occurrence count is always 0.
            if (vals.containsKey("dtc2")) {
                String[] quantityDTCs = vals.get("dtc2").split("&");
                int mid, pid, oc;
                String pidData;

                oc = 0;
                for (int i = 0; i < quantityDTCs.length; i++) {
                    String[] vdtc = quantityDTCs[i].split(" ");

                    mid = Utilities.tryParseInt(vdtc[0]);
                    pid = Utilities.tryParseInt(vdtc[1]);

                    // Insertar data Packet
                    pidData = "";
                    for (int i2 = 2; i2 < vdtc.length; i2++) {
                        pidData += vdtc[i2] + " ";
                    }

                    DTCCode cd = new DTCCode();

                    cd.mid = mid;
                    cd.pid = pid;
                    cd.pidData = pidData;
                    cd.oc = oc;
                    cd.protocol = enumProtocol.J1708;
                    dtcCodes.add(cd);
                }
            }

            // OBD codes are stored as text, one per "&" piece, with occurrence count 0.
            if (vals.containsKey("dtc3")) {
                String[] quantityDTCs = vals.get("dtc3").split("&");
                String cod;

                for (int i = 0; i < quantityDTCs.length; i++) {
                    cod = quantityDTCs[i];

                    DTCCode cd = new DTCCode();

                    cd.faultCode = cod;
                    cd.protocol = enumProtocol.OBDII;
                    cd.oc = 0;

                    dtcCodes.add(cd);
                }
            }

            // A new snapshot replaces the old one on every parsed response, so an empty list
            // clears earlier codes.
            DTCSnapshot dtcSnapshot = new DTCSnapshot();
            dtcSnapshot.setDtcCodes(dtcCodes);

            captured.setDtcSnapshot(dtcSnapshot);

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setVehicleInfo", false);
        }

        return captured;
    }

    /**
     * Reports whether the last two bytes of a chunk sum to zero as signed values, as with two
     * trailing NUL bytes; the other two slots of endVerify stay 0. A chunk shorter than two bytes
     * throws and is treated as not the end.
     */
    private boolean isEndOfStream(byte[] data) {
        boolean ret = false;
        try {
            byte[] endVerify = new byte[4];
            System.arraycopy(data, data.length - 2, endVerify, 0, 2);

            int v = 0;
            for (int i = 0; i < endVerify.length; i++) {
                v += (long) endVerify[i];
            }

            if (v == 0 && endVerify.length > 2) {
                ret = true;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "isEndOfStream", false);
        }

        return ret;
    }

    private void updatePIDBitmap(String pid) {
        // Stores the bitmap on the selected OBD device in the OBD_DEVICES setting when it differs
        // from the saved one; with no selected device or an empty bitmap, nothing is written.
        daSettings _settings = new daSettings();
        try {
            JSONObject deviceSelected = Registry.GetInstance().GetOBDSelectedDevice();
            beSetting deviceSetting = _settings.GetDeviceSetting("OBD_DEVICES");

            // Verificar que exista si es obd
            // Verificar que no este grabado este bitmap PID
            boolean allowChange = false;

            if (deviceSelected != null && !pid.equals("")) {
                // A device without a DevicePID, or with a different one, needs updating.
                if (!deviceSelected.has("DevicePID") || !deviceSelected.getString("DevicePID").equals(pid)) {
                    allowChange = true;
                }
            }

            if (allowChange) {
                // Recorrer todos los dispositivos y cambiar el de la lista
                JSONArray devices = new JSONArray(deviceSetting.Value);
                // Only the first entry with the same DeviceID is changed; the setting is saved
                // even if no entry matches.
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getString("DeviceID").equals(deviceSelected.getString("DeviceID"))) {
                        devices.getJSONObject(i).put("DevicePID", pid);
                        break;
                    }
                }

                // actualiza los devices
                deviceSetting.Value = devices.toString();
                _settings.SaveDeviceSetting(deviceSetting);
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setSerialData", false);
        }
    }
}
