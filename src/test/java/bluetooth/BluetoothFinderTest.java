/*
 * Robolectric tests that drive BluetoothFinder through discovery, pairing and Bluetooth PAN
 * tethering. A custom shadow stands in for BluetoothPan: connect adds the device to a static set
 * and, when deviceSharesNetwork is true, installs a connected Bluetooth network as the active one;
 * disconnect and getConnectionState read that same set. setUp starts a SyncStandIn, clears the
 * set, enables the default adapter, gives it a PAN proxy and one bonded device, and leaves mobile
 * and Wi-Fi disconnected with no active network. Each test then broadcasts found and bond-state
 * intents, taps rows by address and advances the main Looper's clock to reach success or failure.
 */
package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothPan;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.HashSet;
import java.util.Set;

import synchronization.SyncStandIn;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothFinderTest.ShadowTetheringPan.class)
public class BluetoothFinderTest {

    /** The phone's PAN service: a connect links the device, and its network comes up when the device shares one. */
    @Implements(BluetoothPan.class)
    public static class ShadowTetheringPan extends ShadowBluetoothPan {
        /**
         * Static, and not reset in setUp, so each test sets it before it builds the finder.
         */
        static boolean deviceSharesNetwork;
        /**
         * Shared across tests and cleared in setUp.
         */
        static final Set<BluetoothDevice> linked = new HashSet<>();

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            linked.add(device);
            // connect always returns true; whether a network appears depends on the flag alone.
            if (deviceSharesNetwork) {
                NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED);
                // Both the per-type entry and the active network are set, so either lookup sees
                // the connection.
                shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, info);
                shadowOf(connectivity()).setActiveNetworkInfo(info);
            }
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            // Returns whether the device was linked.
            return linked.remove(device);
        }

        @Implementation
        protected int getConnectionState(BluetoothDevice device) {
            // Reports only connected or disconnected, never an in-between state.
            return linked.contains(device) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    private SyncStandIn standIn;
    private BluetoothAdapter adapter;
    private BluetoothDevice bonded;

    private static ConnectivityManager connectivity() {
        // The same application service the shadow changes, so the finder and the test see one
        // network state.
        return (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Before
    public void setUp() throws Exception {
        standIn = new SyncStandIn();
        standIn.startAgent();
        ShadowTetheringPan.linked.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The BluetoothPan constructor is not public, so it is called by reflection with a Context
        // and the adapter, and setProfileProxy hands this proxy out when the PAN profile is
        // requested.
        BluetoothPan pan = ReflectionHelpers.callConstructor(BluetoothPan.class,
                ReflectionHelpers.ClassParameter.from(Context.class, standIn.app),
                ReflectionHelpers.ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
        bonded = device("00:11:22:33:44:55", "Truck phone");
        Set<BluetoothDevice> bondedDevices = new HashSet<>();
        bondedDevices.add(bonded);
        // The bonded device is the only row before discovery finds anything.
        shadowOf(adapter).setBondedDevices(bondedDevices);
        // No network until the tethering brings one
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(connectivity()).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        // A null active network means there is no connection until connect installs one.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name may be null, which is how the unnamed device is made.
        shadowOf(device).setName(name);
        return device;
    }

    private static void tap(BluetoothFinder finder, String address) {
        ListView rows = finder.findViewById(R.id.lstDevices);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row's view is built to read its subtitle, which holds the device address.
            TextView subtitle = rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtSubtitle);
            if (subtitle.getText().toString().equals(address)) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        // Thrown when no row shows the address.
        throw new AssertionError(address + " not listed");
    }

    @Test
    public void aFoundDeviceIsBondedAndTetheredUntilTheAgentIsOnline() {
        ShadowTetheringPan.deviceSharesNetwork = true;

        BluetoothFinder finder = Robolectric.buildActivity(BluetoothFinder.class).setup().get();
        ListView rows = finder.findViewById(R.id.lstDevices);
        // Only the bonded device is listed on open, and discovery is already running.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(adapter.isDiscovering());

        // Discovery reports a named device and an unnamed one
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Office phone");
        finder.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        finder.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("CC:DD:EE:FF:00:11", null)));
        ShadowLooper.idleMainLooper();
        // One bonded row plus the named device gives 2; the unnamed device is not listed.
        assertEquals(2, rows.getAdapter().getCount());

        tap(finder, "66:77:88:99:AA:BB");
        assertFalse(adapter.isDiscovering());
        assertFalse(rows.isEnabled());
        // Tapping a device that is not yet bonded stops discovery and disables the list, but links
        // nothing until pairing ends.
        assertTrue(ShadowTetheringPan.linked.isEmpty());
        // The device accepts the pairing
        finder.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ShadowLooper.idleMainLooper();
        // Once the bond-state broadcast reports BOND_BONDED, the finder connects over PAN.
        assertTrue(ShadowTetheringPan.linked.contains(found));

        // Advancing the clock 3.5 s is enough for the finder to finish with RESULT_OK and the
        // success toast.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertTrue(finder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        assertEquals(finder.getString(R.string.bt_tethering_success), toastText());
    }

    @Test
    public void aTetherWithoutNetworkIsReportedAsFailed() {
        // connect still links the device, but no network comes up.
        ShadowTetheringPan.deviceSharesNetwork = false;

        BluetoothFinder finder = Robolectric.buildActivity(BluetoothFinder.class).setup().get();
        finder.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("12:34:56:78:9A:BC", "Office phone")));
        ShadowLooper.idleMainLooper();
        // A bonded device is tethered at once
        tap(finder, "00:11:22:33:44:55");
        // An already bonded device is linked on tap, with no pairing step.
        assertTrue(ShadowTetheringPan.linked.contains(bonded));

        // Even after 25 s the finder stays open, re-enables the list and shows the failure toast.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertFalse(finder.isFinishing());
        assertTrue(((ListView) finder.findViewById(R.id.lstDevices)).isEnabled());
        assertEquals(finder.getString(R.string.bt_tethering_nosuccess), toastText());

        // The user disconnects: the tethered device, whichever the list holds first
        finder.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem().setTitle(finder.getString(R.string.bt_tethering_disconnect)));
        ShadowLooper.idleMainLooper();
        // An empty set shows that disconnect reached the tethered device.
        assertTrue(ShadowTetheringPan.linked.isEmpty());
    }

    private static String toastText() {
        // Idling first lets a pending toast show before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
