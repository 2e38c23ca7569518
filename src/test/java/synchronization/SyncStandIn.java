package synchronization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import general.Registry;
import syncserver.SyncServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the sync server stand-in, and an app logged in and pointed at it. */
class SyncStandIn {

    final SyncServer server;
    final Registry app;
    final String url;
    final File folder;

    SyncStandIn() throws Exception {
        folder = Files.createTempDirectory("syncserver").toFile();
        server = new SyncServer(0, 0, 0, folder);
        url = "http://127.0.0.1:" + server.getHttpPort() + "/";
        app = (Registry) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "00aa11bb22cc33dd");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_serverIP", "127.0.0.1")
                .putString("pref_serverPort", String.valueOf(server.getUdpPort()))
                .putString("pref_s3EndPoint", "http://127.0.0.1:" + server.getS3Port())
                .putBoolean("pref_trackingSave", true).apply();
        // Sync and tracking on, as another app's ApplicationInfo sets them
        app.coreAppInfo.DEFAULT_SYNC_STARTED = true;
        app.coreAppInfo.DEFAULT_TRACKING_SAVE = true;
        app.coreAppInfo.ApplySettings();
        app.coreAppInfo.SetRestUrl(url);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        app.LoggedIn(7, 3, 7, "token-7", screen);
        ShadowLooper.idleMainLooper();
    }

    // The agent as the app starts it, after its first sync and binaries run
    SyncAgent startAgent() throws Exception {
        Intent intent = startedService(SyncAgent.class);
        if (intent == null) {
            // An agent of an earlier test is still there, so the app started none
            app.StartSyncService(app.coreAppInfo.SyncStarted(), true);
            intent = startedService(SyncAgent.class);
        }
        Waiter finished = waiter(SyncAgent.BROADCAST_ACTION_SYNC_FINISH);
        SyncAgent agent = Robolectric.buildService(SyncAgent.class, intent).create().startCommand(0, 1).get();
        finished.await();
        return agent;
    }

    Intent startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        return null;
    }

    String deviceId() {
        return app.GetDeviceID();
    }

    int queue(String entity, String xmlRow) throws Exception {
        return new JSONObject(post("Queue", "DeviceID=" + enc(deviceId()) + "&EntityName=" + enc(entity) + "&XmlRow=" + enc(xmlRow)))
                .getInt("Data");
    }

    JSONObject device() throws Exception {
        return new JSONObject(read(new URL(url + "Device?DeviceID=" + enc(deviceId())).openStream()));
    }

    void putFile(String path, byte[] content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(content);
        c.getResponseCode();
    }

    File file(String path) {
        return new File(folder, path);
    }

    String post(String operation, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + operation).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return read(c.getInputStream());
    }

    void stop() {
        server.stop();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /** Waits, the main looper running, for a broadcast the app sends. */
    Waiter waiter(String action) {
        Waiter waiter = new Waiter();
        app.registerReceiver(waiter, new IntentFilter(action));
        return waiter;
    }

    static class Waiter extends BroadcastReceiver {
        volatile Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }

        Intent await() throws InterruptedException {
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
