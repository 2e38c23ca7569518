/*
 * Plays a Sollaria ELD over BLE. connect() offers one notify characteristic on the service's GATT
 * link and reports it connected. send() splits a line into counted packets and feeds them to the
 * notify callback. The test checks that a data line fills the shared VehicleInfo, turns the
 * tracker's ignition on, saves the firmware to OBD_DEVICES and broadcasts the connection. It also
 * checks that a line split across packets is joined.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import gps.LocationService;
import settings.daSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SollariaBleReaderTest {

    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID DATA = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /** The ELD's GATT link as it connects: its data characteristic, with notifications. */
    static BluetoothGatt connect(Reader reader, int index) throws Exception {
        // index picks which GATT link to use when the service has opened more than one; the wait
        // lasts until that many are open.
        Reader.waitFor("the reader is called", () -> shadowOf(reader.device).getBluetoothGatts().size() > index);
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(index);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        // Calls the service's own GATT callback as a real link would on connecting.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    // The ELD sends its lines in packets of a counter byte and up to 19 bytes of text
    static void send(BluetoothGatt gatt, String line) {
        BluetoothGattCharacteristic data = gatt.getService(SERVICE).getCharacteristic(DATA);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        byte[] text = line.getBytes();
        // The counter starts at 0 on every call and is cast to a byte, so it wraps after 255. A
        // 77-byte line makes five packets: four of 19 bytes and one of 1, with counters 0 to 4.
        for (int at = 0, packet = 0; at < text.length; at += 19, packet++) {
            // Each value is one counter byte plus up to 19 bytes of the text.
            byte[] value = new byte[Math.min(19, text.length - at) + 1];
            value[0] = (byte) packet;
            System.arraycopy(text, at, value, 1, value.length - 1);
            data.setValue(value);
            callback.onCharacteristicChanged(gatt, data);
        }
    }

    @Test
    public void dataLinesFillTheVehicleAndTheFirmwareIsKept() throws Exception {
        Reader reader = new Reader(enumReaderType.SOLLARIA_BLE, "Sollaria ELD", "00:11:22:33:44:77");
        reader.start();
        BluetoothGatt gatt = connect(reader, 0);
        send(gatt, "Data: 1,1FTFW1ET5DFC10312,1500,88,12345.6,0,321.5,0,13.8,0,0,0,0,0,0,11\n");

        // 1500 appears only in the third field, so once rpm shows it the line has been read.
        Reader.waitFor("the line is read", () -> ECMService.currentVehicleInfo.getRpm() == 1500);
        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        // 54.68 is 88 / 1.609344.
        assertEquals(54.68, vehicle.getSpeed(), 0.01);
        assertEquals(321.5, vehicle.getEngineHours(), 0);
        assertEquals(13.8, vehicle.getBatteryVolts(), 0);
        // The last field, 11, is kept as the firmware string.
        assertEquals("11", vehicle.getFirmwareVersion());
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        Reader.waitFor("the firmware is saved", () ->
                new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value).getJSONObject(0).optString("DeviceFirmware").equals("11"));
        Reader.waitFor("the connection is broadcast", () -> !reader.connectivity.isEmpty());
        assertTrue(reader.connectivity.get(0).getBooleanExtra("connected", false));

        // A packet that ends one line (77 bytes) and holds 18 of the next loses neither
        send(gatt, "Data: 1,1FTFW1ET5DFC10312,001600,00088,12345.6,0,321.5,0,13.8,0,0,0,0,0,0,11\n"
                + "Data: 1,1FTFW1ET5DFC10312,1700,88,12345.6,0,321.5,0,13.8,0,0,0,0,0,0,11\n");
        // 1700 is only in the second line, so reading it means the 18 bytes that shared a packet
        // with the first line's end were kept.
        Reader.waitFor("the second line is read", () -> ECMService.currentVehicleInfo.getRpm() == 1700);
        assertEquals(1, ECMService.currentVehicleInfo.getIgnitionStatus());
    }
}
