/*
 * Checks how trouble codes passed to VehicleInfo.setDtcSnapshot land in the DTCHistory table. Each
 * snapshot goes through a separate VehicleInfo instance, so the history is kept outside any single
 * vehicle object. The reads come in order: empty, then two codes, then one OBD-II code.
 */
package ecm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
public class DTCHistoryTest {

    private static DTCSnapshot snapshot(DTCCode... codes) {
        DTCSnapshot snapshot = new DTCSnapshot();
        snapshot.setDtcCodes(new ArrayList<>(Arrays.asList(codes)));
        return snapshot;
    }

    @Test
    public void codesOfAReadAreKeptOnceAnHourEvenAfterAnEmptyRead() throws Exception {
        new Reader(enumReaderType.GENX6, "GenX 6", "00:11:22:33:44:AA").start();
        DTCCode j1939 = new DTCCode();
        j1939.protocol = enumProtocol.J1939;
        j1939.spn = 100;
        j1939.fmi = 1;
        j1939.oc = 3;
        DTCCode j1708 = new DTCCode();
        j1708.protocol = enumProtocol.J1708;
        j1708.mid = 128;
        j1708.pid = 110;
        j1708.pidData = "0A 1F";

        // A reader reports its codes on each read, an empty list when there is none
        new VehicleInfo().setDtcSnapshot(snapshot());
        new VehicleInfo().setDtcSnapshot(snapshot(j1939, j1708));
        DTCCode later = new DTCCode();
        later.protocol = enumProtocol.OBDII;
        later.faultCode = "P0133";
        new VehicleInfo().setDtcSnapshot(snapshot(later));

        // Rows come sorted by key. The J1939 code keys as SPN then FMI, 100 and 1, with protocol 1
        // and 3 occurrences. The J1708 code keys as MID, PID and data without spaces, with
        // protocol 2 and occurrences 0. The later P0133 read adds no row.
        assertEquals("1001|1|3,1281100A1F|2|0", scalar("SELECT group_concat(DTCCode || '|' || Protocol || '|' || COALESCE(Occurrences, '')) FROM (SELECT * FROM DTCHistory ORDER BY DTCCode)"));
    }
}
