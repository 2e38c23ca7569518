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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinocastelReaderTest {

    /** The reader's service as it connects; returns the characteristic its replies come on. */
    static BluetoothGattCharacteristic connect(Reader reader) throws Exception {
        Reader.waitFor("the reader is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(write);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return notify;
    }

    /** A reply line, in 20-byte notifications. */
    static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic notify, String line) {
        byte[] bytes = (line + "\r\n").getBytes();
        for (int at = 0; at < bytes.length; at += 20) {
            notify.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    @Test
    public void commandsGoOutAndReplyLinesComeBackAsRawData() throws Exception {
        Reader reader = new Reader(enumReaderType.SINOCASTEL, "IDD-213", "00:11:22:33:44:BB");
        reader.start();
        BluetoothGattCharacteristic notify = connect(reader);
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);

        // The first common command leaves in 20-byte pieces; the last piece is its end
        byte[] first = (enumReaderType.SINOCASTEL.GetCommonCommands().get(0) + "\r\n").getBytes();
        Reader.waitFor("the query is written", () -> Arrays.equals(Arrays.copyOfRange(first, (first.length - 1) / 20 * 20, first.length), shadowOf(gatt).getLatestWrittenBytes()));

        String reply = "$$0,QI,05,A04,2,A05,20,A06,2.4,A09,160934,A10,8.5,*";
        reply(gatt, notify, reply);
        Reader.waitFor("the reply line is logged", () -> {
            for (Intent i : new ArrayList<>(reader.vehicleData))
                if (reply.equals(i.getStringExtra("data")) && i.getIntExtra("type", -1) == enumECMLogType.RAW_DATA.logID)
                    return true;
            return false;
        });
        assertEquals("@@0,SI,10,*\r\n", ((ecm.sinocastel.ECMProcessor) reader.service.readerInfo.ECMProcessor).getCustomCommand("@@0,SI,10,*"));
    }
}
