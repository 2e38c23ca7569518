/*
 * Plays a Sinocastel BLE reader. connect() gives the service's GATT link a write and a notify
 * characteristic and reports it connected. reply() feeds a line to the notify callback in 20-byte
 * pieces. written() rebuilds what the service wrote from its log. The test checks the first
 * command goes out whole, then sends QI replies that fill, keep or change the shared VehicleInfo,
 * and one that raises an odometer jump broadcast. SinocastelConfigTest also uses connect and
 * reply.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinocastelReaderTest {

    /** The reader's service as it connects; returns the characteristic its replies come on. */
    static BluetoothGattCharacteristic connect(Reader reader) throws Exception {
        // The service opens the GATT link itself after start; the first link opened is the one set
        // up below.
        Reader.waitFor("the reader is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Notifications are allowed on both characteristics, so enabling them on either one
        // succeeds.
        shadowOf(gatt).allowCharacteristicNotification(write);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Calls the service's own GATT callback as a real link would on connecting.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return notify;
    }

    /** A reply line, in 20-byte notifications. */
    static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic notify, String line) {
        // CRLF ends the line. The 48-character QI reply below becomes 50 bytes, sent as pieces of
        // 20, 20 and 10.
        byte[] bytes = (line + "\r\n").getBytes();
        for (int at = 0; at < bytes.length; at += 20) {
            notify.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    @Test
    public void commandsGoOutWholeAndAQueryReplyFillsTheVehicle() throws Exception {
        Reader reader = new Reader(enumReaderType.SINOCASTEL, "IDD-213", "00:11:22:33:44:BB");
        reader.start();
        BluetoothGattCharacteristic notify = connect(reader);
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);
        List<Intent> jumps = java.util.Collections.synchronizedList(new ArrayList<>());
        reader.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                jumps.add(intent);
            }
        }, new android.content.IntentFilter(ECMService.filterOdometerMalfunction));

        // The first common command leaves whole, in 20-byte pieces, before any other
        String first = enumReaderType.SINOCASTEL.GetCommonCommands().get(0) + "\r\n";
        // Waits until the log holds at least as many written bytes as the first command.
        Reader.waitFor("the query is written", () -> written().length() >= first.length());
        // Only the prefix is compared, so later writes don't matter, but nothing may come before
        // the first command.
        assertEquals(first, written().substring(0, first.length()));

        String reply = "$$0,QI,04,A05,20,A06,2.4,A09,250123400,A10,8.5,*";
        reply(gatt, notify, reply);
        // The list is copied before looping because the receiver may add to it meanwhile.
        Reader.waitFor("the reply line is logged", () -> {
            for (Intent i : new ArrayList<>(reader.vehicleData))
                if (reply.equals(i.getStringExtra("data")) && i.getIntExtra("type", -1) == enumECMLogType.RAW_DATA.logID)
                    return true;
            return false;
        });
        Reader.waitFor("the odometer is read", () -> ECMService.currentVehicleInfo.getOdometer() > 0);
        // A09 is metres and the odometer is miles: 250123400 / 1609.344 ≈ 155419.48.
        assertEquals(250123400 / 1609.344, ECMService.currentVehicleInfo.getOdometer(), 0.01);
        // A05 of 20 reads as Diesel.
        assertEquals("Diesel", ECMService.currentVehicleInfo.getFuelType());
        assertEquals(2.4, ECMService.currentVehicleInfo.getEngineCapacity(), 0.001);
        // The first odometer reading has no earlier one to jump from.
        assertTrue("the first reading is no odometer jump", jumps.isEmpty());

        // A field that doesn't parse, and a reply that isn't a QI reply, leave the vehicle as it was
        reply(gatt, notify, "$$0,QI,02,A09,--,A05,90,*");
        reply(gatt, notify, "$$0,PIDT,01,A09,100,*");
        reply(gatt, notify, "$$0,QI,01,A06,3.0,*");
        Reader.waitFor("the last reply is read", () -> ECMService.currentVehicleInfo.getEngineCapacity() == 3.0);
        assertEquals(250123400 / 1609.344, ECMService.currentVehicleInfo.getOdometer(), 0.01);
        assertEquals("Diesel", ECMService.currentVehicleInfo.getFuelType());

        // 300 km more in one reading is a jump
        reply(gatt, notify, "$$0,QI,01,A09,250423400,*");
        // Exactly one broadcast, since the earlier readings raised none.
        Reader.waitFor("the jump is reported", () -> jumps.size() == 1);
    }

    /** What the service has written to the reader so far, as its write log tells it. */
    private static String written() {
        StringBuilder bytes = new StringBuilder();
        // Only messages holding " onCharacteristicWrite - " count; the text after the first " - "
        // is taken as the written bytes, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ECMService"))
            if (item.msg.contains(" onCharacteristicWrite - "))
                bytes.append(item.msg.substring(item.msg.indexOf(" - ") + 3));
        return bytes.toString();
    }
}
