/*
 * Simulates a BlueLink dongle through Robolectric's Bluetooth shadows and checks what the reader
 * takes from it. connect waits for the reader's GATT connection and gives it a bus-data service
 * and a configuration service filled with fixed values. It then fires the connected callback, so
 * the reader's own callback drives the reads. The test checks each decoded value against those
 * bytes, then checks that a notification on the state characteristic turns the ignition off.
 * BlueLinkConfigTest also uses connect, so these fixed values set what that screen shows.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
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

import static ecm.bluelink.ECMProcessor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueLinkReaderTest {

    /**
     * Adds a characteristic holding the given value. It gets the standard Client Characteristic
     * Configuration descriptor (0x2902), so the reader can subscribe to it.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    // The dongle's GENERAL value, little-endian: speed, odometer, fuel, level, load, hours, ignition, rpm, position
    private static byte[] general() {
        // 35 bytes reach the end of the last field, the 4-byte longitude at offset 31. Unset
        // offsets stay zero.
        ByteBuffer b = ByteBuffer.allocate(35).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(2, (short) (88 * 256));          // 88 km/h
        b.putInt(4, 321869);                        // x 5 m
        b.putInt(8, 1000000);                       // x 1 mL
        b.put(12, (byte) 200);                      // x 0.4 %
        b.put(14, (byte) 50);                       // load %
        b.putInt(16, 360000);                       // engine seconds
        b.put(20, (byte) 1);                        // ignition on, time 0
        b.putShort(25, (short) 6000);               // x 0.25 rpm
        // 19.5° is 1170 minutes, stored as 11,700,000 ten-thousandths of a minute. Every factor is
        // exact in a double, so the cast loses nothing; the same holds for −99.25° below.
        b.putInt(27, (int) (19.5 * 60 * 10000));    // 1/10000 minute
        b.putInt(31, (int) (-99.25 * 60 * 10000));
        return b.array();
    }

    /** The dongle's services as it connects: bus values, its configuration (odometer of 1000 mi) and firmware. */
    static BluetoothGatt connect(Reader reader) throws Exception {
        // The reader's connectGatt call is recorded on the shadow device. The first recorded GATT
        // is the reader's, and getGattCallback returns the callback the reader passed in.
        Reader.waitFor("the dongle is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService bus = new BluetoothGattService(RX_SERVICE_BLUE_BUS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(bus, RX_CHAR_BLUE_ALL_UUID, read, general());
        characteristic(bus, RX_CHAR_BLUE_STATE_UUID, read | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[5]);
        characteristic(bus, RX_CHAR_BLUE_VIN_UUID, read, "1FTFW1ET5DFC10312".getBytes());
        // The test expects these four bytes to give a battery of 13.8 V and a coolant temperature
        // of 194.
        characteristic(bus, RX_CHAR_BLUE_FLUID_UUID, read, new byte[]{0x14, 0x01, 0, (byte) 130});
        BluetoothGattService config = new BluetoothGattService(RX_SERVICE_BLUE_CONFIG_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(config, RX_CHAR_BLUE_FIRMWARE_UUID, read, "2.4.1".getBytes());
        // 17 bytes hold the 4-byte odometer at offset 13. It is the same 321869 as the bus value,
        // 1000 mi, which BlueLinkConfigTest expects the screen to show.
        byte[] settings = new byte[17];
        ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN).putInt(13, 321869);
        // Writable so the configuration screen's apply can write it. BlueLinkConfigTest reads the
        // new odometer back from this characteristic's value.
        characteristic(config, RX_CHAR_BLUE_CONFIG_UUID, read | BluetoothGattCharacteristic.PROPERTY_WRITE, settings);
        // Both services are registered before the connected callback fires, so they are already
        // there when the reader asks to discover them.
        shadowOf(gatt).addDiscoverableService(bus);
        shadowOf(gatt).addDiscoverableService(config);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void readsFillTheVehicleAndTheIgnitionCheckReadsTheIgnition() throws Exception {
        Reader reader = new Reader(enumReaderType.BLUE_LINK, "BlueLink 2040", "00:11:22:33:44:88");
        reader.start();
        BluetoothGatt gatt = connect(reader);
        BluetoothGattCharacteristic state = gatt.getService(RX_SERVICE_BLUE_BUS_UUID).getCharacteristic(RX_CHAR_BLUE_STATE_UUID);

        Reader.waitFor("the chain of reads ends with the firmware", () -> "2.4.1".equals(ECMService.currentVehicleInfo.getFirmwareVersion()));
        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        // Speed comes from 88 × 256 at offset 2, which is 88 km/h; 88 / 1.609344 gives 54.68 mph.
        assertEquals(54.68, vehicle.getSpeed(), 0.01);
        // 321869 × 5 m is 1,609,345 m, about 1000.0 mi. 1,000,000 mL is 1000 L, or 264.17 US
        // gallons.
        assertEquals(1000.0, vehicle.getOdometer(), 0.01);
        assertEquals(264.17, vehicle.getTotalFuel(), 0.01);
        // Fuel level 200 × 0.4 is 80 %. 360000 engine seconds is 100 h, and 6000 × 0.25 is 1500
        // rpm.
        assertEquals(80, vehicle.getFuelLevel(), 0.01);
        assertEquals(100, vehicle.getEngineHours(), 0);
        assertEquals(1500, vehicle.getRpm(), 0);
        assertEquals(19.5, vehicle.getLatitudePosition(), 0.0001);
        assertEquals(-99.25, vehicle.getLongitudePosition(), 0.0001);
        assertEquals("1FTFW1ET5DFC10312", vehicle.getVINNumber());
        assertEquals(13.8, vehicle.getBatteryVolts(), 0.001);
        assertEquals(194, vehicle.getEngineCoolantTemp(), 0.01);

        // 15 s after connecting, the ECM_CHECK_IGNITION alarm has the next read take the ignition
        Reader.waitFor("the ignition is read", () -> vehicle.getIgnitionStatus() == 1);
        assertTrue(LocationService.Settings.IgnitionStatusOn);

        // The dongle notifies the ignition going off
        state.setValue(new byte[]{0, 0, 0, 0, 0});
        // Calling onCharacteristicChanged directly plays the dongle's notification. The asserts
        // follow with no wait, so handling the callback must update the vehicle before it returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
        assertEquals(0, vehicle.getIgnitionStatus());
        assertFalse(LocationService.Settings.IgnitionStatusOn);
    }
}
