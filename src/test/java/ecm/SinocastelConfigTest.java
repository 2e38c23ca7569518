/*
 * Opens the Sinocastel config screen while the BLE link is still down, then connects it and checks
 * that Apply turns on, the settings are asked for and shown, the edited odometer is written back,
 * and the screen closes on the reader's answer. The saved reader is then marked as not configured.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import settings.daSettings;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingBluetoothGatt.class})
public class SinocastelConfigTest {

    @Test
    public void readsTheSettingsAndApplyWritesThemOnceConnected() throws Exception {
        // The write log is static and shared by every test; resetting keeps earlier writes out of
        // the contains checks.
        ShadowRecordingBluetoothGatt.received.reset();
        Reader reader = new Reader(enumReaderType.SINOCASTEL, "IDD-213", "00:11:22:33:44:B1");
        reader.start();
        Reader.waitFor("the reader is called", () -> !shadowOf(reader.device).getBluetoothGatts().isEmpty());
        ecm.sinocastel.ECMConfig screen = Robolectric.buildActivity(ecm.sinocastel.ECMConfig.class).setup().get();
        Button apply = screen.findViewById(R.id.btnApplyChange);
        assertFalse(apply.isEnabled());

        BluetoothGattCharacteristic notify = SinocastelReaderTest.connect(reader);
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(0);

        Reader.waitFor("Apply is enabled once connected", apply::isEnabled);
        // A step of 20 moves the clock slower than the default 100 ms per pass.
        Reader.waitFor("the settings are asked for", () -> ShadowRecordingBluetoothGatt.text().contains("@@0,QI,05,A04,A05,A06,A09,A10,*\r\n"), 20);
        SinocastelReaderTest.reply(gatt, notify, "$$0,QI,05,A04,2,A05,20,A06,2.4,A09,160934,A10,8.5,*");
        EditText odometer = screen.findViewById(R.id.txtOdometer);
        // A09 is in metres: 160934 / 1609.344 = 99.99997, shown to two places as 100.00.
        Reader.waitFor("they show", () -> odometer.getText().toString().equals("100.00"));
        assertEquals("2.4", ((EditText) screen.findViewById(R.id.txtEngineCapacity)).getText().toString());

        // Entered in the unit the screen showed: 1200.5 × 1609.344 = 1932017.47 metres, which the
        // write carries as 1932017.
        odometer.setText("1200.5");
        apply.performClick();
        // The clock stands still meanwhile, so the reader's own 3 s commands do not cut in
        Reader.waitFor("the new odometer is written in metres", () -> ShadowRecordingBluetoothGatt.text().contains(",A09,1932017,"), 0);
        // The SI answer is what lets the screen close.
        SinocastelReaderTest.reply(gatt, notify, "$$0,SI,0,*");
        Reader.waitFor("the screen closes", screen::isFinishing);
        // optBoolean defaults to true, so this passes only if DeviceConfigStatus is stored as
        // false.
        assertFalse(new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value).getJSONObject(0).optBoolean("DeviceConfigStatus", true));
    }
}
