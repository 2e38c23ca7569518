package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.UUID;

import settings.daSettings;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingBluetoothGatt.class})
public class SinocastelConfigTest {

    private static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic notify, String line) {
        byte[] bytes = (line + "\r\n").getBytes();
        for (int at = 0; at < bytes.length; at += 20) {
            notify.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    @Test
    public void readsTheSettingsAndApplyWritesThemOnceConnected() throws Exception {
        ShadowRecordingBluetoothGatt.received.reset();
        Reader reader = new Reader(enumReaderType.SINOCASTEL, "IDD-213", "00:11:22:33:44:B1");
        reader.start();
        Reader.waitFor("the reader is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        ecm.sinocastel.ECMConfig screen = Robolectric.buildActivity(ecm.sinocastel.ECMConfig.class).setup().get();
        Button apply = screen.findViewById(R.id.btnApplyChange);
        assertFalse(apply.isEnabled());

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

        Reader.waitFor("Apply is enabled once connected", apply::isEnabled);
        Reader.waitFor("the settings are asked for", () -> ShadowRecordingBluetoothGatt.text().contains("@@0,QI,05,A04,A05,A06,A09,A10,*\r\n"), 20);
        reply(gatt, notify, "$$0,QI,05,A04,2,A05,20,A06,2.4,A09,160934,A10,8.5,*");
        EditText odometer = screen.findViewById(R.id.txtOdometer);
        Reader.waitFor("they show", () -> odometer.getText().toString().equals("100.00"));
        assertEquals("2.4", ((EditText) screen.findViewById(R.id.txtEngineCapacity)).getText().toString());

        odometer.setText("1200.5");
        apply.performClick();
        // The clock stands still meanwhile, so the reader's own 3 s commands do not cut in
        Reader.waitFor("the new odometer is written in metres", () -> ShadowRecordingBluetoothGatt.text().contains(",A09,1932017,"), 0);
        reply(gatt, notify, "$$0,SI,0,*");
        Reader.waitFor("the screen closes", screen::isFinishing);
        assertFalse(new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value).getJSONObject(0).optBoolean("DeviceConfigStatus", true));
    }
}
