/*
 * Drives the GenX 6 configuration screen against the simulated ELD from GenX6ReaderTest.connect.
 * On opening, the screen writes a query for setting 513 and keeps apply disabled until the ELD's
 * reply arrives. It shows the reply in miles. On apply, it saves the new odometer and clears the
 * device's config status.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gps.LocationService;
import settings.daSettings;
import tracking.solutions.framework.R;

import static ecm.genx6.ECMProcessor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenX6ConfigTest {

    @Test
    public void asksTheEldForItsOdometerAndApplySavesIt() throws Exception {
        Reader reader = new Reader(enumReaderType.GENX6, "GenX 6", "00:11:22:33:44:9A");
        reader.start();
        BluetoothGatt gatt = GenX6ReaderTest.connect(reader);
        Reader.waitFor("the ELD is up", () -> ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP);

        ecm.genx6.ECMConfig screen = Robolectric.buildActivity(ecm.genx6.ECMConfig.class).setup().get();
        // The query goes in two pieces, the second once the first is written
        Reader.waitFor("the query is written", () -> "=513\r".equals(new String(shadowOf(gatt).getLatestWrittenBytes())));
        assertFalse("no apply before the ELD's odometer", screen.findViewById(R.id.btnApplyChange).isEnabled());
        // 513=1609.344 is 1609.344 km, exactly 1000 mi, shown as 1000.00. The reply ends in CRLF
        // and two NULs, like the ELD's other replies.
        GenX6ReaderTest.notify(gatt, gatt.getService(RX_SERVICE_GENX2_UUID).getCharacteristic(RX_CHAR_GENX2_UUID), "513=1609.344\r\n\0\0".getBytes());
        EditText odometer = screen.findViewById(R.id.txtDerivedOdometer);
        Reader.waitFor("the odometer shows", () -> odometer.getText().toString().equals("1000.00"));

        odometer.setText("1200");
        screen.findViewById(R.id.btnApplyChange).performClick();
        assertTrue(screen.isFinishing());
        // 1200 mi is 1,931,212.8 m.
        assertEquals(1931212.8, LocationService.odometerGPS, 0.1);
        assertFalse(new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value).getJSONObject(0).getBoolean("DeviceConfigStatus"));
    }
}
