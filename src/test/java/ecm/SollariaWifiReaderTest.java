/*
 * Plays a Sollaria reader over Wi-Fi with a loopback server socket whose address is saved as
 * pref_ecmWifiAddress before the service starts. The service connects and reads one data line, and
 * the test checks the VehicleInfo fields and the ignition it set.
 */
package ecm;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import gps.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SollariaWifiReaderTest {

    @Test
    public void dataLinesFromTheReaderFillTheVehicle() throws Exception {
        Reader reader = new Reader(enumReaderType.SOLLARIA_WIFI, "SOLLARIA-0042", "00:00:00:00:00:00");
        // Port 0 takes any free port; a backlog of one is enough for the single connection.
        try (ServerSocket eld = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept at 15 s, so the server thread ends even if the service never connects.
            eld.setSoTimeout(15000);
            PreferenceManager.getDefaultSharedPreferences(reader.app).edit()
                    .putString("pref_ecmWifiAddress", "127.0.0.1:" + eld.getLocalPort()).apply();
            // The reader: it takes the connection and sends a data line
            Thread eldSide = new Thread(() -> {
                try (Socket link = eld.accept()) {
                    OutputStream out = link.getOutputStream();
                    out.write("Data: 1,1HGCM82633A004352,1500,88,12345.6,0,321.5,0,13.8,0,0,0,0,0,0,0\n".getBytes());
                    out.flush();
                    // Keeps the link open 3 s after the line before the socket closes.
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            });
            // Exceptions on this thread are ignored, so a failure shows up as the wait below
            // timing out.
            eldSide.start();
            reader.start();
            Reader.waitFor("the line is read", () -> ECMService.currentVehicleInfo.getRpm() == 1500);
            // join lets the server thread end before the server socket is closed.
            eldSide.join();
        }
        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        assertTrue("1HGCM82633A004352".equalsIgnoreCase(vehicle.getVINNumber()));
        assertEquals(54.68, vehicle.getSpeed(), 0.01);
        // 7671.2 is 12345.6 / 1.609344.
        assertEquals(7671.2, vehicle.getOdometer(), 0.1);
        assertEquals(321.5, vehicle.getEngineHours(), 0);
        assertEquals(13.8, vehicle.getBatteryVolts(), 0);
        assertEquals(1, vehicle.getIgnitionStatus());
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        assertTrue(!reader.vehicleData.isEmpty());
    }
}
