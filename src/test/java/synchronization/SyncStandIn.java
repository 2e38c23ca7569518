/*
 * Builds, for one test, a local sync server in a temp folder and the Robolectric app logged in and
 * pointed at it. The REST, UDP and S3 addresses all go into the app's settings before login. It
 * then lets tests drive the app the way Android would, by picking out the service starts the app
 * asked for so they can be built. It also talks to the server over HTTP to queue rows, put files
 * and read back what a device sent. Waiter blocks until a broadcast arrives while keeping the main
 * looper running, and scalar reads single values from the app's database.
 */
package synchronization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import dataaccess.ConnectionManager;
import general.Registry;
import syncserver.SyncServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the sync server stand-in, and an app logged in and pointed at it. */
public class SyncStandIn {

    public final SyncServer server;
    public final Registry app;
    /**
     * This is the base REST address. It ends in a slash so that operation names and file paths can
     * be appended to it.
     */
    public final String url;
    /**
     * The server's temp folder. file() resolves paths inside it, which is where S3 uploads are
     * found.
     */
    public final File folder;
    /**
     * A started activity that is passed to login and owns the dialogs that tests inspect.
     */
    public final Activity screen;

    public SyncStandIn() throws Exception {
        folder = Files.createTempDirectory("syncserver").toFile();
        server = new SyncServer(0, 0, 0, folder);
        url = "http://127.0.0.1:" + server.getHttpPort() + "/";
        app = (Registry) RuntimeEnvironment.getApplication();
        // The S3 client and its transfer database as a new process has them (Robolectric keeps statics between tests)
        org.robolectric.util.ReflectionHelpers.setStaticField(Registry.class, "s3Client", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(Registry.class, "transferUtility", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
        // Gives the app a fixed Android ID to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "00aa11bb22cc33dd");
        // Points UDP tracking and the S3 endpoint at the server. apply() updates the in-memory
        // preferences at once, so the reads that follow see the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_serverIP", "127.0.0.1")
                .putString("pref_serverPort", String.valueOf(server.getUdpPort()))
                .putString("pref_s3EndPoint", "http://127.0.0.1:" + server.getS3Port())
                .putBoolean("pref_trackingSave", true).apply();
        // Sync and tracking on, as another app's ApplicationInfo sets them
        app.coreAppInfo.DEFAULT_SYNC_STARTED = true;
        app.coreAppInfo.DEFAULT_TRACKING_SAVE = true;
        // The defaults are applied before the REST URL is set and before login, so both of those
        // run with sync and tracking on.
        app.coreAppInfo.ApplySettings();
        app.coreAppInfo.SetRestUrl(url);

        screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        // Login comes after SetRestUrl, so whatever it sends reaches this server.
        app.LoggedIn(7, 3, 7, "token-7", screen);
        // Runs the work that login posted to the main looper, so that its service starts are
        // recorded before they are looked up.
        ShadowLooper.idleMainLooper();
        // Android runs the tracker the app starts, even with tracking off
        Intent tracker = startedService(gps.LocationService.class);
        // There may be no tracker start, so the service is built only when one is found.
        if (tracker != null)
            Robolectric.buildService(gps.LocationService.class, tracker).create().startCommand(0, 1);
    }

    // The agent as the app starts it, after its first sync and binaries run
    public SyncAgent startAgent() throws Exception {
        // Claims the agent start that login asked for, if there was one.
        Intent intent = startedService(SyncAgent.class);
        if (intent == null) {
            // An agent of an earlier test is still there, so the app started none
            app.StartSyncService(app.coreAppInfo.SyncStarted(), true);
            intent = startedService(SyncAgent.class);
        }
        Waiter finished = waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        // Building the service runs onCreate and onStartCommand. The first sync they begin ends
        // with the broadcast awaited on the next line.
        SyncAgent agent = Robolectric.buildService(SyncAgent.class, intent).create().startCommand(0, 1).get();
        finished.await();
        return agent;
    }

    /**
     * Holds service starts taken from the shadow app but not yet claimed. A start meant for
     * another class waits here for a later call.
     */
    private final java.util.List<Intent> started = new java.util.ArrayList<>();

    /** The next start of this service that the app asked for, others kept for their turn. */
    public Intent startedService(Class<?> service) {
        Intent intent;
        // Drains every pending start first, because the shadow hands each one out only once.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started.add(intent);
        for (Intent next : started)
            if (next.getComponent().getClassName().equals(service.getName())) {
                // Removing during the for-each is followed by an immediate return, so the iterator
                // is never advanced after the change.
                started.remove(next);
                return next;
            }
        // Returns null when the app asked for no start of that class.
        return null;
    }

    public String deviceId() {
        return app.GetDeviceID();
    }

    /**
     * Asks the server to queue one XML row for this device under the given entity name, and
     * returns the Data field of its JSON reply.
     */
    public int queue(String entity, String xmlRow) throws Exception {
        return new JSONObject(post("Queue", "DeviceID=" + enc(deviceId()) + "&EntityName=" + enc(entity) + "&XmlRow=" + enc(xmlRow)))
                .getInt("Data");
    }

    /**
     * Returns the server's JSON record for this device, fetched fresh on every call. Tests read
     * Queued, Uploaded, Tracking, Token and VersionCode from it.
     */
    public JSONObject device() throws Exception {
        return new JSONObject(read(new URL(url + "Device?DeviceID=" + enc(deviceId())).openStream()));
    }

    /**
     * PUTs raw bytes at path on the server. Reading the response code is what makes
     * HttpURLConnection actually send the request.
     */
    public void putFile(String path, byte[] content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(content);
        c.getResponseCode();
    }

    public File file(String path) {
        return new File(folder, path);
    }

    /**
     * POSTs a form-encoded body to an operation and returns the reply as UTF-8 text. An error
     * status makes getInputStream throw, which fails the test.
     */
    public String post(String operation, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + operation).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return read(c.getInputStream());
    }

    public void stop() {
        server.stop();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The first column of a query's first row in the app's database, or null. */
    public static String scalar(String sql, String... args) throws Exception {
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        Cursor c = cm.sqliteDBInstance.rawQuery(sql, args);
        String value = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * Copies the stream in 4096-byte chunks until it ends and decodes the bytes as UTF-8. The
     * stream is not closed here.
     */
    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /** Waits, the main looper running, for a broadcast the app sends. */
    public Waiter waiter(String action) {
        // The waiter is registered on the app context. It has to be created before the step that
        // sends the broadcast, or a quick broadcast is lost.
        Waiter waiter = new Waiter();
        app.registerReceiver(waiter, new IntentFilter(action));
        return waiter;
    }

    public static class Waiter extends BroadcastReceiver {
        /**
         * Declared volatile so that a write from the thread delivering the broadcast is seen by
         * the polling loop in await.
         */
        volatile Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }

        /**
         * Polls for up to 20 s, idling the main looper each round so a queued broadcast gets
         * delivered. It clears received before returning, so the same Waiter can await a later
         * broadcast.
         */
        public Intent await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (received == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            if (received == null) throw new AssertionError("no broadcast");
            Intent intent = received;
            received = null;
            return intent;
        }
    }
}
