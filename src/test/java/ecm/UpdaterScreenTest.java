/*
 * Runs a firmware update from the ECM update screen against a reader connected over Bluetooth. A
 * first connection feeds one data line so the reader is live, and firmware is published. The
 * update button is then clicked and a second connection gets the same line. The test waits until a
 * message in the list mentions completion. The button must be disabled right after the click and
 * enabled again once the update has finished.
 */
package ecm;

import android.widget.Button;
import android.widget.ListView;

import com.sollaria.eldblelib.EldManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tracking.solutions.framework.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdaterScreenTest {

    @Test
    public void updateButtonRunsTheFirmwareUpdateAndIsOffMeanwhile() throws Exception {
        Reader reader = new Reader(enumReaderType.SOLLARIA_BLE, "Sollaria ELD", "00:11:22:33:44:EE");
        reader.start();
        String line = "Data: 1,1FTFW1ET5DFC10312,1500,88,12345.6,0,321.5,0,13.8,0,0,0,0,0,0,11\n";
        SollariaBleReaderTest.send(SollariaBleReaderTest.connect(reader, 0), line);
        // The data line carries 1500, so reading it back as rpm proves the reader parsed data
        // before the update begins.
        Reader.waitFor("the reader is up", () -> ECMService.currentVehicleInfo.getRpm() == 1500);
        Robolectric.buildService(synchronization.SyncAgent.class).create();
        EldManager.PublishFirmware(12);

        ECMUpdater screen = Robolectric.buildActivity(ECMUpdater.class).setup().get();
        Button update = screen.findViewById(R.id.btnUpdateECM);
        update.performClick();
        assertFalse(update.isEnabled());
        SollariaBleReaderTest.send(SollariaBleReaderTest.connect(reader, 1), line);

        ListView messages = screen.findViewById(R.id.lstUpdateMessages);
        Reader.waitFor("the update completes", () -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++)
                if (String.valueOf(messages.getAdapter().getItem(i)).contains("completed")) return true;
            return false;
        });
        assertTrue(update.isEnabled());
    }
}
