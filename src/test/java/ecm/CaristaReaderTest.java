/*
 * Scripts an ELM327-style OBD-II dongle and checks what the Carista reader decodes. Values come
 * from standard mode 01 replies, the VIN from mode 09, the protocol name from AT DP, and trouble
 * codes from mode 03. The test then checks that those codes are stored in DTCHistory. The dongle
 * answers only after the reader opens its socket.
 */
package ecm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class CaristaReaderTest {

    // An ELM327-style dongle: each reply echoes the command and ends with the > prompt
    private static String answer(String command) {
        switch (command) {
            case "ATSP0": return "ATSP0\rOK\r\r>";
            case "0902": return "0902\r014\r0: 49 02 01 31 46 54\r1: 46 57 31 45 54 35 44\r2: 46 43 31 30 33 31 32\r\r>";
            // The reader keeps the text after the comma with its leading space, as the asserted
            // protocol shows.
            case "AT DP": return "AT DP\rAUTO, ISO 15765-4 (CAN 11/500)\r\r>";
            // After 43, the count 02 is followed by 01 33 and 02 00, read as P0133 and P0200. The
            // zero bytes after them add no codes.
            case "03": return "03 \r00A \r0: 43 02 01 33 02 00\r1: 00 00 00 00 00 00\r\r>";
            // Load is 0x7F × 100 / 255 = 127 × 100 / 255 = 49.8 %.
            case "0104": return "0104\r41 04 7F\r\r>";
            // 0x7B − 40 = 83 °C, asserted as 181.4 °F.
            case "0105": return "0105\r41 05 7B\r\r>";
            // (0x1A × 256 + 0xF8) / 4 = 6904 / 4 = 1726 rpm.
            case "010C": return "010C\r41 0C 1A F8\r\r>";
            // 0x58 = 88 km/h, asserted as 54.68 mph.
            case "010D": return "010D\r41 0D 58\r\r>";
            case "010B": return "010B\r41 0B 65\r\r>";
            // 0x46 − 40 = 30 °C, asserted as 86 °F. Intake pressure 0x65 = 101 kPa.
            case "010F": return "010F\r41 0F 46\r\r>";
            case "0111": return "0111\r41 11 33\r\r>";
            // 0x35E8 = 13800 mV, which is 13.8 V.
            case "0142": return "0142\r41 42 35 E8\r\r>";
            case "012F": return "012F\r41 2F 80\r\r>";
        }
        // Any other command gets the ELM's ? reply followed by the prompt.
        return "?\r\r>";
    }

    @Test
    public void obdRepliesFillTheVehicleAndTroubleCodesAreKept() throws Exception {
        Reader reader = new Reader(enumReaderType.CARISTA, "Carista", "00:11:22:33:44:66");
        ECMService service = reader.start();
        Reader.waitFor("the socket is open", () -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected());
        new SerialReader(service.bluetoothSocket, CaristaReaderTest::answer);

        // In real time: the 2 s write timer and the reply chain share the dongle
        Reader.waitFor("the battery is read", () -> ECMService.currentVehicleInfo.getBatteryVolts() > 0, 20);
        VehicleInfo vehicle = ECMService.currentVehicleInfo;
        assertEquals("1FTFW1ET5DFC10312", vehicle.getVINNumber());
        assertEquals(" ISO 15765-4 (CAN 11/500)", vehicle.getDiagnosisProtocol());
        assertEquals(49.8, vehicle.getCalculatedEngineLoad(), 0.01);
        assertEquals(181.4, vehicle.getEngineCoolantTemp(), 0.01);
        assertEquals(1726, vehicle.getRpm(), 0);
        assertEquals(54.68, vehicle.getSpeed(), 0.01);
        assertEquals(101, vehicle.getIntakeMAP(), 0);
        assertEquals(86, vehicle.getIntakeAirTemp(), 0.01);
        assertEquals(13.8, vehicle.getBatteryVolts(), 0.001);
        assertEquals(1, vehicle.getIgnitionStatus());

        Reader.waitFor("the codes reach the vehicle", () -> vehicle.getDtcSnapshot() != null);
        assertEquals(2, vehicle.getDtcSnapshot().getDtcCodes().size());
        // Codes read over OBD-II are kept in DTCHistory under protocol 3, one row per code.
        assertEquals("P0133,P0200", scalar("SELECT group_concat(DTCCode) FROM (SELECT DTCCode FROM DTCHistory WHERE Protocol = ? ORDER BY DTCCode)", "3"));
    }
}
