/*
 * Checks that a CalAmp reader fills the shared vehicle from an LMU scripted through SerialReader.
 * The reader opens its socket and queries the parameter table, then the VIN. The test waits for
 * the VIN, the last answer, and then checks the decoded values, the first command sent, and the
 * connectivity and vehicle-data broadcasts the reader recorded.
 */
package ecm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gps.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class CalAmpReaderTest {

    // The LMU answers AT$APP PARAM? queries with its parameter table, then the values, then its VIN
    private static String answer(String command) {
        // Each reply echoes the command, then gives lines of number,index,value with CRLF endings,
        // then OK. The value 1609344 m at index 2 of 2560 is the 1000 mi odometer asserted below.
        switch (command) {
            case "AT$APP PARAM? 279,*":
                return command + "\r\n279,0,19\r\n279,1,19\r\n279,2,19\r\n279,3,19\r\n279,4,19\r\n279,5,19\r\nOK\r\n";
            case "AT$APP PARAM? 280,*":
                return command + "\r\n280,0,0\r\n280,1,1\r\n280,2,3\r\n280,3,14\r\n280,4,9\r\n280,5,37\r\nOK\r\n";
            case "AT$APP PARAM? 2560,*":
                return command + "\r\n2560,0,2500\r\n2560,1,15000\r\n2560,2,1609344\r\n2560,3,2\r\n2560,4,13800\r\n2560,5,1234\r\nOK\r\n";
            case "ativ":
                return "ativ\r\nVIN:1FTFW1ET5DFC10312\r\nOK\r\n";
        }
        // Any other command gets ERROR, so the reader must send exactly these strings.
        return "ERROR\r\n";
    }

    @Test
    public void parameterRepliesFillTheVehicle() throws Exception {
        Reader reader = new Reader(enumReaderType.CALAMP, "LMU-3030", "00:11:22:33:44:55");
        ECMService service = reader.start();
        Reader.waitFor("the socket is open", () -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected());
        SerialReader lmu = new SerialReader(service.bluetoothSocket, CalAmpReaderTest::answer);

        Reader.waitFor("the VIN is read", () -> "1FTFW1ET5DFC10312".equals(ECMService.currentVehicleInfo.getVINNumber()));
        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        assertEquals(55.92, vehicle.getSpeed(), 0.01);
        assertEquals(1500, vehicle.getRpm(), 0);
        assertEquals(1000, vehicle.getOdometer(), 0.01);
        assertEquals(13.8, vehicle.getBatteryVolts(), 0);
        assertEquals(1234, vehicle.getEngineHours(), 0);
        assertEquals(1, vehicle.getIgnitionStatus());
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        // The table query for 279 must be the first command the LMU sees.
        assertEquals("AT$APP PARAM? 279,*", lmu.commands.get(0));
        // The first recorded connectivity broadcast must carry connected set to true.
        // getBooleanExtra returns false if the extra is absent.
        assertTrue(reader.connectivity.get(0).getBooleanExtra("connected", false));
        assertTrue(!reader.vehicleData.isEmpty());
    }
}
