/*
 * Drives the BlueLink configuration screen end to end. A simulated dongle connects through
 * BlueLinkReaderTest.connect, the screen shows the dongle's stored odometer in miles, and pressing
 * apply writes a new odometer into the dongle's configuration characteristic. The test then checks
 * what apply changes: the written bytes, the device's config status in the OBD_DEVICES setting,
 * the GPS odometer and a row in MobileActions.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import gps.LocationService;
import settings.daSettings;
import tracking.solutions.framework.R;

import static ecm.bluelink.ECMProcessor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
public class BlueLinkConfigTest {

    @Test
    public void showsTheDongleOdometerAndApplyRewritesIt() throws Exception {
        Reader reader = new Reader(enumReaderType.BLUE_LINK, "BlueLink 2042", "00:11:22:33:44:C2");
        reader.start();
        BluetoothGatt gatt = BlueLinkReaderTest.connect(reader);
        // The firmware value is the last read in the chain, so after this wait the stored odometer
        // is known before the screen opens.
        Reader.waitFor("the dongle is up", () -> "2.4.1".equals(ECMService.currentVehicleInfo.getFirmwareVersion()));

        ecm.bluelink.ECMConfig screen = Robolectric.buildActivity(ecm.bluelink.ECMConfig.class).setup().get();
        EditText odometer = screen.findViewById(R.id.txtOBDOdometer);
        // The settings value holds 321869 at offset 13, in 5 m units. That is 1,609,345 m, shown
        // as 1000.00 miles.
        Reader.waitFor("the odometer shows", () -> odometer.getText().toString().equals("1000.00"));

        odometer.setText("1200");
        screen.findViewById(R.id.btnApplyChange).performClick();
        assertTrue(screen.isFinishing());
        byte[] settings = gatt.getService(RX_SERVICE_BLUE_CONFIG_UUID).getCharacteristic(RX_CHAR_BLUE_CONFIG_UUID).getValue();
        // 1200 miles is 1,931,212.8 m, or 386242.56 units of 5 m. The test expects the whole part,
        // 386242, at offset 13.
        assertEquals(386242, ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN).getInt(13));
        assertFalse(new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value).getJSONObject(0).getBoolean("DeviceConfigStatus"));
        assertEquals(1931212.8, LocationService.odometerGPS, 0.1);
        assertEquals("1", scalar("SELECT COUNT(*) FROM MobileActions WHERE ActionID = ?", "9"));
    }
}
