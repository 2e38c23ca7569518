/*
 * Exercises the ECM service's timers on a BlueLink reader through Robolectric's Bluetooth shadows.
 * A connection attempt that is never answered is made again, and a dropped connection is opened
 * again. When the debug log period ends, its connection log file becomes a row in the Binaries
 * table and leaves the logs folder. The app is initialized first so its folders exist.
 */
package ecm;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import general.Registry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
public class ECMTimersTest {

    @Test
    public void timersReconnectAndTheDebugLogBecomesBinaries() throws Exception {
        Reader reader = new Reader(enumReaderType.BLUE_LINK, "BlueLink 2041", "00:11:22:33:44:CC");
        // The app's folders, as its start makes them
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Permissions are granted before InitializeApp runs with the activity.
        shadowOf(reader.app).grantPermissions(reader.app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        reader.app.InitializeApp(screen);
        ECMService service = reader.start();
        // The debug period is 2 × 60 × 1000 = 120000. The last wait below lasts until it runs out.
        service.StartTimer_Log(2 * 60 * 1000);

        // ECM_COMM_RECONNECTTIMEOUT: an attempt the reader never answers is made again
        Reader.waitFor("the reader is called", () -> shadowOf(reader.device).getBluetoothGatts().size() == 1);
        // A second GATT on the shadow device means a second connectGatt call, made with no
        // callback from the test.
        Reader.waitFor("it is called again after the time out", () -> shadowOf(reader.device).getBluetoothGatts().size() >= 2, 1000);

        // ECM_COMM_RECONNECT: a dropped link is set up again
        int calls = shadowOf(reader.device).getBluetoothGatts().size();
        BluetoothGatt gatt = shadowOf(reader.device).getBluetoothGatts().get(calls - 1);
        // Connected and then disconnected on the latest GATT plays a link that came up and then
        // dropped.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Reader.waitFor("the link is set up again", () -> shadowOf(reader.device).getBluetoothGatts().size() > calls, 1000);

        // ECM_LOG_DEBUG: when the debug time ends, its log files become binaries to send
        Reader.waitFor("the debug log ends", () -> !ECMService.isLogEnabled(), 1000);
        Reader.waitFor("its files are binaries", () -> "1".equals(scalar("SELECT COUNT(*) FROM Binaries WHERE Ref1 LIKE ?", "%ECMService_connection.txt")));
        // No file ending in the log's name may remain in the logs folder.
        assertEquals(0, new java.io.File(Registry.LOGS_FOLDER).list((d, n) -> n.endsWith("ECMService_connection.txt")).length);
    }
}
