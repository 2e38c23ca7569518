/*
 * Drives the CalAmp configuration screen against a scripted LMU on the reader's Bluetooth socket.
 * The reader reads the LMU's parameter table and VIN. Once the VIN arrives, the test opens the
 * screen, which shows the odometer in miles. On apply, the screen sends the new odometer back to
 * the LMU as an AT$APP PARAM write.
 */
package ecm;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tracking.solutions.framework.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class CalAmpConfigTest {

    // Index 2 of the LMU's table holds parameter 3, the odometer in metres
    private static String answer(String command) {
        // Only table indexes 0 and 2 are answered. The value at index 2, 1609344 m, is exactly
        // 1000 miles, which the screen shows as 1000.00. The single-index query for 2560,2 returns
        // the same value.
        switch (command) {
            case "AT$APP PARAM? 279,*": return command + "\r\n279,0,19\r\n279,2,19\r\nOK\r\n";
            case "AT$APP PARAM? 280,*": return command + "\r\n280,0,1\r\n280,2,3\r\nOK\r\n";
            case "AT$APP PARAM? 2560,*": return command + "\r\n2560,0,15000\r\n2560,2,1609344\r\nOK\r\n";
            case "AT$APP PARAM? 2560,2": return command + "\r\n2560,2,1609344\r\nOK\r\n";
            case "ativ": return "ativ\r\nVIN:1FTFW1ET5DFC10312\r\nOK\r\n";
        }
        // Any write to parameter 2560 gets OK; every other command gets ERROR.
        return command.startsWith("AT$APP PARAM 2560,") ? "OK\r\n" : "ERROR\r\n";
    }

    @Test
    public void showsTheOdometerAndApplyWritesTheNewOne() throws Exception {
        Reader reader = new Reader(enumReaderType.CALAMP, "LMU-3030", "00:11:22:33:44:C1");
        ECMService service = reader.start();
        Reader.waitFor("the socket is open", () -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected());
        SerialReader lmu = new SerialReader(service.bluetoothSocket, CalAmpConfigTest::answer);
        Reader.waitFor("the table is read", () -> "1FTFW1ET5DFC10312".equals(ECMService.currentVehicleInfo.getVINNumber()));

        ecm.calamp.ECMConfig screen = Robolectric.buildActivity(ecm.calamp.ECMConfig.class).setup().get();
        EditText odometer = screen.findViewById(R.id.txtOBDOdometer);
        Reader.waitFor("the odometer shows", () -> odometer.getText().toString().equals("1000.00"));

        odometer.setText("1200");
        screen.findViewById(R.id.btnApplyChange).performClick();
        // 1200 miles is 1,931,212.8 m. The test expects the whole metres, 1931212, written to
        // index 2.
        Reader.waitFor("the new odometer reaches the LMU", () -> lmu.commands.contains("AT$APP PARAM 2560,2,1931212"));
        assertTrue(screen.isFinishing());
    }
}
