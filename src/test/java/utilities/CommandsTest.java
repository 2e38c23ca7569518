/*
 * Tests push command handling end to end. Each message goes through GCMReceiver, then the
 * GCMNotification service is built from the start it asked for and run until it stops itself. The
 * tests then check the settings, database rows, services and dialogs that the command changed. A
 * command travels as JSON in msg, with cmd and val, and its GUID goes in title; a GUID that was
 * already processed is not run again. SyncStandIn supplies the logged-in app and the sync server,
 * so commands that sync, upload or update reach a real HTTP endpoint.
 */
package utilities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import ecm.ECMService;
import general.GCMNotification;
import general.GCMReceiver;
import general.Registry;
import gps.LocationService;
import log.LogPublisher;
import settings.beSetting;
import settings.daSettings;
import synchronization.SyncAgent;
import synchronization.SyncStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private SyncStandIn standIn;
    private Registry app;

    @Before
    public void setUp() throws Exception {
        standIn = new SyncStandIn();
        app = standIn.app;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** A push message as GCM delivers it: GCMReceiver, then GCMNotification's work. */
    private void deliver(Intent message) throws Exception {
        // Sets the action GCM delivers with before the receiver sees the message. The receiver
        // hands the work to GCMNotification, which runs next.
        new GCMReceiver().onReceive(app, message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        runNotificationService();
    }

    // Android runs the work GCMNotification was given
    private void runNotificationService() throws Exception {
        // Building the service from the start the receiver asked for is what makes the work run.
        Intent work = standIn.startedService(GCMNotification.class);
        org.robolectric.android.controller.ServiceController<GCMNotification> controller =
                Robolectric.buildService(GCMNotification.class, work).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the service to call stopSelf, which marks the end of its work.
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // Once it stopped itself, Android destroys it and its worker thread ends
        controller.destroy();
        // Runs whatever the work posted to the main looper, such as toasts and dialogs.
        ShadowLooper.idleMainLooper();
    }

    private void push(int cmd, String val, String guid) throws Exception {
        deliver(new Intent().putExtra("typ", "0").putExtra("title", guid)
                .putExtra("msg", new JSONObject().put("cmd", cmd).put("val", val).toString()));
    }

    @Test
    public void pushRegistersItsTokenAndNotificationsArePosted() throws Exception {
        // The token the app got for this install at login reaches the server
        long end = System.currentTimeMillis() + 10000;
        // The token reaches the server some time after login, so the device record is polled for
        // up to 10 s.
        while (standIn.device().isNull("Token") && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("GCMToken", null), standIn.device().getString("Token"));

        // A message whose expiry has passed is dropped
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // typ 1 is a plain notification. An exp set 60 s in the past makes it expired, so nothing
        // is posted.
        deliver(new Intent().putExtra("typ", "1").putExtra("title", "Dispatch").putExtra("msg", "Load 41 is late")
                .putExtra("exp", String.valueOf(System.currentTimeMillis() / 1000L - 60)));
        assertNull(shadowOf(notifications).getNotification(GCMNotification.iNotificationId));
        deliver(new Intent().putExtra("typ", "1").putExtra("title", "Dispatch").putExtra("msg", "Load 42 is ready"));
        // Every notification uses the same id, so this reads the latest one.
        assertEquals("Load 42 is ready", shadowOf(notifications).getNotification(GCMNotification.iNotificationId).extras.getString("android.text"));

        // Command 1 carries a whole notification as its val. It is posted only after
        // GCMNotification runs once more, hence the extra run.
        push(1, new JSONObject().put("typ", "1").put("title", "Office").put("msg", "Call the office").toString(), "n-1");
        runNotificationService();
        assertEquals("Call the office", shadowOf(notifications).getNotification(GCMNotification.iNotificationId).extras.getString("android.text"));
    }

    @Test
    public void settingCommandsChangeWhatTheySay() throws Exception {
        // Each command below is checked by one assert: the server IP, the port, toast logging, a
        // raw SQL insert, accelerometer use, ECM motion and the SMS test toast.
        push(5, "127.0.0.9", "s-1");
        push(6, "20000", "s-2");
        push(4, "1", "s-3");
        push(0, "INSERT INTO POIs (Entity, EntityID, Latitude, Longitude) VALUES (5, 78, 19.4, -99.1)", "s-4");
        push(8, "0", "s-5");
        push(21, "1", "s-6");
        push(9, "hello", "s-7");

        assertEquals("127.0.0.9", LocationService.Settings.ServerIP);
        assertEquals("127.0.0.9", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_serverIP", ""));
        assertEquals(20000, LocationService.Settings.ServerPort);
        assertTrue(LogPublisher.showToast);
        assertEquals("78", scalar("SELECT EntityID FROM POIs"));
        assertFalse(LocationService.Settings.UseAccelerometerWhenAvailable);
        assertEquals("1", new daSettings().GetDeviceSetting("ECMMOTIONENABLED").Value);
        assertTrue(app.GetAttributeAsBoolean("ecmMotionEnabled"));
        assertEquals("Testing SMS receiver: hello", ShadowToast.getTextOfLatestToast());
        // showToast is static, and Robolectric keeps statics between tests, so it is reset here.
        LogPublisher.showToast = false;
    }

    @Test
    public void trackingOnStartsTheTracker() throws Exception {
        // Tracking is forced off and earlier service starts are cleared, so any LocationService
        // start found after the push comes from this command.
        LocationService.Settings.TrackingOn = false;
        shadowOf(app).clearStartedServices();
        push(7, "1", "t-1");
        assertTrue(LocationService.Settings.TrackingOn);
        assertNotNull(standIn.startedService(LocationService.class));
    }

    @Test
    public void processedCommandDoesNotRunAgainAndUnknownOnesSaySo() throws Exception {
        // The same GUID is sent twice. The second push is skipped, so the first IP stays.
        push(5, "127.0.0.2", "d-1");
        push(5, "127.0.0.3", "d-1");
        assertEquals("127.0.0.2", LocationService.Settings.ServerIP);

        push(22, "x", "d-2");
        // An unknown command number only reports through a toast that it is not implemented.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is not implemented"));
    }

    @Test
    public void logoutClearsTheLoginAndRelaunches() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // Logging out is recorded as a MobileActions row with ActionID 2, removes the LoggedIn
        // preference and relaunches MainActivity.
        push(2, "7", "l-1");

        assertEquals("2", scalar("SELECT ActionID FROM MobileActions"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LoggedIn"));
        assertEquals(-1, app.GetAttributeAsInt("UserID"));
        assertEquals("general.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coDriverLogoutNamesTheCoDriver() throws Exception {
        // A co-user 9 is logged in. Command 12 logs the co-user out only when its value names that
        // co-user, so 8 leaves CoUserID at 9.
        app.LoggedInCoUser(9, 9, "token-9");
        push(12, "8", "c-1");
        assertEquals(9, app.GetAttributeAsInt("CoUserID"));

        push(12, "9", "c-2");
        assertEquals(-1, app.GetAttributeAsInt("CoUserID"));
        // The co-user logout is recorded as a MobileActions row with ActionID 6.
        assertEquals("6", scalar("SELECT ActionID FROM MobileActions"));
    }

    @Test
    public void unlinkAndDeleteDatabaseActOnThisDeviceOnly() throws Exception {
        // This device is linked to unit 12. Only the value ending in 12 removes the login; the one
        // ending in 13 leaves it.
        app.SetUnitID(12);
        push(19, "7,13", "u-1");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("LoggedIn"));
        push(19, "7,12", "u-2");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LoggedIn"));

        // Command 100 carries a device ID. Another device's ID leaves the database as it is, while
        // this device's ID leaves no MobileActions row.
        push(100, "another-device", "x-1");
        assertNotNull(scalar("SELECT GUID FROM MobileActions"));
        push(100, app.GetDeviceID(), "x-2");
        assertNull(scalar("SELECT GUID FROM MobileActions"));
    }

    @Test
    public void appCommandGoesToTheAppsCommandProcessor() throws Exception {
        push(10, "open-form", "a-1");
        // The command is stored in Commands and marked Processed = 1 once it has been passed on.
        assertEquals("1", scalar("SELECT Processed FROM Commands WHERE CommandGUID = ?", "a-1"));
    }

    @Test
    public void ecmCommandsDriveTheReaderService() throws Exception {
        // Saves one selected OBD device, as a JSON list under OBD_DEVICES, for the reader service
        // to use.
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(new JSONObject()
                .put("DeviceID", "00:11:22:33:44:55").put("Name", "CalAmp").put("DeviceTypeID", 5).put("IsSelected", 1)
                .put("DeviceType", "CalAmp").put("DeviceAlias", "Truck")).toString()));
        // The reader on, as another app's ApplicationInfo sets it
        app.coreAppInfo.ENABLED_ECM_READER = true;
        // Asks for the reader service. The start it records is then built and awaited until the
        // service reports STARTED.
        app.StartBluetoothService();
        ECMService ecm = Robolectric.buildService(ECMService.class, standIn.startedService(ECMService.class)).create().startCommand(0, 1).get();
        awaitStatus(ecm, ECMService.enumServiceStatus.STARTED);

        // Command 11 with 1 leaves a running reader STARTED, and with 0 it is STOPPED as soon as
        // the push is handled.
        push(11, "1", "e-1");
        assertEquals(ECMService.enumServiceStatus.STARTED, ecm.SERVICESTATUS);
        push(11, "0", "e-2");
        assertEquals(ECMService.enumServiceStatus.STOPPED, ecm.SERVICESTATUS);
        push(11, "1", "e-6");
        // Advancing the main looper clock by 3 s lets the delayed start work run before the status
        // is awaited.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        awaitStatus(ecm, ECMService.enumServiceStatus.STARTED);
        push(11, "0", "e-7");

        // Command 23 brings the reader, stopped just before, back up after the same 3 s delay.
        push(23, "1", "e-3");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        awaitStatus(ecm, ECMService.enumServiceStatus.STARTED);

        // Command 17 turns on the reader's log.
        push(17, "5", "e-4");
        assertTrue(ECMService.isLogEnabled());

        app.SetUnitID(12);
        // The value carries unitID and vinNumber. unitID matches the linked unit 12, and the VIN
        // is saved in preferences.
        push(20, new JSONObject().put("unitID", 12).put("vinNumber", "1HGCM82633A004352").toString(), "e-5");
        assertEquals("1HGCM82633A004352", PreferenceManager.getDefaultSharedPreferences(app).getString("LinkUnitVINNumber", ""));
    }

    /**
     * Polls up to 10 s while idling the looper, then asserts, so a timeout fails showing the last
     * status.
     */
    private static void awaitStatus(ECMService ecm, ECMService.enumServiceStatus status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ecm.SERVICESTATUS != status && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(status, ecm.SERVICESTATUS);
    }

    @Test
    public void forceSyncAndDiagRunTheSyncs() throws Exception {
        // An UPLOAD object for MobileActions, so the diagnostics action created below reaches the
        // server.
        standIn.queue("SyncObjects", "<SyncObjects ID=\"1\"><TableName>MobileActions</TableName><MappedColumns>GUID,ActionID,JSONAction,UpdatedOn</MappedColumns>"
                + "<FilterToApply>Uploaded = 0</FilterToApply><ExecOrder>1</ExecOrder><ExecuteOn>UPLOAD</ExecuteOn><AfterDownload_ClassName></AfterDownload_ClassName></SyncObjects>");
        SyncAgent agent = standIn.startAgent();
        // Queued after startAgent, so only the forced sync can bring this row down.
        standIn.queue("Users", "<Users ID=\"8\"><CompanyID>3</CompanyID><FirstName>Leo</FirstName><TimeZone>UTC</TimeZone></Users>");

        SyncStandIn.Waiter finished = standIn.waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        // Command 16 forces a sync, and the waiter registered beforehand catches its finish.
        push(16, "", "f-1");
        finished.await();
        assertEquals("Leo", scalar("SELECT FirstName FROM Users WHERE ID = ?", "8"));

        // The failure counters get known values, so the report can be checked; its Sync_UDP_Fails
        // must read 1.
        agent.SyncFails = 3;
        agent.SyncUDPFails = 1;
        // Command 18 leads to a diagnostics action, uploaded under the command's GUID in the sync
        // awaited next. The same Waiter is reused, since await clears it.
        push(18, new JSONObject().put("PARAMS", "ALLPARAMS").put("VIAEMAIL", "ops@example.com").toString(), "diag-1");
        finished.await();
        JSONObject diag = null;
        JSONArray uploaded = standIn.device().getJSONArray("Uploaded");
        // Finds the uploaded row whose key GUID is the command's and parses its JSONAction.
        // optString keeps rows without a GUID key from throwing.
        for (int i = 0; i < uploaded.length(); i++)
            if (uploaded.getJSONObject(i).getJSONObject("Keys").optString("GUID").equals("diag-1"))
                diag = new JSONObject(uploaded.getJSONObject(i).getJSONObject("Columns").getString("JSONAction"));
        assertEquals("ops@example.com", diag.getString("VIAEMAIL"));
        assertEquals(app.GetDeviceID(), diag.getString("DeviceID"));
        assertEquals(1, diag.getInt("Sync_UDP_Fails"));
    }

    @Test
    public void logsAndDatabaseBecomeBinariesAndAreSent() throws Exception {
        SyncAgent agent = standIn.startAgent();
        org.robolectric.util.ReflectionHelpers.setStaticField(LocationService.class, "gpsAgent", null); // the tracker not running
        // Writes TestLog.txt so that the command pushed next has a log file to turn into a binary.
        Utilities.WriteLog("Test", "a line of the log", Utilities.enumLogType.CONNECTION_DATA, "TestLog");
        push(14, "", "b-1");
        push(15, "", "b-2");
        Utilities.WriteLog("Test", "a binaries line", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");
        push(24, "", "b-3");
        // Each of the three commands leaves exactly one Binaries row. One refers to TestLog.txt,
        // one is of entity 41, and one refers to SyncBinariesLog.txt.
        assertEquals("1", scalar("SELECT COUNT(*) FROM Binaries WHERE Entity = ? AND Ref1 = ?", "38", "TestLog.txt"));
        assertEquals("1", scalar("SELECT COUNT(*) FROM Binaries WHERE Entity = ?", "41"));
        assertEquals("1", scalar("SELECT COUNT(*) FROM Binaries WHERE Ref1 = ?", "SyncBinariesLog.txt"));

        // The binaries sync sends one a run, through the transfer service Android runs
        org.robolectric.android.controller.ServiceController<TransferService> transfers = null;
        long end = System.currentTimeMillis() + 30000;
        // Loops until no row has Exported 0 or 30 s have passed. Each round runs a binaries sync,
        // which sends one binary, then feeds every TransferService start to the service.
        while (!"0".equals(scalar("SELECT COUNT(*) FROM Binaries WHERE Exported = ?", "0")) && System.currentTimeMillis() < end) {
            while (agent.SyncBinaries() == synchronization.beSyncResult.enumSyncResult.PROCESSISRUNNING) Thread.sleep(20);
            Intent transfer;
            while ((transfer = standIn.startedService(TransferService.class)) != null) {
                // The service is created once and every later start goes to that same instance.
                if (transfers == null) transfers = Robolectric.buildService(TransferService.class, transfer).create();
                transfers.withIntent(transfer).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals("0", scalar("SELECT COUNT(*) FROM Binaries WHERE Exported = ?", "0"));
        // Three objects end up under Files in the bucket, one for each binary.
        assertEquals(3, standIn.file(Registry.AWSRepository.bucketName() + "/Files").list().length);
    }

    @Test
    public void updateDownloadsTheNewVersionAndInstallsIt() throws Exception {
        standIn.putFile("files/apps/app-2.apk", new byte[]{80, 75, 3, 4});
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // versionCode 1 is the version that is already running, as the final assert shows, so no
        // download is requested.
        push(3, new JSONObject().put("versionCode", 1).put("instalationFileURL", standIn.url + "files/apps/app-1.apk").toString(), "up-0");
        assertEquals(0, shadowOf(downloads).getRequestCount());

        push(3, new JSONObject().put("versionCode", 2).put("instalationFileURL", standIn.url + "files/apps/app-2.apk").toString(), "up-1");
        // Android's download manager: the first try fails, the second brings the file
        playDownload(downloads, 1, false);
        playDownload(downloads, 2, true);
        ShadowLooper.idleMainLooper();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The finished download raises an install offer with the new-version message.
        assertEquals(app.getString(tracking.solutions.framework.R.string.new_version_notification_msg), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the offer starts the package installer on the downloaded file.
        Intent install = shadowOf(standIn.screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).isFile());

        // The new version runs and reports itself
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AppVersion", 0).apply();
        app.InitializeApp(standIn.screen);
        assertEquals(1, standIn.device().getInt("VersionCode"));
    }

    // Plays the download manager's n-th request (ids go on between tests)
    private void playDownload(DownloadManager downloads, int n, boolean success) throws Exception {
        // Waits until the updater has made its n-th download request.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(downloads).getRequestCount() < n && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        java.util.Map<Long, DownloadManager.Request> requests = org.robolectric.util.ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowDownloadManager.class, "requestMap");
        // The n-th value of the shadow's static request map is taken as the n-th request.
        DownloadManager.Request request = new java.util.ArrayList<>(requests.values()).get(n - 1);
        // On success the file is fetched from the server and written to the destination the
        // request named, before its status is set.
        if (success)
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(),
                    SyncStandIn.read(new java.net.URL(shadowOf(request).getUri().toString()).openStream()).getBytes("ISO-8859-1"));
        shadowOf(request).setStatus(success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        Thread.sleep(1200); // the updater looks at its download once a second
        ShadowLooper.idleMainLooper();
    }
}
