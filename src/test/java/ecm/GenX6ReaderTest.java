/*
 * Simulates a GenX 6 ELD with two services. The command service is written on one characteristic
 * and answered on a notifying one; the event service has notifying characteristics for ignition,
 * ECM, GPS and VIN data. connect hands these to the reader and acknowledges the descriptor writes
 * that follow. notify plays a value arriving from the ELD. The test checks that the reader splits
 * a long command into 20-byte writes and decodes each event and reply into the shared vehicle, the
 * saved serial and a trouble code.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import gps.LocationService;

import static ecm.genx6.ECMProcessor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenX6ReaderTest {

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Each characteristic gets the standard 0x2902 client configuration descriptor, so the
        // reader can turn on notifications through it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * The value is set on the characteristic before the callback, because this form of
     * onCharacteristicChanged passes no bytes: the reader can only get them from the
     * characteristic.
     */
    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** The ELD's command and event services as it connects, each subscription acknowledged. */
    static BluetoothGatt connect(Reader reader) throws Exception {
        Reader.waitFor("the ELD is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        BluetoothGattService command = new BluetoothGattService(RX_SERVICE_GENX2_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // TX is the write side for commands; RX carries the replies as notifications.
        characteristic(command, TX_CHAR_GENX2_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(command, RX_CHAR_GENX2_UUID, notify);
        BluetoothGattService events = new BluetoothGattService(RX_SERVICE_EVT_GENX_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ignition = characteristic(events, TX_CHAR_HOS_GENERAL_GENX_UUID, notify);
        characteristic(events, TX_CHAR_HOS_ECM_GENX_UUID, notify);
        BluetoothGattCharacteristic gps = characteristic(events, TX_CHAR_HOS_GPS_GENX_UUID, notify);
        BluetoothGattCharacteristic vin = characteristic(events, TX_CHAR_HOS_VIN_GENX_UUID, notify);
        shadowOf(gatt).addDiscoverableService(command);
        shadowOf(gatt).addDiscoverableService(events);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The acknowledgements below all reuse the ignition characteristic's descriptor, so only
        // their number is fed to the reader.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The ELD acknowledges each subscription, which moves the processor on to the next
        for (int i = 0; i < 6; i++)
            callback.onDescriptorWrite(gatt, ignition.getDescriptors().get(0), BluetoothGatt.GATT_SUCCESS);

        return gatt;
    }

    @Test
    public void longCommandsGoInChunksAndEventsFillTheVehicle() throws Exception {
        Reader reader = new Reader(enumReaderType.GENX6, "GenX 6", "00:11:22:33:44:99");
        reader.start();
        BluetoothGatt gatt = connect(reader);
        BluetoothGattCharacteristic ignition = gatt.getService(RX_SERVICE_EVT_GENX_UUID).getCharacteristic(TX_CHAR_HOS_GENERAL_GENX_UUID);
        BluetoothGattCharacteristic gps = gatt.getService(RX_SERVICE_EVT_GENX_UUID).getCharacteristic(TX_CHAR_HOS_GPS_GENX_UUID);
        BluetoothGattCharacteristic vin = gatt.getService(RX_SERVICE_EVT_GENX_UUID).getCharacteristic(TX_CHAR_HOS_VIN_GENX_UUID);
        BluetoothGattCharacteristic reply = gatt.getService(RX_SERVICE_GENX2_UUID).getCharacteristic(RX_CHAR_GENX2_UUID);

        // The state query, 28 bytes, goes as 20 bytes and then the 8 left once the first are written
        byte[] full = "AT!GXAPP DIAG HOS CAN STATE\r".getBytes();
        // The 28 bytes go as two writes: bytes 0–19, then bytes 20–27, which are "N STATE\r".
        Reader.waitFor("the command's second piece is written", () ->
                java.util.Arrays.equals(java.util.Arrays.copyOfRange(full, 20, full.length), shadowOf(gatt).getLatestWrittenBytes()));

        // 0x80, the top bit of the first byte, is read as ignition on.
        notify(gatt, ignition, new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0});
        ByteBuffer fix = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Coordinates are in 1/3,600,000 degree: 19.5° is 70,200,000 and −99.25° is −357,300,000.
        fix.putInt(0, (int) (19.5 * 3600000)).putInt(4, (int) (-99.25 * 3600000));
        fix.put(9, (byte) 88).put(10, (byte) 180);   // 88 km/h, heading in half degrees
        notify(gatt, gps, fix.array());
        notify(gatt, vin, "1FTFW1ET5DFC10312\0".getBytes());
        // The reply to the hardware query ends with two NULs
        notify(gatt, reply, "SN:GX6-0042\r\n\0\0".getBytes());

        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        assertEquals(1, vehicle.getIgnitionStatus());
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        assertEquals(19.5, vehicle.getLatitudePosition(), 0.0001);
        assertEquals(-99.25, vehicle.getLongitudePosition(), 0.0001);
        // 180 half degrees is asserted as 90°.
        assertEquals(90, vehicle.getGpsHeading(), 0);
        assertEquals("1FTFW1ET5DFC10312", vehicle.getVINNumber());
        // The SN: prefix, the line ending and the NULs are dropped.
        assertEquals("GX6-0042", vehicle.getSerial());
        // The serial also goes into the first device of the OBD_DEVICES setting. The test waits
        // for it there rather than asserting at once.
        Reader.waitFor("the serial is saved", () -> new org.json.JSONArray(new settings.daSettings().GetDeviceSetting("OBD_DEVICES").Value)
                .getJSONObject(0).optString("DeviceSerial").equals("GX6-0042"));

        // A J1939 code: SPN 65636 (100, 0 and bit 16 in the fifth byte's top bits), FMI 1, 3 times
        notify(gatt, reply, "J1939DTC\r\n0 0 100 0 33 3\r\n\0\0".getBytes());
        // In "0 0 100 0 33 3", 33 is 0x21, or 001 00001 in binary. Its top three bits add 65536 to
        // SPN 100, giving 65636, and its low five bits give FMI 1.
        Reader.waitFor("the code is read", () -> vehicle.getDtcSnapshot() != null);
        assertEquals(65636, vehicle.getDtcSnapshot().getDtcCodes().get(0).spn);
        assertEquals(1, vehicle.getDtcSnapshot().getDtcCodes().get(0).fmi);
    }
}
