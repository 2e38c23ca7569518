// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here): it
// finds the bonded ELD, connects to it over BLE and classifies its data lines with ProcessEldData.
// The vendor's firmware server can't be had either: the newest firmware is what PublishFirmware
// gave, and an update only reports its progress.
package com.sollaria.eldblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;

public class EldManager {

    private static EldManager manager;
    private static int newestFirmware = 0;
    private final Context context;
    private BluetoothGatt gatt;
    private final StringBuilder line = new StringBuilder();

    private EldManager(Context context) {
        this.context = context;
    }

    public static synchronized EldManager GetEldManager(Context context, String key) {
        if (manager == null)
            manager = new EldManager(context);
        return manager;
    }

    /** The newest firmware version the update can install. */
    public static void PublishFirmware(int version) {
        newestFirmware = version;
    }

    public void ScanForElds(EldBleScanCallback callback) {
        ArrayList<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            for (BluetoothDevice device : adapter.getBondedDevices())
                if (device.getName() != null && device.getName().toLowerCase().contains("sollaria"))
                    found.add(device);
        callback.onScanResult(found.isEmpty() ? null : found);
    }

    public void ConnectToELd(final EldBleDataCallback dataCallback, final EnumSet<EldBroadcastTypes> types,
                             final EldBleConnectionStateChangeCallback stateCallback, String eldId) {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (!device.getAddress().replace(":", "").equalsIgnoreCase(eldId)) continue;
            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    stateCallback.onConnectionStateChange(newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                        g.discoverServices();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    for (BluetoothGattService service : g.getServices())
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                            g.setCharacteristicNotification(characteristic, true);
                }

                // Each packet starts with a byte that is not part of the text; lines end with \n
                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                    byte[] value = characteristic.getValue();
                    if (value == null || value.length < 2) return;
                    line.append(new String(value, 1, value.length - 1));
                    int end;
                    while ((end = line.indexOf("\n")) >= 0) {
                        String text = line.substring(0, end).trim();
                        line.delete(0, end + 1);
                        EldBroadcastTypes type = ProcessEldData.IdentifyBroadcastType(text);
                        if (types.contains(type))
                            dataCallback.OnDataRecord(new EldBroadcast(text), type);
                    }
                }
            });
            return;
        }
        stateCallback.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
    }

    public void DisconnectEld() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /** The firmware of the unit: the last field of its latest data line. */
    public String GetFirmwareVersion() {
        EldDataRecord data = EldLatestRecords.getInstance().data;
        if (data == null) return "";
        String[] fields = data.line.split(",");
        return fields[fields.length - 1].trim();
    }

    /** The newest firmware when it is newer than the unit's, else "0". */
    public String CheckFirmwareUpdate() {
        String current = GetFirmwareVersion();
        try {
            return newestFirmware > Integer.parseInt(current) ? String.valueOf(newestFirmware) : "0";
        } catch (NumberFormatException ex) {
            return "0";
        }
    }

    public void StartUpdate(final EldFirmwareUpdateCallback callback) {
        new Thread() {
            @Override
            public void run() {
                for (int percent = 0; percent < 100; percent += 25)
                    callback.onUpdateNotification("Updating firmware " + percent + "%");
                callback.onUpdateNotification("Firmware update to " + newestFirmware + " completed");
            }
        }.start();
    }
}
