/*
 * Shows a list of nearby vehicle reader devices found over Bluetooth, Wi-Fi and Wi-Fi Direct, lets
 * the user pick one and give it an alias, and returns it to the caller as a JSON string. On start
 * it lists bonded Bluetooth devices whose names match known substrings, then runs a timed scan
 * chain: Bluetooth discovery for SCAN_PERIOD, Wi-Fi Direct peer discovery for ten seconds, then a
 * Wi-Fi scan. Broadcasts handled by receiverBtPairing and peerListListener add matches to
 * per-transport maps keyed by address, and each update rebuilds the adapter's JSON rows from those
 * maps. Tapping a row opens an alias dialog, or first requests Bluetooth pairing, and the
 * finishAdding methods put the chosen device into the activity result.
 */
package ecm;

import adapters.JSONAdapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMReaderAddDevice extends ActivityBase {
    /**
     * Length in milliseconds of the Bluetooth discovery stage before lookForDevices moves on to
     * Wi-Fi Direct.
     */
    public static final long SCAN_PERIOD = 12000;
    private ListView lstDevices;

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * Passed to every discoverPeers and stopPeerDiscovery call; its callbacks are empty, so those
     * calls never change the scan sequence.
     */
    private WifiP2pManager.ActionListener wifiP2pListener;

    private ProgressBar prbSearching;
    private LinearLayout lyEmpty;
    private Handler mHandler;
    /**
     * Each row is a JSONObject with Name (optional), DeviceID, Type (1 Bluetooth, 2 Wi-Fi, 3 Wi-Fi
     * Direct), IsSelected and an optional DeviceStrength of 0 to 3.
     */
    private JSONAdapter adapter;

    private BluetoothAdapter mBtAdapter;

    /**
     * Maps are keyed by device address or BSSID, so a device reported twice replaces its earlier
     * entry instead of adding a second row.
     */
    private HashMap<String, BluetoothDevice> listedBtDevices;
    private HashMap<String, ScanResult> listedWfDevices;
    private HashMap<String, WifiP2pDevice> listedPeerDevices;
    /**
     * Signal level (0 to maxLevel - 1) per Bluetooth address, taken from discovery broadcasts and
     * copied into rows by convertBluetoothDeviceToJson.
     */
    private HashMap<String, Integer> bluetoothStrengthDevices;

    private WifiManager mainWifi;

    /**
     * Set once the bond-state dialog has been shown, so only one alias dialog opens per scan;
     * beginScanning resets it.
     */
    private boolean alreadysetted = false;
    /**
     * RSSI bounds in dBm used by calculateSignalLevel: readings at or below MIN_RSSI give level 0,
     * at or above MAX_RSSI the top level.
     */
    private int MIN_RSSI = -100;
    private int MAX_RSSI = -55;

    /**
     * LoadObjects must run before LoadControls and beginScanning, because those use the handler,
     * maps and Wi-Fi Direct channel it creates.
     */
    @Override
    public void onCreate(Bundle _savedinstancestate) {
        super.onCreate(_savedinstancestate);
        try {
            setContentView(R.layout.activity_obd_bluetooth_add);
            SetTitle(getString(R.string.obd_bluetooth_add), R.mipmap.icon_back_option, true,true);
            LoadObjects();
            LoadControls();
            beginScanning();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate", false);
        }
    }

    /**
     * Creates the shared state every other method relies on; a failure here is published and
     * leaves later calls to hit null fields.
     */
    private void LoadObjects() {
        try {
            mHandler = new Handler();
            listedBtDevices = new HashMap<String, BluetoothDevice>();
            listedWfDevices = new HashMap<String, ScanResult>();
            listedPeerDevices = new HashMap<String, WifiP2pDevice>();
            bluetoothStrengthDevices = new HashMap<String, Integer>();

            mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            p2pManager = (WifiP2pManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            // The channel is bound to the main looper, so Wi-Fi Direct callbacks such as
            // peerListListener run on the UI thread and can touch views directly.
            p2pChannel = p2pManager.initialize(Registry.GetInstance().getApplicationContext(), Registry.GetInstance().getApplicationContext().getMainLooper(), null);

            this.wifiP2pListener = new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i) {

                }
            };

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadObjects", false);
        }
    }

    /**
     * Builds the list adapter and click handling, then fills the list once with bonded devices
     * before any scan runs.
     */
    private void LoadControls() {
        try {
            lyEmpty = (LinearLayout) findViewById(R.id.lyEmpty);

            // Row binding reads the JSON keys written by the convert methods, so a key renamed
            // there must be renamed here too.
            adapter = new JSONAdapter(this, R.layout.row_list_compose, new JSONArray()) {
                @Override
                protected void LoadItemView(View view, JSONObject jsonobject, int position) {
                    try {
                        super.LoadItemView(view, jsonobject, position);

                        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                        TextView txtSubtitle = (TextView) view.findViewById(R.id.txtSubtitle);
                        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                        ImageView imgIconSel = (ImageView) view.findViewById(R.id.imgIconSel);
                        ImageView imgSignal = (ImageView) view.findViewById(R.id.imgSignalStrength);

                        // A Bluetooth device with a null name gets no Name key, since putting null
                        // removes the key, so its address is shown as the title.
                        if (jsonobject.has("Name")) {
                            txtTitle.setText(jsonobject.getString("Name"));
                        } else {
                            txtTitle.setText(jsonobject.getString("DeviceID"));
                        }
                        txtSubtitle.setText(jsonobject.getString("DeviceID"));

                        // Type selects the transport icon; any other value leaves the icon
                        // unchanged.
                        switch (jsonobject.getInt("Type")) {
                            case 1:
                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.icon_circle_bluetooth));
                                break;
                            case 2:
                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.icon_circle_wifi));
                                break;
                            case 3:
                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.icon_circle_wifi_direct));
                                break;
                        }

                        // IsSelected is stored as the string "0"; getInt parses it as a number, so
                        // the select mark appears only for a value of 1.
                        if (jsonobject.getInt("IsSelected") == 1) {
                            imgIconSel.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.icon_row_select));
                        }

                        // Strength exists only for Bluetooth devices seen during discovery, so
                        // Wi-Fi and Wi-Fi Direct rows keep the signal icon's layout default.
                        if (jsonobject.has("DeviceStrength")) {
                            int strength = jsonobject.getInt("DeviceStrength");
                            imgSignal.setVisibility(View.VISIBLE);
                            switch (strength) {
                                case 0: imgSignal.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.signal_strength_low)); break;
                                case 1: imgSignal.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.signal_strength_med)); break;
                                case 2: imgSignal.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.signal_strength_good)); break;
                                case 3: imgSignal.setImageDrawable(Utilities.GetDrawable(ECMReaderAddDevice.this, R.mipmap.signal_strength_excellent)); break;
                            }
                            Log.d("ECMService", "Device Strength: " + jsonobject.getInt("DeviceStrength"));
                        }

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView");
                    }
                }
            };

            lstDevices = (ListView) findViewById(R.id.lstDevices);
            // The position indexes the adapter's current JSON data, which the scan callbacks may
            // replace between redraws.
            lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        startAddingDevice(parent, position);
                    }catch (Exception ex){
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });
            lstDevices.setAdapter(adapter);
            prbSearching = (ProgressBar) findViewById(R.id.prbSearching);
            prbSearching.getIndeterminateDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);

            // Runs before any scan so bonded readers appear at once; it also sets mBtAdapter,
            // which lookForDevices and startAddingDevice use.
            LoadDevicesScan();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls", false);
        }
    }

    /**
     * Wrapper that publishes any failure from the initial bonded-device load instead of letting it
     * reach onCreate.
     */
    private void LoadDevicesScan() {
        try {
            loadAlreadyPairedDevices();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadDevicesScan", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Item id 0 is the manual rescan entry matched in onOptionsItemSelected.
        menu.add(0, 0, 0, getString(R.string.obd_bluetooth_scan));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so the event never reaches the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 0) {

                beginScanning();

            }

            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onOptionsItemSelected", false);
        }

        return true;
    }

    /**
     * Starts a full rescan; it is called once from onCreate and again from the rescan menu item.
     */
    public void beginScanning() {
        try {
            // Allows the bond-state dialog to appear again for this new scan.
            alreadysetted = false;
            try {
                // Turns on Bluetooth and Wi-Fi if needed; a failure here is only printed, and the
                // scan below still runs.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }

                WifiManager wifi = (WifiManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The one-second delay gives the radios just switched on time to start before the
            // lists are cleared and discovery begins.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Clearing every map drops devices from an earlier scan, so each rescan
                        // shows only what is bonded or found again.
                        listedBtDevices.clear();
                        listedWfDevices.clear();
                        listedPeerDevices.clear();
                        bluetoothStrengthDevices.clear();

                        // Reloads bonded devices and re-reads mBtAdapter, which lookForDevices(0)
                        // needs right after.
                        loadAlreadyPairedDevices();
                        // Stops any peer discovery still running from an earlier scan before the
                        // new chain starts.
                        p2pManager.stopPeerDiscovery(p2pChannel, wifiP2pListener);

                        lookForDevices(0);

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "run", false);
                    }
                }
            }, 1000);

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "beginScanning", false);
        }
    }

    /**
     * Runs one stage of the scan chain: 0 is Bluetooth, 2 is Wi-Fi Direct and 1 is Wi-Fi; stages 0
     * and 2 each schedule the next, so a call with 0 runs all three in about 32 seconds.
     */
    private void lookForDevices(int type) {
        try {
            switch (type) {
                case 0:
                    // Scheduled before discovery starts so the move to stage 2 happens after
                    // SCAN_PERIOD even if startDiscovery fails.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBtAdapter.isDiscovering()) {
                                mBtAdapter.cancelDiscovery();
                            }
                            lookForDevices(2);
                        }
                    }, SCAN_PERIOD);
                    // A discovery already running is cancelled first so the new one starts fresh
                    // for this scan period.
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    }
                    mBtAdapter.startDiscovery();
                    prbSearching.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Results arrive later as SCAN_RESULTS_AVAILABLE_ACTION; the progress bar is
                    // hidden ten seconds later as the end of the whole chain.
                    mainWifi.startScan();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prbSearching.setVisibility(View.GONE);
                        }
                    }, 10000);
                    break;
                case 2:
                    // Found peers arrive as WIFI_P2P_PEERS_CHANGED_ACTION, and the receiver asks
                    // for the list through peerListListener.
                    p2pManager.discoverPeers(p2pChannel, wifiP2pListener);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            p2pManager.stopPeerDiscovery(p2pChannel, wifiP2pListener);
                            lookForDevices(1);
                        }
                    }, 10000);
                    break;
            }
        } catch (Exception ex) {
            // Besides publishing, the exception message is shown to the user, so a failed stage is
            // visible and the chain stops there.
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "lookForDevices", false);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the list from bonded Bluetooth devices only, replacing any Wi-Fi rows, and sets
     * mBtAdapter as a side effect.
     */
    private void loadAlreadyPairedDevices() {
        try {
            listedBtDevices.clear();
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            // With no bonded devices at all, neither the adapter nor the empty view is touched, so
            // the previous list stays on screen.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("ECMService", "Device Found: " + device.getName());
                    // Only names containing one of these substrings are listed; the substrings
                    // must match a branch in convertBluetoothDeviceToJson so the row gets a
                    // DeviceType.
                    if (device.getName().toLowerCase().contains("idd") || device.getName().toLowerCase().contains("genx") || device.getName().toLowerCase().contains("lmu") || device.getName().toLowerCase().contains("mbm")
                            || device.getName().toLowerCase().contains("bluelink") || device.getName().toLowerCase().contains("carista")) {
                        listedBtDevices.put(device.getAddress(), device);
                    }
                }

                // The empty view and the list are shown as alternatives, so exactly one is visible
                // after this.
                if (listedBtDevices.size() <= 0) {
                    lyEmpty.setVisibility(View.VISIBLE);
                    lstDevices.setVisibility(View.GONE);
                }else {
                    lyEmpty.setVisibility(View.GONE);
                    lstDevices.setVisibility(View.VISIBLE);
                }

                // Wireless type 0 makes getDeviceJSONArray cast every map value to
                // BluetoothDevice.
                JSONArray devices = getDeviceJSONArray(listedBtDevices, 0);

                adapter.SetData(devices);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadAlreadyPairedDevices", false);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a Bluetooth row: the first name substring that matches sets DeviceType, DeviceTypeID
     * and DeviceConfigStatus, so branch order decides for names holding more than one substring.
     */
    private JSONObject convertBluetoothDeviceToJson(BluetoothDevice device) {
        JSONObject dev = new JSONObject();
        try {
            dev.put("Name", device.getName());
            // The address is upper-cased in the row, while the maps stay keyed by the address as
            // the adapter reports it.
            dev.put("DeviceID", device.getAddress().toUpperCase());

            if (device.getName().toLowerCase().contains("idd")) {
                dev.put("DeviceType", "Sinocastel");
                dev.put("DeviceTypeID", enumReaderType.SINOCASTEL.getReaderID());
                dev.put("DeviceConfigStatus", true);
            } else if (device.getName().toLowerCase().contains("genx")) {
                dev.put("DeviceType", "Genx");
                dev.put("DeviceTypeID", enumReaderType.GENX6.getReaderID());
                dev.put("DeviceConfigStatus", true);
            } else if (device.getName().toLowerCase().contains("sollaria")) {
                dev.put("DeviceType", "SollaRia");
                dev.put("DeviceTypeID", enumReaderType.SOLLARIA_BLE.getReaderID());
                dev.put("DeviceConfigStatus", false);
            }  else if (device.getName().toLowerCase().contains("lmu") || device.getName().toLowerCase().contains("mbm")) {
                dev.put("DeviceType", "Calamp");
                dev.put("DeviceTypeID", enumReaderType.CALAMP.getReaderID());
                dev.put("DeviceConfigStatus", false);
            }  else if (device.getName().toLowerCase().contains("bluelink")) {
                dev.put("DeviceType", "BlueLink");
                dev.put("DeviceTypeID", enumReaderType.BLUE_LINK.getReaderID());
                dev.put("DeviceConfigStatus", true);
            } else if (device.getName().toLowerCase().contains("carista")) {
                dev.put("DeviceType", "Carista");
                dev.put("DeviceTypeID", enumReaderType.CARISTA.getReaderID());
                // Carista has no configuration screen to clear the warning
                dev.put("DeviceConfigStatus", false);
            }

            dev.put("Type", 1);
            // Every new row starts unselected; the value is a string that the row binder parses as
            // an int.
            dev.put("IsSelected", "0");

            // Strength is added only when a discovery broadcast has been seen for this address
            // during the current scan.
            if (bluetoothStrengthDevices.containsKey(device.getAddress())) {
                dev.put("DeviceStrength", bluetoothStrengthDevices.get(device.getAddress()));
            }
        } catch (JSONException ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "convertBluetoothDeviceToJson", false);
        }

        return dev;
    }

    /**
     * Builds a Wi-Fi row from a scan result; SSID becomes Name and BSSID the DeviceID that
     * startAddingDevice uses to look the result up again.
     */
    private JSONObject convertWiFiDeviceToJson(ScanResult device) {
        JSONObject dev = new JSONObject();
        try {
            String ssid = device.SSID.toLowerCase();
            dev.put("Name", device.SSID);
            dev.put("DeviceID", device.BSSID);
            dev.put("Type", 2);

            if (ssid.toLowerCase().contains("sollaria")) {
                dev.put("DeviceType", "SollaRia");
                dev.put("DeviceTypeID", enumReaderType.SOLLARIA_WIFI.getReaderID());
                dev.put("DeviceConfigStatus", false);
            } else if (ssid.toLowerCase().contains("wva")) {
                dev.put("DeviceType", "WVA DIGI");
                dev.put("DeviceTypeID", enumReaderType.WVA_DIGI.getReaderID());
                dev.put("DeviceConfigStatus", false);
            }

            dev.put("IsSelected", "0");
        } catch (JSONException ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "convertBluetoothDeviceToJson", false);
        }

        return dev;
    }

    /**
     * Builds a Wi-Fi Direct row; deviceAddress becomes the DeviceID used to find the peer again in
     * listedPeerDevices.
     */
    private JSONObject convertWiFiDirectDeviceToJson(WifiP2pDevice device) {
        JSONObject dev = new JSONObject();
        try {
            dev.put("Name", device.deviceName);
            dev.put("DeviceID", device.deviceAddress);
            dev.put("Type", 3);

            if (device.deviceName.toLowerCase().contains("wva")) {
                dev.put("DeviceType", "WVA DIGI");
                dev.put("DeviceTypeID", enumReaderType.WVA_DIGI.getReaderID());
                dev.put("DeviceConfigStatus", false);
            }

            dev.put("IsSelected", "0");
        } catch (JSONException ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "convertBluetoothDeviceToJson", false);
        }

        return dev;
    }

    /**
     * Converts every map value with the converter chosen by wirelessType (0 Bluetooth, 1 Wi-Fi, 2
     * Wi-Fi Direct); another value gives an empty array, and row order follows the map's iteration
     * order.
     */
    private JSONArray getDeviceJSONArray(HashMap<String, ?> list, int wirelessType) {
        JSONArray devices = new JSONArray();
        try {
            switch (wirelessType) {
                case 0:
                    for (Object obd : list.values()) {
                        devices.put(convertBluetoothDeviceToJson((BluetoothDevice) obd));
                    }
                    break;
                case 1:
                    for (Object obd : list.values()) {
                        devices.put(convertWiFiDeviceToJson((ScanResult) obd));
                    }
                    break;
                case 2:
                    for (Object obd : list.values()) {
                        devices.put(convertWiFiDirectDeviceToJson((WifiP2pDevice) obd));
                    }
                    break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "getDeviceJSONArray", false);
        }
        return devices;
    }

    /**
     * Unregistering in onStop pairs with registering in onResume, so scan broadcasts stop updating
     * the list while the screen is hidden.
     */
    @Override
    protected void onStop() {
        //Unregister Broadcast Receiver
        if (receiverBtPairing != null) {
            try {
                this.unregisterReceiver(receiverBtPairing);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStop", false);
            }
        }

        super.onStop();
    }

    /**
     * The receiver is registered again each time the activity resumes, so results of a scan chain
     * that started earlier are picked up again after the screen returns.
     */
    @Override
    protected void onResume() {
        //Register Broadcast Receiver
        if (receiverBtPairing != null) {
            try {
                IntentFilter filters = getIntentFilters();
                this.registerReceiver(receiverBtPairing, filters);
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStop");
            }
        }

        super.onResume();
    }

    /**
     * Actions handled by receiverBtPairing; an action left out here never reaches its case in
     * onReceive.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothDevice.ACTION_FOUND);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        filters.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        return filters;
    }

    /**
     * Handles scan and pairing broadcasts; each case rebuilds the adapter's full data set from the
     * maps instead of adding single rows.
     */
    public BroadcastReceiver receiverBtPairing = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_FOUND:
                        //BLUETOOTH
                        try {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            BluetoothDevice device_br = listedBtDevices.get(device.getAddress());
                            // A missing RSSI extra defaults to Short.MIN_VALUE, which is below
                            // MIN_RSSI and so gives level 0.
                            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
                            int level = calculateSignalLevel(rssi, 4);

                            // Strength is stored for every found device, listed or not, so a
                            // bonded reader also gets a signal icon when discovery sees it.
                            bluetoothStrengthDevices.put(device.getAddress(), level);

                            // Only unlisted devices with a name are checked, and this filter also
                            // accepts a substring that the bonded-device filter does not.
                            if (device_br == null && device != null && device.getName() != null) {
                                Log.d("ECMService", "Device Unpaired: " + device.getName());
                                if (device.getName().toLowerCase().contains("idd") || device.getName().toLowerCase().contains("genx")
                                        || device.getName().toLowerCase().contains("sollaria") || device.getName().toLowerCase().contains("lmu")
                                        || device.getName().toLowerCase().contains("mbm") || device.getName().toLowerCase().contains("bluelink")
                                        || device.getName().toLowerCase().contains("carista")) {
                                    listedBtDevices.put(device.getAddress(), device);
                                }
                            }

                            // The rebuilt data holds Bluetooth rows only, so Wi-Fi Direct and
                            // Wi-Fi rows shown earlier disappear until their next update.
                            JSONArray allreadyDevices = getDeviceJSONArray(listedBtDevices, 0);

                            if (allreadyDevices.length() > 0) {
                                lyEmpty.setVisibility(View.GONE);
                                lstDevices.setVisibility(View.VISIBLE);
                            }

                            adapter.SetData(allreadyDevices);
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive");
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                        // The dialog opens on the first bond-state broadcast of the scan for any
                        // device, whatever the new state, and later broadcasts are ignored until
                        // beginScanning runs.
                        if (!alreadysetted && device != null) {
                            alreadysetted = true;

                            AlertDialog.Builder alert = new AlertDialog.Builder(ECMReaderAddDevice.this);
                            alert.setTitle(getString(R.string.ecm_setup_title));

                            LinearLayout lyPopup = new LinearLayout(getApplicationContext());
                            lyPopup.setOrientation(LinearLayout.VERTICAL);

                            final EditText txtAlias = new EditText(ECMReaderAddDevice.this);
                            txtAlias.setHint(getString(R.string.ecm_alias_title));
                            txtAlias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                            lyPopup.addView(txtAlias);

                            alert.setView(lyPopup);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String alias = txtAlias.getText().toString();
                                    // Uses the device from the broadcast, not the tapped row, so
                                    // the result describes the device whose bond state changed.
                                    finishAddingBluetoothDevice(device, alias);
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();

                        }
                        break;
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        //WIFI
                        List<ScanResult> wiffis = mainWifi.getScanResults();
                        for (ScanResult scanResult : wiffis) {
                            if (scanResult.SSID.toLowerCase().contains("sollaria")) {
                                listedWfDevices.put(scanResult.BSSID, scanResult);
                            }
                        }

                        // The merged list puts Bluetooth rows first, then Wi-Fi Direct, then
                        // Wi-Fi, so all three transports show together.
                        JSONArray allreadyDevices = getDeviceJSONArray(listedBtDevices, 0);
                        JSONArray wiffiList = getDeviceJSONArray(listedWfDevices, 1);
                        JSONArray p2pList = getDeviceJSONArray(listedPeerDevices, 2);

                        for (int i = 0; i < p2pList.length(); i++) {
                            try {
                                allreadyDevices.put(p2pList.get(i));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        for (int i = 0; i < wiffiList.length(); i++) {
                            try {
                                allreadyDevices.put(wiffiList.get(i));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (allreadyDevices.length() > 0) {
                            lyEmpty.setVisibility(View.GONE);
                            lstDevices.setVisibility(View.VISIBLE);
                        }

                        adapter.SetData(allreadyDevices);
                        adapter.notifyDataSetChanged();

                        break;
                    case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                        //WIFI DIRECT
                        // Call WifiP2pManager.requestPeers() to get a list of current peers
                        if (p2pManager != null) {
                            // The peer list is delivered asynchronously to peerListListener, which
                            // does the filtering and list rebuild.
                            p2pManager.requestPeers(p2pChannel, peerListListener);
                        }

                        break;
                    // Discovery end is ignored here; the handler timers in lookForDevices move the
                    // chain on instead.
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive");
            }
        }
    };

    /**
     * Receives the current Wi-Fi Direct peers, keeps matching names and rebuilds the list; it runs
     * on the channel's main looper.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            try {
                for (WifiP2pDevice device : peers.getDeviceList()) {
                    if (device.deviceName.toLowerCase().contains("wva")) {
                        listedPeerDevices.put(device.deviceAddress, device);
                    }
                }

                // Discovery is stopped as soon as one peer list arrives, ending the Wi-Fi Direct
                // stage before its ten-second timer.
                p2pManager.stopPeerDiscovery(p2pChannel, wifiP2pListener);

                // Wi-Fi rows are left out of this rebuild, so only Bluetooth and Wi-Fi Direct rows
                // show until the next Wi-Fi scan result.
                JSONArray allreadyDevices = getDeviceJSONArray(listedBtDevices, 0);
                JSONArray p2pList = getDeviceJSONArray(listedPeerDevices, 2);

                for (int i = 0; i < p2pList.length(); i++) {
                    try {
                        allreadyDevices.put(p2pList.get(i));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                if (allreadyDevices.length() > 0) {
                    lyEmpty.setVisibility(View.GONE);
                    lstDevices.setVisibility(View.VISIBLE);
                }

                adapter.SetData(allreadyDevices);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPeersAvailable");
            }
        }
    };

    /**
     * Opens the alias dialog for the tapped row, adding a password field for Wi-Fi types, or
     * starts Bluetooth pairing when the device is not yet bonded.
     */
    private void startAddingDevice(AdapterView<?> parent, int position) {
        try {
            // The row is read at tap time and kept final, so the dialog callbacks use this object
            // even if the list is rebuilt while the dialog is open.
            final JSONObject obd = adapter.getItem(position);

            AlertDialog.Builder alert = new AlertDialog.Builder(ECMReaderAddDevice.this);
            alert.setTitle(getString(R.string.ecm_setup_title));

            LinearLayout lyPopup = new LinearLayout(getApplicationContext());
            lyPopup.setOrientation(LinearLayout.VERTICAL);

            final EditText txtAlias = new EditText(ECMReaderAddDevice.this);
            txtAlias.setHint(getString(R.string.ecm_alias_title));
            txtAlias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            lyPopup.addView(txtAlias);

            switch (obd.getInt("Type")) {
                case 1:
                    //BLUETOOTH
                    alert.setView(lyPopup);

                    // Compares bonded addresses with the row's DeviceID, which
                    // convertBluetoothDeviceToJson stored upper-cased.
                    boolean alreadyBonded = false;
                    Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                    for (BluetoothDevice bd : pairedDevices) {
                        if (bd.getAddress().equals(obd.get("DeviceID"))) {
                            alreadyBonded = true;
                            break;
                        }
                    }

                    // Bonded devices and two device types skip pairing and go straight to the
                    // alias dialog; the comparison uses the DeviceType strings written by
                    // convertBluetoothDeviceToJson.
                    if (alreadyBonded || (obd.get("DeviceType").toString().toLowerCase().equals("bluelink") || obd.get("DeviceType").toString().toLowerCase().equals("carista"))) {
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String alias = txtAlias.getText().toString();
                                BluetoothDevice device = null;
                                try {
                                    device = listedBtDevices.get(obd.get("DeviceID"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                finishAddingBluetoothDevice(device, alias);
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    } else {
                        // Not paired yet: request pairing; the alias dialog follows on bond state change
                        BluetoothDevice selectedDevice = listedBtDevices.get(obd.get("DeviceID"));

                        // createBond is called reflectively; its result arrives as
                        // ACTION_BOND_STATE_CHANGED, where the receiver opens the alias dialog and
                        // finishes the activity.
                        Method m = selectedDevice.getClass().getMethod("createBond", (Class[]) null);
                        m.invoke(selectedDevice, (Object[]) null);
                    }
                    break;
                case 2:
                case 3:

                    // Wi-Fi and Wi-Fi Direct share one dialog layout with alias and password; the
                    // inner switch only picks which map and finish method the OK button uses.
                    final EditText txtPass = new EditText(ECMReaderAddDevice.this);
                    txtPass.setHint(getString(R.string.wifi_password_title));
                    // Both flags are needed: the class makes it a text field and the variation
                    // masks the typed characters.
                    txtPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    lyPopup.addView(txtPass);

                    alert.setView(lyPopup);

                    switch (obd.getInt("Type")) {
                        case 2:
                            //WIFI
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String password = txtPass.getText().toString();
                                    String alias = txtAlias.getText().toString();
                                    ScanResult device = null;
                                    try {
                                        device = listedWfDevices.get(obd.get("DeviceID"));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    finishAddingWIFIDevice(device, password, alias);
                                }
                            });
                            break;
                        case 3:
                            //WIFI DIRECT
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String password = txtPass.getText().toString();
                                    String alias = txtAlias.getText().toString();
                                    WifiP2pDevice device = null;
                                    try {
                                        device = listedPeerDevices.get(obd.get("DeviceID"));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    finishAddingWIFIDirectDevice(device, password, alias);
                                }
                            });
                            break;
                    }

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();

                    break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "startAddingDevice", false);
        }
    }

    /**
     * Returns the device row plus DeviceAlias under the result extra and closes the screen; a null
     * device fails inside the conversion, is published, and the screen stays open.
     */
    private void finishAddingBluetoothDevice(BluetoothDevice device, String alias) {
        try {
            JSONObject newDeviceJSON = convertBluetoothDeviceToJson(device);
            newDeviceJSON.put("DeviceAlias", alias);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", newDeviceJSON.toString());
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "finishAddingBluetoothDevice", false);
        }
    }

    /**
     * A null scan result, such as a row whose BSSID is no longer in the map after a rescan, makes
     * OK do nothing and leaves the screen open.
     */
    private void finishAddingWIFIDevice(ScanResult device, String password, String alias) {
        if (device != null) {
            try {
                JSONObject newDeviceJSON = convertWiFiDeviceToJson(device);
                newDeviceJSON.put("password", password);
                newDeviceJSON.put("DeviceAlias", alias);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", newDeviceJSON.toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            } catch (JSONException ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "finishAddingWIFIDevice", false);
            }
        }
    }

    /**
     * Same as the Wi-Fi path but for a peer from listedPeerDevices; the password goes into the
     * returned JSON and is not used here.
     */
    private void finishAddingWIFIDirectDevice(WifiP2pDevice device, String password, String alias) {
        if (device != null) {
            try {
                JSONObject newDeviceJSON = convertWiFiDirectDeviceToJson(device);
                newDeviceJSON.put("password", password);
                newDeviceJSON.put("DeviceAlias", alias);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", newDeviceJSON.toString());
                setResult(RESULT_OK, returnIntent);
                finish();
            } catch (JSONException ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "finishAddingWIFIDirectDevice", false);
            }
        }
    }

    /**
     * Maps an RSSI to 0..maxLevel-1 with integer division; maxLevel - 1 must be between 1 and the
     * RSSI range (45), otherwise the step is zero and the division throws.
     */
    private int calculateSignalLevel(int rssi, int maxLevel) {
        int level = 0;
        if (rssi <= MIN_RSSI) {
            level = 0;
        }
        else if (rssi >= MAX_RSSI) {
            level = maxLevel - 1;
        }
        else {
            int inputRange = (MAX_RSSI - MIN_RSSI);
            int outputRange = (maxLevel - 1);
            // With maxLevel 4 the step is 45 / 3 = 15: an RSSI of -80 gives 20 / 15 = 1 and -56
            // gives 44 / 15 = 2, while -55 or above is clamped to 3 by the branch above.
            level = (rssi - MIN_RSSI) / (inputRange / outputRange);

        }
        return level;
    }
}
