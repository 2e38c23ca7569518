/*
 * Stores one J1939 trouble code, dates it 45 days back and syncs it through SyncAgent. It then
 * picks a From date 60 days back on DTCDateSelector and checks DTCViewer lists exactly one code.
 * It also checks that an empty answer hides the list, and that a viewer opened with the agent
 * offline shows the no-internet layout. SyncStandIn serves the sync answers and is stopped after
 * each test.
 */
package ecm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import dataaccess.ConnectionManager;
import synchronization.SyncAgent;
import synchronization.SyncStandIn;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TroubleCodeScreensTest {

    /**
     * Made fresh in setUp; tearDown stops it even when the test fails.
     */
    private SyncStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new SyncStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void reportOfTheDatesPickedComesFromTheServer() throws Exception {
        // The queued answer names DTCHistory with the listed columns, rows where Uploaded = 0, run
        // on UPLOAD.
        standIn.queue("SyncObjects", "<SyncObjects ID=\"1\"><TableName>DTCHistory</TableName><MappedColumns>GUID,Protocol,SPN,FMI,DTCCode,Occurrences,UpdatedOn</MappedColumns>"
                + "<FilterToApply>Uploaded = 0</FilterToApply><ExecOrder>1</ExecOrder><ExecuteOn>UPLOAD</ExecuteOn><AfterDownload_ClassName></AfterDownload_ClassName></SyncObjects>");
        SyncAgent agent = standIn.startAgent();
        // ECMService is created but not started.
        Robolectric.buildService(ECMService.class).create();
        DTCCode code = new DTCCode();
        code.protocol = enumProtocol.J1939;
        code.spn = 100;
        code.fmi = 1;
        code.oc = 3;
        DTCSnapshot snapshot = new DTCSnapshot();
        snapshot.setDtcCodes(new ArrayList<>(Arrays.asList(code)));
        new VehicleInfo().setDtcSnapshot(snapshot);
        // Dated 45 days ago: out of the screen's default last 30 days, in the range the user picks
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, -45);
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // The UPDATE has no WHERE clause, so every DTCHistory row takes the date 45 days back, in
        // UTC as yyyy-MM-dd HH:mm:ss.
        cm.sqliteDBInstance.execSQL("UPDATE DTCHistory SET UpdatedOn = ?", new Object[]{stored.format(day.getTime())});
        // The waiter is made before the sync starts, so the finish broadcast can't be missed.
        SyncStandIn.Waiter finished = standIn.waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        agent.SyncNowInThread();
        finished.await();

        // The user picks a day 60 days ago, and a time, then shows the report
        DTCDateSelector selector = Robolectric.buildActivity(DTCDateSelector.class).setup().get();
        selector.findViewById(R.id.et_export_from).performClick();
        ShadowLooper.idleMainLooper();
        // The day was 45 days back; 15 more makes 60, so the stored date falls after the picked
        // From date.
        day.add(Calendar.DAY_OF_MONTH, -15);
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects, so the month passes through
        // unchanged.
        from.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog was confirmed as shown, so only the date was set.
        selector.findViewById(R.id.btnShowDTC).performClick();
        Intent report = shadowOf(selector).getNextStartedActivity();
        assertEquals(DTCViewer.class.getName(), report.getComponent().getClassName());

        DTCViewer viewer = Robolectric.buildActivity(DTCViewer.class, report).setup().get();
        ListView list = viewer.findViewById(R.id.lstDTC);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Waits for the adapter to be set and to hold one row.
        Reader.waitFor("the report is listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("1 " + viewer.getString(R.string.ecm_dtc_count), ((TextView) viewer.findViewById(R.id.lblDTCCount)).getText().toString());
        // A later answer without codes hides the earlier rows
        viewer.loadData(new JSONArray());
        assertEquals(View.GONE, list.getVisibility());

        // With the agent offline, a new viewer shows lyNoInternet.
        agent.isConnected = false;
        DTCViewer offline = Robolectric.buildActivity(DTCViewer.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.lyNoInternet).getVisibility());
    }
}
