/*
 * Keeps a copy of each characteristic value written to any shadowed GATT link, in order, then lets
 * Robolectric's own write run. The buffer is static, so it outlives each test and must be reset
 * first.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;

/** A BLE reader's link that keeps every byte written to it, in order. */
@Implements(BluetoothGatt.class)
public class ShadowRecordingBluetoothGatt extends ShadowBluetoothGatt {

    static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Locked because the service writes from its own thread while the test reads text().
        synchronized (received) {
            received.write(characteristic.getValue(), 0, characteristic.getValue().length);
        }
        return super.writeCharacteristic(characteristic);
    }

    static String text() {
        synchronized (received) {
            return received.toString();
        }
    }
}
