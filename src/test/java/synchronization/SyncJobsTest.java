/*
 * Runs the sync agent end to end under Robolectric against a local sync server. Each test queues
 * rows or files on that server through a SyncStandIn, starts the agent as the app would and drives
 * a sync pass. It then checks the app's SQLite tables and the record the server kept for this
 * device. setUp builds a new SyncStandIn, with a new server in a new temp folder, for every test,
 * and tearDown stops it. Most tests wait for the agent's sync-finish broadcast or poll with a time
 * limit instead of sleeping a fixed time.
 */
package synchronization;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import binaries.beBinary;
import binaries.daBinaries;
import exceptions.ExceptionManager;
import general.MainReceiver;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import dataaccess.ConnectionManager;
import gps.LocationService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static synchronization.SyncStandIn.scalar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Holds the server, the logged-in app and the activity that the tests act through.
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

    /**
     * Builds one SyncObjects row as XML: the table to sync, its mapped columns, a filter, DOWNLOAD
     * or UPLOAD, and an optional after-download class name. The id is also used as ExecOrder, so
     * objects run in the order they are numbered. For example, syncObject(2, "Settings", ...)
     * gives ID 2 and ExecOrder 2.
     */
    private static String syncObject(int id, String table, String columns, String filter, String on, String afterDownload) {
        return "<SyncObjects ID=\"" + id + "\"><TableName>" + table + "</TableName><MappedColumns>" + columns
                + "</MappedColumns><FilterToApply>" + filter + "</FilterToApply><ExecOrder>" + id + "</ExecOrder><ExecuteOn>"
                + on + "</ExecuteOn><AfterDownload_ClassName>" + afterDownload + "</AfterDownload_ClassName></SyncObjects>";
    }

    @Test
    public void downloadWritesTheRowsAcksThemAndRunsScripts() throws Exception {
        // This is the same server under another host name. The Settings row below carries it as
        // REPORTURL, so the test can see the after-download class apply it to the app's REST URL.
        String newUrl = "http://localhost:" + standIn.server.getHttpPort() + "/";
        // SyncObjects are queued before startAgent so that the first sync, which startAgent waits
        // for, already knows which tables to pull.
        standIn.queue("SyncObjects", syncObject(1, "Users", "ID", "", "DOWNLOAD", ""));
        standIn.queue("SyncObjects", syncObject(2, "Settings", "GUID", "", "DOWNLOAD", "settings.SettingDownloadProcessor"));
        standIn.queue("Users", "<Users ID=\"7\"><CompanyID>3</CompanyID><FirstName>Ana</FirstName><Login>ana</Login><TimeZone>UTC</TimeZone></Users>");
        standIn.queue("Settings", "<Settings GUID=\"srv-1\"><SettingID>REPORTURL</SettingID><Value>" + newUrl + "</Value></Settings>");
        standIn.queue("Vehicles", "<Vehicles ID=\"2\"><Plate>ABC-12</Plate></Vehicles>"); // no such table here: asked for again
        standIn.queue("Companies", "<Companies><ID>3</ID><Name>Acme</Name></Companies>"); // a row without keys
        // The script's command of type 6 carries 10600, which the asserts expect to end up in
        // LocationService.Settings.ServerPort.
        standIn.queue("Scripts", "<Scripts GUID=\"c-1\"><CommandTypeID>6</CommandTypeID><Command>10600</Command><CommandGUID>c-1</CommandGUID></Scripts>");

        // Returns only after the agent's first sync has broadcast its finish, so every row queued
        // above has been handled.
        standIn.startAgent();

        assertEquals("Ana", scalar("SELECT FirstName FROM Users WHERE ID = ?", "7"));
        assertEquals("settings.SettingDownloadProcessor", scalar("SELECT AfterDownload_ClassName FROM SyncObjects WHERE TableName = ?", "Settings"));
        assertEquals(newUrl, standIn.app.coreAppInfo.GetRestUrl());
        assertEquals(10600, LocationService.Settings.ServerPort);
        // The Companies row has no key attributes, yet it is still written and can be found by its
        // ID element.
        assertEquals("Acme", scalar("SELECT Name FROM Companies WHERE ID = ?", "3"));
        // Exactly one row stays queued for this device: the Vehicles row, which the app has no
        // table for.
        assertEquals(1, standIn.device().getInt("Queued"));
    }

    @Test
    public void uploadSendsTheListedTablesAndMarksTheRows() throws Exception {
        // There are two UPLOAD objects: MobileActions, limited to rows with Uploaded = 0, and
        // ExceptionsLog, which has no filter.
        standIn.queue("SyncObjects", syncObject(1, "MobileActions", "GUID,AppID,CompanyID,UserID,DeviceID,ActionID,JSONAction,UpdatedOn", "Uploaded = 0", "UPLOAD", ""));
        standIn.queue("SyncObjects", syncObject(2, "ExceptionsLog", "GUID,DeviceID,Method,ClassName,Message,UpdatedOn", "", "UPLOAD", ""));
        // The agent is started first, so the rows created below are sent by the explicit sync and
        // not by the start-up one.
        SyncAgent agent = standIn.startAgent();

        beMobileActionRow();
        ExceptionManager.SaveExceptionLog("Job", "SyncJobsTest", new Exception("boom"));
        // On Wi-Fi the exceptions go too
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The receiver is called directly instead of through a broadcast, so it runs on this
        // thread before the sync starts.
        new MainReceiver().onReceive(standIn.app, new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifi));

        // The waiter is registered before the sync starts, so a finish broadcast that comes
        // quickly is not missed.
        SyncStandIn.Waiter finished = standIn.waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        agent.SyncNowInThread();
        finished.await();

        // Every uploaded record the server logged is scanned, and the flags are OR-ed together, so
        // the order of uploads does not matter.
        JSONArray uploaded = standIn.device().getJSONArray("Uploaded");
        boolean action = false, exception = false;
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject row = uploaded.getJSONObject(i);
            action |= row.getString("Table").equals("MobileActions") && row.getJSONObject("Keys").getString("GUID").equals("ma-1");
            exception |= row.getString("Table").equals("ExceptionsLog") && row.getJSONObject("Columns").getString("Message").equals("boom");
        }
        assertTrue(action);
        assertTrue(exception);
        // A sent MobileActions row is kept and flagged Uploaded = 1.
        assertEquals("1", scalar("SELECT Uploaded FROM MobileActions WHERE GUID = ?", "ma-1"));
        // A sent ExceptionsLog row is deleted instead.
        assertEquals("0", scalar("SELECT COUNT(*) FROM ExceptionsLog"));
    }

    @Test
    public void losingTheNetworkPausesTheAgentAndWifiResumesIt() throws Exception {
        SyncAgent agent = standIn.startAgent();
        // The agent is STARTED here because SyncStandIn switched DEFAULT_SYNC_STARTED on before
        // login.
        assertEquals(beSyncInfo.enumSyncStatus.STARTED, agent.SYNCSTATUS);
        ConnectivityManager connectivity = (ConnectivityManager) standIn.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected and no network is left active, so the
        // receiver finds no connection at all.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        standIn.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast is delivered on the main looper, so the looper must be idled
        // before SYNCSTATUS is read.
        ShadowLooper.idleMainLooper();
        assertEquals(beSyncInfo.enumSyncStatus.PAUSED, agent.SYNCSTATUS);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is made the active network before its broadcast is sent, so the receiver sees a
        // connection when it handles it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Resumed, the agent syncs at once
        SyncStandIn.Waiter finished = standIn.waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        standIn.app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifi));
        finished.await();
        assertEquals(beSyncInfo.enumSyncStatus.STARTED, agent.SYNCSTATUS);
        // Besides resuming the agent, the receiver records the Wi-Fi state as an app attribute.
        assertEquals(true, standIn.app.GetAttribute("WiFiEnabled"));
    }

    @Test
    public void progressDialogFollowsADownloadAndClosesAtItsEnd() throws Exception {
        standIn.queue("SyncObjects", syncObject(1, "Users", "ID", "", "DOWNLOAD", ""));
        SyncAgent agent = standIn.startAgent();
        // The four rows are queued after startAgent, so the first sync does not take them and the
        // dialog counts exactly these four.
        for (int id = 1; id <= 4; id++)
            standIn.queue("Users", "<Users ID=\"" + id + "\"><CompanyID>3</CompanyID><FirstName>Driver " + id + "</FirstName></Users>");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set as the active network, which the dialog's network label is expected to
        // report as Wifi.
        shadowOf((ConnectivityManager) standIn.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        // As an app module shows it
        ProgressDialogSync dialog = ProgressDialogSync.show(standIn.screen, "Downloading");
        // Lets the dialog finish showing before it is handed to the agent.
        ShadowLooper.idleMainLooper();
        // The agent reports progress to this callback and sets it back to null at the end, which
        // the last assert checks.
        agent.syncProgressCallback = dialog;
        SyncStandIn.Waiter finished = standIn.waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        agent.SyncNowInThread();
        finished.await();
        ShadowLooper.idleMainLooper();

        // Four rows downloaded of four gives "4/4", and 4/4 as a percentage with two decimals
        // gives "100.00%".
        assertEquals("4/4", text(dialog, tracking.solutions.framework.R.id.progressBarCount));
        assertEquals("100.00%", text(dialog, tracking.solutions.framework.R.id.progressBarPorcent));
        assertEquals("Network: Wifi", text(dialog, tracking.solutions.framework.R.id.txtNetworkType));
        // Only the format of the rate is checked, because its value depends on timing.
        assertTrue(text(dialog, tracking.solutions.framework.R.id.txtSyncInfo).matches("Down: \\d+\\.\\d\\d Kbps"));
        assertFalse(dialog.isShowing());
        assertEquals(null, agent.syncProgressCallback);
    }

    /**
     * Reads the text of the dialog's TextView with the given id.
     */
    private static String text(ProgressDialogSync dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    // The run the timer makes, once the one the agent started with is over
    private static void syncBinaries(SyncAgent agent) throws InterruptedException {
        // SyncBinaries answers PROCESSISRUNNING while another run is under way, so this polls
        // every 20 ms until it gets any other result. There is no time limit.
        while (agent.SyncBinaries() == beSyncResult.enumSyncResult.PROCESSISRUNNING)
            Thread.sleep(20);
    }

    /**
     * Saves MobileActions row ma-1 for this device through the app's own data access. It must
     * still match the Uploaded = 0 filter when the sync runs.
     */
    private void beMobileActionRow() {
        beMobileAction action = new beMobileAction();
        action.GUID = "ma-1";
        action.AppID = 45;
        action.UserID = 7;
        action.DeviceID = standIn.deviceId();
        action.ActionID = 8;
        action.JSONAction = "{}";
        new daMobileActions().CreateMobileAction(action);
    }

    @Test
    public void appInfoStoresTheServerDate() throws Exception {
        standIn.startAgent();
        // The first sync stores the server's clock in seconds as ServerUnixTime. A 60 s tolerance
        // allows for the time the test takes.
        long serverDate = standIn.app.GetAttributeAsLong("ServerUnixTime");
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - serverDate) < 60);
    }

    @Test
    public void trackingGoesOverUdpAndIsMarkedSent() throws Exception {
        SyncAgent agent = standIn.startAgent();
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // The message holds a [MESSAGEID] placeholder. The assert below expects the sent line to
        // carry the row's own ID in its place.
        cm.sqliteDBInstance.execSQL("INSERT INTO Tracker (EventID, Latitude, Longitude, Provider, CreatedOn, Message) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{1, 19.4, -99.1, 0, "2026-12-18 12:00:00", "42," + standIn.deviceId() + ",1,19.4,-99.1,0,0,5,1797000000,0,0,1,,0,90,[MESSAGEID],0,7,0"});

        // Sends pending Tracker rows over UDP to the port that SyncStandIn put in pref_serverPort.
        agent.SyncUDP();

        // The table holds a single row, so these queries need no WHERE.
        assertEquals("1", scalar("SELECT Uploaded FROM Tracker"));
        String id = scalar("SELECT ID FROM Tracker");
        assertEquals("42," + standIn.deviceId() + ",1,19.4,-99.1,0,0,5,1797000000,0,0,1,,0,90," + id + ",0,7,0",
                standIn.device().getJSONArray("Tracking").getString(0));
    }

    @Test
    public void binaryToDownloadLandsInTheBinariesFolder() throws Exception {
        byte[] picture = {1, 2, 3, 4, 5};
        // Puts the file on the server under the GUID b-1, where the binaries run is expected to
        // fetch it.
        standIn.putFile("files/BINARY/b-1", picture);
        standIn.queue("Binaries", "<Binaries GUID=\"b-1\"><CompanyID>3</CompanyID><TypeID>2</TypeID><Entity>1</Entity><EntityGUID>e-1</EntityGUID>"
                + "<FileName>b-1.jpg</FileName><Exported>1</Exported><ToDownload>1</ToDownload><Attempts>0</Attempts><IsDeleted>0</IsDeleted><CreatedOn>1</CreatedOn><CreatedBy>7</CreatedBy></Binaries>");
        SyncAgent agent = standIn.startAgent();

        syncBinaries(agent);

        assertEquals("0", scalar("SELECT ToDownload FROM Binaries WHERE GUID = ?", "b-1"));
        File local = new File(scalar("SELECT LocalPath FROM Binaries WHERE GUID = ?", "b-1"));
        // The local file is named by FileName, not by GUID, inside the binaries folder.
        assertEquals(Registry.BINARIES_FOLDER + "b-1.jpg", local.getPath());
        assertArrayEquals(picture, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void pictureIsUploadedToS3AndMarkedExported() throws Exception {
        SyncAgent agent = standIn.startAgent();
        byte[] picture = {9, 8, 7, 6};
        // The picture is written before its row is saved, so LocalPath already points at a real
        // file when the binaries run reads it.
        File file = new File(Registry.BINARIES_FOLDER, "p-1.jpg");
        Files.write(file.toPath(), picture);
        beBinary binary = new beBinary();
        binary.GUID = "p-1";
        binary.CompanyID = 3;
        binary.LocalPath = file.getPath();
        binary.TypeID = beBinary.enumBinaryType.fromInteger(2);
        binary.Entity = 1;
        binary.EntityGUID = "e-1";
        binary.FileName = "p-1.jpg";
        new daBinaries().SaveBinary(binary);

        syncBinaries(agent);
        // Android runs the transfer service that TransferUtility starts
        Intent transfer = standIn.startedService(TransferService.class);
        // Builds the service from the start intent that TransferUtility asked for and runs one
        // start command, which drives the upload.
        Robolectric.buildService(TransferService.class, transfer).create().startCommand(0, 1);
        // Polls for up to 20 s until Exported reads 1, idling the main looper each round so that
        // posted work runs.
        long end = System.currentTimeMillis() + 20000;
        while (!"1".equals(scalar("SELECT Exported FROM Binaries WHERE GUID = ?", "p-1")) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals("1", scalar("SELECT Exported FROM Binaries WHERE GUID = ?", "p-1"));
        // The server keeps S3 objects as files under the bucket name, and this picture is expected
        // under Pictures/ with its FileName.
        assertArrayEquals(picture, Files.readAllBytes(standIn.file(Registry.AWSRepository.bucketName() + "/Pictures/p-1.jpg").toPath()));
    }
}
