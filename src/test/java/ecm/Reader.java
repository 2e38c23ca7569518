package ecm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import general.Registry;
import gps.LocationService;
import settings.beSetting;
import settings.daSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one reader selected in OBD_DEVICES, the app's ECM reader on, and ECMService started
 * as the app starts it. The reader itself is played by the test through Robolectric's shadows.
 */
class Reader {

    final Registry app;
    final BluetoothDevice device;
    final List<Intent> vehicleData = Collections.synchronizedList(new ArrayList<>());
    final List<Intent> connectivity = Collections.synchronizedList(new ArrayList<>());
    ECMService service;

    Reader(enumReaderType type, String name, String address) throws Exception {
        app = (Registry) RuntimeEnvironment.getApplication();
        // Alarms fire on Robolectric's clock, set here to the time the service reads
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(System.currentTimeMillis()));
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a4b3c2d1e0f1a2b");
        ECMService.currentVehicleInfo = new VehicleInfo();
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(new JSONObject()
                .put("DeviceID", address).put("Name", name).put("DeviceTypeID", type.getReaderID()).put("IsSelected", 1)
                .put("DeviceType", type.toString()).put("DeviceAlias", "Truck 7").put("password", "secret")).toString()));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        listen(ECMService.BROADCAST_ACTION_VEHICLEDATA, vehicleData);
        listen(ECMService.BROADCAST_ACTION_CONNECTIVITY, connectivity);

        // The tracker the app always starts, which the reader reports ignition to
        app.StartGPSService();
        Robolectric.buildService(LocationService.class, next(LocationService.class)).create().startCommand(0, 1);
    }

    /** The app's ECM reader on, as another app's ApplicationInfo sets it, and its service started. */
    ECMService start() throws Exception {
        app.coreAppInfo.ENABLED_ECM_READER = true;
        app.StartBluetoothService();
        service = Robolectric.buildService(ECMService.class, next(ECMService.class)).create().startCommand(0, 1).get();
        return service;
    }

    private Intent next(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        throw new AssertionError(cls + " not started");
    }

    private void listen(String action, final List<Intent> into) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, new IntentFilter(action));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 100);
    }

    /** Waits, moving Robolectric's clock on by step ms every 20 ms, so the service's timers fire. */
    static void waitFor(String what, Callable<Boolean> condition, int step) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        boolean met;
        while (!(met = condition.call()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(what, met);
    }
}
