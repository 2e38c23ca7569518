/*
 * Lets the user pick a Bluetooth device and turn on Bluetooth tethering (PAN) to it, then waits
 * until the sync agent reports a connection before returning RESULT_OK. Bonded devices are loaded
 * into listedBtDevices, keyed by address, and discovery adds named devices reported to
 * receiverBtPairing; both feed the list through getDeviceJSONArray. Tapping a row either starts
 * bonding, whose completion arrives as a bond-state broadcast, or goes straight to
 * setBluetoothTethering when the device is already bonded. setBluetoothTethering asks the adapter
 * for the BluetoothPan proxy, and its BTPanServiceListener connects or disconnects according
 * to the shared connectAction flag, then polls the agent through waitForConnection.
 */
package bluetooth;

import adapters.JSONAdapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class BluetoothFinder extends ActivityBase {

    /**
     * Discovery time limit in milliseconds, used as the postDelayed delay for runnableDisconnect,
     * so a scan is cut off 12 seconds after it starts.
     */
    private final long SCAN_PERIOD = 12000;
    private BluetoothAdapter mBtAdapter;
    private TextView lblTitleDeviceSelect;
    private ProgressBar prbSearching;
    private ListView lstDevices;
    private JSONAdapter adapter;
    private LinearLayout lyEmpty;
    /**
     * Device chosen from the list; onServiceConnected compares listed devices against its address,
     * upper-cased on both sides, to decide which one to connect.
     */
    private BluetoothDevice selectedDevice;
    private Handler mHandler;

    /**
     * true makes the next PAN service callback connect selectedDevice, false makes it disconnect;
     * it is set before every setBluetoothTethering call.
     */
    private boolean connectAction = false;

    /**
     * The PAN proxy handed to onServiceConnected after each setBluetoothTethering call, used as
     * the target of the reflected connect, disconnect and getConnectionState methods.
     */
    private Object panInstance = null;
    private Method connectTetheringBLE = null, disconnectTetheringBLE = null, connectionStateTetheringBLE = null;

    /**
     * Every device shown in the list, keyed by the address string from getAddress, so each address
     * appears only once.
     */
    private HashMap<String, BluetoothDevice> listedBtDevices;

    /**
     * Held while onServiceConnected walks listedBtDevices.
     */
    private Object mutex = new Object();

    /**
     * Number of polls waitForConnection has already rescheduled; it is reset to 0 only when the
     * wait gives up.
     */
    private int waitCounter = 0;

    /**
     * Its Connected() result is what waitForConnection treats as proof that tethering worked.
     */
    private SyncAgent agent = SyncAgent.GetInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_obd_bluetooth_add);
            SetTitle(getString(R.string.bt_tethering_title), R.mipmap.icon_back_option, true, true);
            // LoadObjects must run first because LoadControls fills listedBtDevices;
            // lookForDevices then relies on mHandler and on mBtAdapter, which
            // loadAlreadyPairedDevices assigns inside LoadControls.
            LoadObjects();
            LoadControls();
            lookForDevices();
        }
        catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCreate", false);
        }
    }

    private void LoadObjects(){
        try{
            mHandler = new Handler();
            listedBtDevices = new HashMap<String, BluetoothDevice>();
        }
        catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadObjects", false);
        }
    }

    private void LoadControls(){
        try{
            lyEmpty = (LinearLayout)findViewById(R.id.lyEmpty);
            lblTitleDeviceSelect = (TextView)findViewById(R.id.lblTitleDeviceSelect);
            lblTitleDeviceSelect.setText(getString(R.string.bt_tethering_advise));
            // Rows are JSON objects with DeviceId and an optional DeviceName, as produced by
            // getDeviceJSONArray.
            adapter = new JSONAdapter(this, R.layout.row_list_compose, new JSONArray()){
                @Override
                protected void LoadItemView(View currentListItem, JSONObject rowData, int position) {
                    try{
                        super.LoadItemView(currentListItem, rowData, position);
                        TextView txtTitle = (TextView)currentListItem.findViewById(R.id.txtTitle);
                        TextView txtSubtitle = (TextView)currentListItem.findViewById(R.id.txtSubtitle);
                        ImageView imgIcon = (ImageView)currentListItem.findViewById(R.id.imgIcon);
                        ImageView imgIconSelect = (ImageView)currentListItem.findViewById(R.id.imgIconSel);

                        // org.json removes a key whose put value is null, so a device without a
                        // name has no DeviceName and its title falls back to the address, which is
                        // always the subtitle as well.
                        if (rowData.has("DeviceName"))
                            txtTitle.setText(rowData.getString("DeviceName"));
                        else
                            txtTitle.setText(rowData.getString("DeviceId"));
                        txtSubtitle.setText(rowData.getString("DeviceId"));

                        imgIcon.setImageDrawable(Utilities.GetDrawable(BluetoothFinder.this, R.mipmap.icon_circle_bluetooth));
                    }
                    catch(Exception e){
                        ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadItemView");
                    }
                }
            };

            lstDevices = (ListView)findViewById(R.id.lstDevices);
            lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try{
                        // The clicked position indexes the adapter's current JSON data, not
                        // listedBtDevices directly.
                        startAddingDevice(parent, position);
                    }
                    catch (Exception e){
                        ExceptionManager.Publish(e, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });
            lstDevices.setAdapter(adapter);

            prbSearching = (ProgressBar) findViewById(R.id.prbSearching);
            prbSearching.getIndeterminateDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.MULTIPLY);

            if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                loadAlreadyPairedDevices();

            // Fills the list with bonded devices and assigns mBtAdapter, which the scan and click
            // handlers use afterwards.
            loadAlreadyPairedDevices();
        } catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "LoadControls", false);
        }
    }

    private void loadAlreadyPairedDevices(){
        try{
            // Clearing first drops devices found by an earlier discovery, so the list restarts
            // from bonded devices only.
            listedBtDevices.clear();
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            // With no bonded devices nothing below runs, so the adapter keeps whatever data it had
            // and the empty layout is left as it is.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    listedBtDevices.put(device.getAddress(), device);
                }
                JSONArray jsonDevices = getDeviceJSONArray(listedBtDevices);
                if (jsonDevices.length() <= 0){
                    lyEmpty.setVisibility(View.VISIBLE);
                    lstDevices.setVisibility(View.GONE);
                }
                else{
                    lyEmpty.setVisibility(View.GONE);
                    lstDevices.setVisibility(View.VISIBLE);
                }
                adapter.SetData(jsonDevices);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "loadAlreadyPairedDevices", false);
            // The failure message is also shown to the user, unlike the other handlers here.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one {DeviceId, DeviceName} object per map value, with the address upper-cased; order
     * follows HashMap iteration, not pairing or discovery order. An exception stops the loop, and
     * the objects built so far are still returned.
     */
    private JSONArray getDeviceJSONArray(HashMap<String, ?> listDevices){
        JSONArray jsonDevices = new JSONArray();
        try{
            for (Object objBt : listDevices.values()){
                // Values are cast to BluetoothDevice, so the map passed in must hold only devices.
                BluetoothDevice btDevice = (BluetoothDevice)objBt;
                JSONObject jsonDevice = new JSONObject();
                jsonDevice.put("DeviceId", btDevice.getAddress().toUpperCase());
                jsonDevice.put("DeviceName", btDevice.getName());
                jsonDevices.put(jsonDevice);
            }
        }
        catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "getDeviceJSONArray", false);
        }
        return jsonDevices;
    }

    private void startAddingDevice(AdapterView<?> parent, int position){
        try {
            boolean btFound = false;
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable() only requests that the adapter turn on; nothing here waits for it.
            if (!btAdapter.isEnabled())
                btAdapter.enable();

            // Discovery is stopped before bonding or connecting to the chosen device.
            btAdapter.cancelDiscovery();

            JSONObject selectedItem = adapter.getItem(position);
            // Compares bonded addresses with the row's DeviceId, which getDeviceJSONArray
            // upper-cased; a bonded match skips bonding entirely.
            Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                String deviceAddress = device.getAddress();
                if (deviceAddress.equals(selectedItem.get("DeviceId"))) {
                    selectedDevice = device;
                    btFound = true;
                    break;
                }
            }

            // Progress is shown and the list disabled until a connect attempt ends; the PAN
            // callbacks and waitForConnection re-enable it.
            prbSearching.setVisibility(View.VISIBLE);
            lstDevices.setEnabled(false);

            if (!btFound) {
                BluetoothDevice targetDevice = listedBtDevices.get(selectedItem.get("DeviceId"));
                selectedDevice = targetDevice;
                // createBond is called by reflection and its return value is not read; the outcome
                // arrives as ACTION_BOND_STATE_CHANGED, which calls setBluetoothTethering once
                // bonding completes.
                Method m = targetDevice.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(targetDevice, (Object[]) null);
            } else {
                Log.i("blelog", "bonded");
                // Already bonded, so tethering starts at once in connect mode.
                connectAction = true;
                setBluetoothTethering();
            }
        } catch (Exception e) {}
    }

    /**
     * Registered in onResume with getIntentFilters and unregistered in onStop, so broadcasts reach
     * it only between those calls.
     */
    public BroadcastReceiver receiverBtPairing = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_FOUND:
                        try {
                            BluetoothDevice btFoundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            BluetoothDevice btDevice = listedBtDevices.get(btFoundDevice.getAddress());
                            // Only devices that are new to the map and report a name are added;
                            // unnamed ones are ignored.
                            if (btDevice == null && btFoundDevice != null && btFoundDevice.getName() != null)
                                listedBtDevices.put(btFoundDevice.getAddress(), btFoundDevice);

                            JSONObject jsonFoundDevice = new JSONObject();
                            jsonFoundDevice.put("DeviceId", btFoundDevice.getAddress().toUpperCase());
                            jsonFoundDevice.put("DeviceName", btFoundDevice.getName());
                            // The whole list is rebuilt from the map on every found device, so the
                            // adapter always mirrors listedBtDevices.
                            JSONArray newJsonDevices = getDeviceJSONArray(listedBtDevices);
                            // The empty layout is only hidden here, never shown.
                            if (newJsonDevices.length() > 0) {
                                lyEmpty.setVisibility(View.GONE);
                                lstDevices.setVisibility(View.VISIBLE);
                            }
                            adapter.SetData(newJsonDevices);
                            adapter.notifyDataSetChanged();
                        }
                        catch(Exception e){
                            ExceptionManager.Publish(e, getClass().getSimpleName(), "onReceive", false);
                        }
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                        // Only the BONDING to BONDED transition starts tethering, so other
                        // transitions and failed bonds do nothing; the broadcast's device is not
                        // compared with selectedDevice.
                        if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                            connectAction = true;
                            setBluetoothTethering();
                        }
                        break;
                }
            }
            catch(Exception e){
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onReceive", false);
            }
        }
    };

    @Override
    protected void onStop() {
        if (receiverBtPairing != null){
            try{
                // A failure, such as the receiver not being registered, is published rather than
                // thrown.
                unregisterReceiver(receiverBtPairing);
            }
            catch (Exception e){
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onStop", false);
            }
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (receiverBtPairing != null){
            try{
                registerReceiver(receiverBtPairing, getIntentFilters());
            }
            catch (Exception e){
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onStop");
            }
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share id 0, so onOptionsItemSelected tells them apart by title text.
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.bt_tethering_menu));
        menu.add(0, 0, 0, getString(R.string.bt_tethering_disconnect));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getTitle().equals(getString(R.string.bt_tethering_menu)))
                lookForDevices();
            else if (item.getTitle().equals(getString(R.string.bt_tethering_disconnect))) {
                // Disconnect mode: the next PAN callback disconnects instead of connecting.
                connectAction = false;
                setBluetoothTethering();
            }
            // The home check is separate from the title checks, so the back option cancels the
            // activity with RESULT_CANCELED.
            if (item.getItemId() == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }catch (Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onOptionsItemSelected", false);
        }
        return true;
    }

    private void lookForDevices(){
        try {
            // Any ongoing scan is cancelled before a new one starts.
            if (mBtAdapter.isDiscovering())
                mBtAdapter.cancelDiscovery();

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // After requesting enable, waits 2000 ms before reading bonded devices and
                // starting discovery, giving the adapter time to turn on.
                BluetoothAdapter.getDefaultAdapter().enable();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAlreadyPairedDevices();
                        mBtAdapter.startDiscovery();
                        prbSearching.setVisibility(View.VISIBLE);
                        // Schedules runnableDisconnect to end the scan after SCAN_PERIOD.
                        mHandler.postDelayed(runnableDisconnect, SCAN_PERIOD);
                    }
                }, 2000);
            } else {
                mBtAdapter.startDiscovery();
                prbSearching.setVisibility(View.VISIBLE);
                mHandler.postDelayed(runnableDisconnect, SCAN_PERIOD);
            }
        }catch(Exception e){
            ExceptionManager.Publish(e, getClass().getSimpleName(), "lookForDevices", false);
        }
    }

    /**
     * Found devices, end of discovery and bond-state changes, the three actions receiverBtPairing
     * handles.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Connects or disconnects Bluetooth tethering (PAN) depending on connectAction
     */
    public void setBluetoothTethering() {
        try {
            // Cancels the pending scan timeout and stops discovery before tethering starts.
            mHandler.removeCallbacks(runnableDisconnect);
            if (mBtAdapter.isDiscovering())
                mBtAdapter.cancelDiscovery();

            // BluetoothPan's connect, disconnect and getConnectionState are reached by reflection;
            // each takes a BluetoothDevice.
            Class<?> BluetoothPan = Class
                    .forName("android.bluetooth.BluetoothPan");
            connectTetheringBLE = BluetoothPan.getDeclaredMethod(
                    "connect", BluetoothDevice.class);
            disconnectTetheringBLE = BluetoothPan.getDeclaredMethod(
                    "disconnect", BluetoothDevice.class);
            connectionStateTetheringBLE = BluetoothPan.getDeclaredMethod(
                    "getConnectionState", BluetoothDevice.class);

            BTPanServiceListener btpl = new BTPanServiceListener(
                    getApplicationContext());

            // Each call uses a fresh listener with allowConnection set; the listener clears it
            // once it has acted, so later callbacks on the same listener do nothing.
            btpl.allowConnection = true;

            // The adapter hands the PAN proxy to btpl.onServiceConnected, where the connect or
            // disconnect is carried out against it as panInstance.
            mBtAdapter.getProfileProxy(getApplicationContext(), btpl, 5 /* BluetoothProfile.PAN */);

            prbSearching.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            // Any reflection or construction failure hands control back to the user.
            lstDevices.setEnabled(true);
            prbSearching.setVisibility(View.GONE);
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "setBluetoothTethering", false);
        }
    }


    /**
     * Carries out the PAN action once the proxy service is connected, reading connectAction,
     * selectedDevice and listedBtDevices from the activity.
     */
    public class BTPanServiceListener implements BluetoothProfile.ServiceListener {

        private final Context context;
        public boolean allowConnection = false;

        public BTPanServiceListener(Context context) {
            this.context = context;
        }

        public void onServiceDisconnected(int profile) {
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                panInstance = proxy;
                synchronized (mutex) {

                    // Walks every listed device, but in connect mode acts only on the one whose
                    // address matches selectedDevice and breaks after it.
                    for (BluetoothDevice btDevice : listedBtDevices.values()) {

                        try {
                            if (allowConnection) {
                                if (connectAction) {
                                    // CONNECTING WITH BLUETOOTH DEVICE
                                    if (selectedDevice.getAddress().toUpperCase().equals(btDevice.getAddress().toUpperCase())) {
                                        connectTetheringBLE.invoke(panInstance, btDevice);
                                        // The connection state is read 1500 ms after connect; a
                                        // connected state moves on to waiting for the agent, and
                                        // anything else switches to disconnect mode and calls
                                        // setBluetoothTethering again to undo the attempt.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    int connectedState = (int)connectionStateTetheringBLE.invoke(panInstance, selectedDevice);
                                                    if (connectedState == BluetoothProfile.STATE_CONNECTED){
                                                        allowConnection = false;
                                                        waitForConnection();
                                                    }
                                                    else{
                                                        lstDevices.setEnabled(true);
                                                        prbSearching.setVisibility(View.GONE);
                                                        connectAction = false;
                                                        allowConnection = false;
                                                        setBluetoothTethering();
                                                    }
                                                }
                                                catch (Exception e){
                                                    lstDevices.setEnabled(true);
                                                    prbSearching.setVisibility(View.GONE);
                                                }
                                            }
                                        }, 1500);
                                        break;
                                    }
                                } else if (btDevice.equals(selectedDevice) || (int) connectionStateTetheringBLE.invoke(panInstance, btDevice) == BluetoothProfile.STATE_CONNECTED) {
                                    // Disconnect mode acts on the device just tried or the one the
                                    // tethering is up with, and clears allowConnection before calling
                                    // disconnect, so later iterations skip.
                                    lstDevices.setEnabled(true);
                                    prbSearching.setVisibility(View.GONE);
                                    allowConnection = false;
                                    disconnectTetheringBLE.invoke(panInstance, btDevice);
                                }
                            }
                        } catch (Exception e) {
                            // An error on one device re-enables the list, and the loop continues
                            // with the next device.
                            lstDevices.setEnabled(true);
                            prbSearching.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                lstDevices.setEnabled(true);
                prbSearching.setVisibility(View.GONE);
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onServiceConnected", false);
            }
        }

        /**
         * Polls agent.Connected() every 2000 ms. Example: the first check runs 2 s after the call
         * with waitCounter 0; each miss increments it and reschedules, so the ninth check sees
         * waitCounter 8 and gives up about 18 s after starting, resetting the counter and connect
         * mode.
         */
        public void waitForConnection(){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (agent != null && agent.Connected()){
                            // Success ends the activity with RESULT_OK and an empty intent.
                            ShowToast(getString(R.string.bt_tethering_success), ToastType.Warning);
                            Intent btIntent = new Intent();
                            setResult(RESULT_OK, btIntent);
                            finish();
                        }
                        else if (waitCounter < 8) {
                            waitCounter++;
                            waitForConnection();
                        }
                        else{
                            waitCounter = 0;
                            connectAction = false;
                            lstDevices.setEnabled(true);
                            prbSearching.setVisibility(View.GONE);
                            ShowToast(getString(R.string.bt_tethering_nosuccess), ToastType.Warning);
                        }
                    }
                    catch (Exception e){
                        lstDevices.setEnabled(true);
                        prbSearching.setVisibility(View.GONE);
                        ExceptionManager.Publish(e, getClass().getSimpleName(), "waitForConnection", false);
                    }
                }
            }, 2000);
        }

        /**
         * True only when an active network exists and reports connected.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

        /**
         * Discovery timeout: hides progress only if discovery was still running, so a scan that
         * already finished leaves the bar as it was.
         */
        private Runnable runnableDisconnect= new Runnable() {
        @Override
        public void run() {
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
                prbSearching.setVisibility(View.GONE);
            }
        }
    };
}
