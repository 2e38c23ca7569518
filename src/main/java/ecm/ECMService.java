/*
 * Keeps a background link to a vehicle engine-data reader over Bluetooth LE, Bluetooth RFCOMM
 * sockets, Wi-Fi Direct or a Wi-Fi TCP socket, chosen from the reader type of the device selected
 * in Registry. StartService builds an ECMReaderInfo and turns on the needed radio, then
 * ConnectToDevice runs the matching StartListener method, and received bytes go to
 * readerInfo.ECMProcessor. Every connect or drop goes through onConnectionStatusChanged, which
 * sets or cancels AlarmManager alarms for reconnect back-off, connection timeout and periodic
 * command writes; those alarms are delivered to MainReceiver with a Type extra. Connectivity,
 * vehicle data and ignition changes are broadcast as intents, DTC codes go to SQLite, and optional
 * debug logs are written to daily files and later turned into binaries for upload.
 */
package ecm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import binaries.beBinary;
import binaries.daBinaries;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.MainReceiver;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;

import gps.LocationService;
import gps.beAddress;
import gps.enumGPSEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import tts.SpeakerServices;

import utilities.Utilities;
import utilities.enumRequestCode;

public class ECMService extends Service {

    /**
     * Action names for the intents this service broadcasts. The connectivity intent carries a
     * "connected" boolean and the ignition intent an "ignitionOn" boolean. WriteLog also sends the
     * vehicle-data intent, with "data" and "type" extras, so listeners of that action get log
     * traffic as well as data updates.
     */
    public static final String BROADCAST_ACTION_CONNECTIVITY = "tso.ecm.connectivityevent";
    public static final String BROADCAST_ACTION_VEHICLEDATA = "tso.ecm.vehicledata";
    public static final String BROADCAST_ACTION_INGNITION = "tso.ecm.ignition";
    public static final String ECM_READER_STATUS_CHANGE = "ecm.ECM_READER_STATUS_CHANGE";
    /**
     * Set in onCreate and returned by GetInstance. It is null until the system has created the
     * service, so static callers must allow for that.
     */
    private static ECMService ecmAgent;
    public final UUID NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final UUID INDICATION_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Service record UUID passed to the RFCOMM socket factory methods in StartListener_Bluetooth.
     */
    public final UUID BLUETOOTH_UUID_SOCKET = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Static, shared snapshot of vehicle state that outlives any single service instance.
     * onConnectionStatusChanged sets its connectivity status and, for the motion-stop case, its
     * speed. onVehicleInfoChanged stamps its last read time, and ConnectToDevice records each
     * connection attempt on it.
     */
    public static VehicleInfo currentVehicleInfo = new VehicleInfo();
    /**
     * Gates file output in WriteLog. It changes only through EnableLogs, which also copies it into
     * the pref_enableEcmLog shared preference.
     */
    private static boolean ENABLED_LOGS = false;
    public static double odometerMalfunctionValue = 5.0d;
    public static final String filterOdometerMalfunction = "malfunctiondiagnostic.odometer.checkcompliance";
    /**
     * GATT client for BLE readers. Each BLE connect attempt replaces it and StopService closes it.
     * WriteCommand and the read and send helpers need it to be non-null.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Tracks the Wi-Fi Direct handshake. The receiver and peerListListener act only when it holds
     * the value they expect, which orders the steps: INITIAL_PROCESS,
     * CREATING_WIFI_DIRECT_CONNECTION, DISCOVERING_WIFI_DIRECT_PEERS,
     * WIFI_DIRECT_PEERS_DISCOVERED, then WIFI_DIRECT_CONNECTION_PROCESS_FINISH.
     */
    public enumWIFIDirectStatus wifiDirectStatus;
    /**
     * Becomes STARTED only after StartService confirms the radio is on. ConnectToDevice does
     * nothing while it is STOPPED or PAUSED, so StopService sets STOPPED first to block any
     * reconnect alarm that fires later.
     */
    public enumServiceStatus SERVICESTATUS = enumServiceStatus.STOPPED;
    public BluetoothSocket bluetoothSocket = null;
    public OutputStream outputs;
    public InputStream inputs;
    public ECMReaderInfo readerInfo;
    public byte[] buffer = null;
    /**
     * Holds what remains of a BLE command after WriteCommand sends its first 20-byte chunk.
     */
    public byte[] bufferCommand = null;
    /**
     * Reset to INITIAL_STATUS each time WriteCommand starts a BLE command, and included in the
     * onCharacteristicRead log title.
     */
    public enumCommandStatus COMMANDSTATUS = enumCommandStatus.INITIAL_STATUS;
    public boolean readingInProccess = true;
    public PreferedUUIDs preferedUUIDs = null;
    /**
     * Created when the service is constructed, which Android does on the main thread. So
     * postDelayed in StartListener_Wi-Fi runs createWIFISocket on the main looper, which then
     * starts its own thread.
     */
    public Handler socketHandler = new Handler();
    /**
     * Index into the reconnect back-off table in StartTimer_Reconnect. StartService and every
     * successful connection set it back to zero.
     */
    public int reconnectionAttempts = 0;
    /**
     * Loop condition for the Wi-Fi TCP reader thread. It is set true when the network is
     * requested, before the socket exists, and cleared by StopService or when the reader thread
     * exits.
     */
    public boolean isWifiSocketConnected = false;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private BluetoothGattCallback btGattCallback;
    private WifiP2pManager.ActionListener wifiP2pConnectListener;
    private WifiP2pManager.ActionListener wifiP2pDisconnectListener;
    /**
     * setDTCCode processes a snapshot only when DateManagement.UTCDateNowLong has moved more than
     * minimunQueryDTCTime (3600000) past the last processed one. Because lastDTCReading starts at
     * 0, the first snapshot after the service is created goes through.
     */
    private long lastDTCReading = 0;
    private int minimunQueryDTCTime = 3600000;
    /**
     * Edge detector for the spoken connected and disconnected announcements, so repeated reports
     * of the same state speak only once.
     */
    private boolean ecmConnectionActive = false;
    /** The teardown of the last StopService, which a later StartService waits for. */
    private volatile Thread stopThread;
    public ECMMotionSettings motionSettings = new ECMMotionSettings();
    public ECMMalfunctionDiagnosticsUtil ecmMalfunctionDiagnosisUtil = new ECMMalfunctionDiagnosticsUtil();
    public String lastECMIDConnected = "";
    /**
     * Delay of the connection-timeout alarm, 60000 ms or one minute. It is set after each attempt
     * that ConnectToDevice reports as started.
     */
    private int ConnectionTimeoutMS = 60000;
    /**
     * Handles for the four AlarmManager alarms. Each Start method cancels the old one before
     * setting a new one, so at most one of each kind is pending. Each Stop method cancels it and
     * sets it to null.
     */
    private PendingIntent pi_WriteCommand, pi_ConnectionTimeOut, pi_Reconnect, pi_logTimer;
    /**
     * Last connectivity state passed to LocationService. It starts true, so the first
     * disconnection creates an ECM_READER_DISCONNECTED event while a first connection creates
     * none.
     */
    private boolean isLastConnectionStatusOn = true;
    /**
     * Motion-stop debounce. The counter rises on each disconnection report. When it has reached 4
     * (the fifth report in a row) and ECM motion is on in Registry, a stop and zero speed are
     * recorded once. ecmMotionStopEnable blocks repeats until a connection resets both.
     */
    private int stopEcmMotionCount = 4;
    private int currentStopEcmMotionCount = 0;
    private boolean ecmMotionStopEnable = false;
    /**
     * Built once in onCreate and reused. Extras put on an intent stay between sends, so each
     * broadcast can still carry extras from earlier calls.
     */
    private Intent broadcastIntentConnectivity, broadcastIntentVehicleData, broadcastIntentIgnition;
    /**
     * Handles radio and Wi-Fi Direct broadcasts registered in onStartCommand, but only for the
     * transport of the current reader. It returns at once until StartService has set readerInfo. A
     * lost radio while STARTED restarts the service rather than only stopping it, so a new attempt
     * is ready when the radio comes back.
     */
    public BroadcastReceiver receiver_BT_WIFI_Status = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                if (readerInfo == null) return;
                final String action = intent.getAction();
                switch(action)
                {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_LE || readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_SOCKETS){
                            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            switch (btState) {
                                case BluetoothAdapter.STATE_CONNECTED:
                                case BluetoothAdapter.STATE_ON:
                                    if (SERVICESTATUS == enumServiceStatus.STOPPED || SERVICESTATUS == enumServiceStatus.PAUSED)
                                        StartService();
                                    break;
                                case BluetoothAdapter.STATE_DISCONNECTED:
                                case BluetoothAdapter.STATE_OFF:
                                    // StopService and StartService each do their work on a new
                                    // thread; the start's thread waits for the stop's to end.
                                    if (SERVICESTATUS == enumServiceStatus.STARTED) {
                                        StopService();
                                        StartService();
                                    }
                                    break;
                            }
                        }
                        break;

                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT || readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI){
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            // A connected network restarts a stopped or paused service. A drop
                            // restarts a running one.
                            if (networkInfo.isConnected()) {
                                if (SERVICESTATUS == enumServiceStatus.STOPPED || SERVICESTATUS == enumServiceStatus.PAUSED)
                                    StartService();
                            }
                            else {
                                if (SERVICESTATUS == enumServiceStatus.STARTED) {
                                    StopService();
                                    StartService();
                                }
                            }
                        }
                        break;

                    case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT){
                            // The status moves to DISCOVERING before requestPeers. Later
                            // peer-change broadcasts are then ignored until
                            // StartListener_WiFiDirect resets the status, so peers are requested
                            // once per attempt.
                            if (p2pManager != null && wifiDirectStatus == enumWIFIDirectStatus.CREATING_WIFI_DIRECT_CONNECTION) {
                                wifiDirectStatus = enumWIFIDirectStatus.DISCOVERING_WIFI_DIRECT_PEERS;
                                p2pManager.requestPeers(p2pChannel, peerListListener);
                            }
                        }
                        break;
                    case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                        if(readerInfo.ReaderType.GetConnectionType() == enumConnectionType.WIFI_DIRECT){
                            // Only a group that reached WIFI_CONNECTION_SUCCESFULLY is torn down
                            // when it drops. cancelConnect and removeGroup clear any pending
                            // invitation and the group, and the status reset lets a new discovery
                            // start.
                            if (wifiDirectStatus == enumWIFIDirectStatus.WIFI_CONNECTION_SUCCESFULLY) {
                                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                                if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                                    p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                    p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                    wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
                                    onConnectionStatusChanged(false);
                                }
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onReceive");
            }
        }
    };

    public enum enumServiceStatus {
        STOPPED, STARTED, PAUSED, EXECUTING
    }

    public enum enumCommandStatus {
        INITIAL_STATUS, COMMAND_SENT, COMMAND_SENT_PARTIALLY, GETTING_DATA, CLEANING_STREAM
    }


    /**
     * Looks up the default shared preferences for the Registry context. The result is not kept.
     */
    public ECMService() {
        try {
            PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ECMService");
        }
    }

    /**
     * Returns the instance registered in onCreate, or null before the service is created.
     */
    public static ECMService GetInstance() {
        return ecmAgent;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // Publishing the instance here lets static callers reach the service as soon as it
            // exists, before onStartCommand runs.
            ecmAgent = this;
            broadcastIntentConnectivity = new Intent(BROADCAST_ACTION_CONNECTIVITY);
            broadcastIntentVehicleData = new Intent(BROADCAST_ACTION_VEHICLEDATA);
            broadcastIntentIgnition = new Intent(BROADCAST_ACTION_INGNITION);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Each start command registers the status receiver and then starts the connection.
     * START_REDELIVER_INTENT asks the system to restart the service with the last intent if its
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            mFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            this.registerReceiver(receiver_BT_WIFI_Status, mFilter);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStartCommand.receiver_BT_WIFI_Status");
        }
        try {
            StartService();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStartCommand");
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        try {

            // StopService's teardown runs on its own thread, so the receiver is unregistered and
            // logging turned off here without waiting for it.
            StopService();
            if (receiver_BT_WIFI_Status != null)
                unregisterReceiver(receiver_BT_WIFI_Status);
            EnableLogs(false);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onDestroy");
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Runs on a new thread because reading the selected device and enabling radios can block. If
     * no device is selected, or it lacks DeviceTypeID, an empty ECMReaderInfo is set and
     * SERVICESTATUS is left as it was, so no connection is tried.
     */
    public void StartService() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // A stop asked for before this start finishes its teardown first
                        Thread stopping = stopThread;
                        if (stopping != null) stopping.join();
                        JSONObject vehicleSelected = Registry.GetInstance().GetOBDSelectedDevice();
                        // A fresh start goes back to the shortest reconnect delay.
                        reconnectionAttempts = 0;
                        if (vehicleSelected != null && vehicleSelected.has("DeviceTypeID")) {
                            readerInfo = new ECMReaderInfo(vehicleSelected);
                            if (readerInfo != null) {
                                // The processor is reset before any connection so it starts from
                                // known state.
                                readerInfo.ECMProcessor.resetProperties(0);
                                try {
                                    switch (readerInfo.ReaderType.GetConnectionType()) {
                                        case BLUETOOTH_LE:
                                        case BLUETOOTH_SOCKETS:
                                            // Turns the radio on if it is off. Errors here are
                                            // only printed because checkCommunicationServices
                                            // below checks again and decides.
                                            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                            if (!btAdapter.isEnabled()) btAdapter.enable();
                                            break;
                                        case WIFI_DIRECT:
                                        case WIFI:
                                            WifiManager wifiManager = (WifiManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                            wifiManager.setWifiEnabled(true);
                                            break;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // The status becomes STARTED and a connection starts only when the
                            // needed radio reports enabled. Otherwise nothing starts here, and a
                            // later radio-on broadcast to the receiver calls StartService again.
                            if (checkCommunicationServices(readerInfo.ReaderType)) {
                                SERVICESTATUS = enumServiceStatus.STARTED;
                                ConnectToDevice();
                            }

                        } else {
                            readerInfo = new ECMReaderInfo();
                        }

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartService.Thread");
                    }
                }
            }.start();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartService");
        }
    }

    /**
     * Returns whether the radio for this reader type is on, trying to turn it on when it is off.
     * For Bluetooth, enable() returning true means the request was accepted. For Wi-Fi,
     * setWifiEnabled's result is returned when Wi-Fi is disabled or unknown, and in-between states
     * such as ENABLING give false. A missing adapter, an unlisted transport or an exception also
     * give false.
     */
    private boolean checkCommunicationServices(enumReaderType readerType) {
        boolean isEnabled = false;
        try {
            switch (readerType.GetConnectionType()) {
                case BLUETOOTH_LE:
                case BLUETOOTH_SOCKETS:
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null) {
                        isEnabled = btAdapter.isEnabled();
                        if (!isEnabled) isEnabled = btAdapter.enable();
                    }
                    break;
                case WIFI_DIRECT:
                case WIFI:
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN)
                        isEnabled = wifiManager.setWifiEnabled(true);
                    else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                        isEnabled = true;
                    break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "checkCommunicationServices", false);
        }
        return isEnabled;

    }

    /**
     * The status becomes STOPPED at once on the calling thread so ConnectToDevice and the receiver
     * stop acting. Teardown runs on a new thread. Calling onConnectionStatusChanged with forceDown
     * true reports the drop without setting a reconnect alarm.
     */
    public void StopService() {
        try {
            SERVICESTATUS = enumServiceStatus.STOPPED;
            stopThread = new Thread() {
                @Override
                public void run() {
                    try {
                        StopTimer_Reconnect();
                        StopTimer_ConnectionTimeOut();
                        StopTimer_WriteCommands();
                        onConnectionStatusChanged(false, true);
                        try {
                            // Transport teardown and the reader-type reset run only on API 18 and
                            // above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                switch (readerInfo.ReaderType.GetConnectionType()) {
                                    case BLUETOOTH_LE:
                                        if (bluetoothGatt != null) {
                                            bluetoothGatt.disconnect();
                                            bluetoothGatt.close();
                                        }
                                        break;
                                    case BLUETOOTH_SOCKETS:
                                        if (bluetoothSocket != null) {
                                            try {
                                                inputs.close();
                                                outputs.close();
                                                bluetoothSocket.close();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        break;
                                    case WIFI_DIRECT:
                                        if (p2pManager != null) {
                                            p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                            p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                        }
                                        break;
                                    case WIFI:
                                        // Clearing the flag ends the Wi-Fi reader loop at its next
                                        // pass.
                                        isWifiSocketConnected = false;
                                        break;
                                }
                                // Sets the reader type to UNDEFINED, so later switches on it see
                                // UNDEFINED until StartService builds a new ECMReaderInfo.
                                ECMService.GetInstance().readerInfo.ReaderType = enumReaderType.UNDEFINED;
                            }
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService.RemoveObjects");
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService.Thread");
                    }
                }
            };
            stopThread.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StopService");
        }
    }

    /**
     * Starts a GATT or RFCOMM connection to readerInfo.DeviceID. The return value tells
     * ConnectToDevice whether to set the connection timeout. It returns false when Bluetooth is
     * off or early setup throws, and true after starting an asynchronous GATT connect. It returns
     * false once an RFCOMM socket has connected and reading has begun. If the device is already
     * among connected GATT devices, it does nothing and returns true.
     */
    public boolean StartListener_Bluetooth() {
        boolean success = true;
        Registry reg;
        boolean isEnabled;
        try {
            WriteLog("StartListener_Bluetooth", "Trying to connect ...", enumECMLogType.CONNECTION_DATA);
            reg = Registry.GetInstance();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            isEnabled = adapter.isEnabled();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_Bluetooth");
            return false;
        }
        if (!isEnabled) return false;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) reg.getBaseContext().getSystemService(BLUETOOTH_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Addresses are compared in upper case, so readerInfo.DeviceID must be stored in
                // upper case to match.
                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                boolean isDeviceConnected = false;
                if (devices != null) {
                    for (BluetoothDevice dv : devices) {
                        if (dv.getAddress().toUpperCase().equals(readerInfo.DeviceID))
                            isDeviceConnected = true;
                    }

                    if (!isDeviceConnected) {
                        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(readerInfo.DeviceID);
                        if (readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_LE) {
                            if (btGattCallback == null) InitializeBLECallback();
                            // Any earlier GATT client is closed first so the shared callback never
                            // serves two live connections.
                            if (bluetoothGatt != null) try {
                                bluetoothGatt.disconnect();
                                bluetoothGatt.close();
                            } catch (Exception ex) {
                            }

                            // autoConnect is false, so this is a direct connect attempt. Its
                            // result arrives later on btGattCallback.
                            bluetoothGatt = device.connectGatt(this, false, btGattCallback);
                        } else if (readerInfo.ReaderType.GetConnectionType() == enumConnectionType.BLUETOOTH_SOCKETS) {
                            if (bluetoothSocket != null) bluetoothSocket.close();
                            // From API 10 the socket is created without requiring an authenticated
                            // link. Older versions use the authenticated variant.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                                bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID_SOCKET);
                            else
                                bluetoothSocket = device.createRfcommSocketToServiceRecord(BLUETOOTH_UUID_SOCKET);
                            // A failed socket attempt still reports true so the connection timeout retries it
                            try {
                                // connect() blocks this thread, which belongs to ConnectToDevice,
                                // until the socket connects or fails.
                                bluetoothSocket.connect();
                                if (bluetoothSocket.isConnected()) {
                                    // The processor is told 1 when the socket connects.
                                    // readBluetoothSocket reports 2 when it drops.
                                    readerInfo.ECMProcessor.onSocketConnectionChange(1);
                                    onConnectionStatusChanged(true);
                                    // The streams are taken before readBluetoothSocket starts
                                    // because its loop reads from inputs.
                                    inputs = bluetoothSocket.getInputStream();
                                    outputs = bluetoothSocket.getOutputStream();
                                    readBluetoothSocket();
                                } else
                                    return success;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return success;
                            }
                            try {
                                // A positive write-command period sends the first command now.
                                // WriteCommand then sets the periodic alarm itself.
                                if (readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
                                    WriteCommand();
                                WriteLog("onConnectionStateChange", "Connected", enumECMLogType.CONNECTION_DATA);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // False stops ConnectToDevice from setting a timeout for a socket that
                            // is already connected.
                            success = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_Bluetooth");
        }
        return success;
    }

    /**
     * Builds the one GATT callback reused for every BLE connection. Each event is logged and
     * passed to readerInfo.ECMProcessor. readerInfo is read when the event arrives, so a newly
     * built reader gets events through the same callback.
     */
    private void InitializeBLECallback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                btGattCallback = new BluetoothGattCallback() {
                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        try {

                            readerInfo.ECMProcessor.onDescriptorWrite(gatt, descriptor, status);

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
                        }
                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                        try {
                            // A status of 133 counts as a failure even when newState reports
                            // connected. The client is then closed and a reconnect set instead of
                            // discovering services.
                            if (newState == BluetoothGatt.STATE_CONNECTED && status != 133) {
                                // Services must be discovered before characteristics can be used.
                                // The result arrives in onServicesDiscovered, which passes it to
                                // the processor.
                                gatt.discoverServices();
                                WriteLog("onConnectionStateChange", "Connected: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Connected: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                                onConnectionStatusChanged(true);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED || status == 133) {
                                try {
                                    // Closing frees this client. The next StartListener_Bluetooth
                                    // creates a fresh one.
                                    gatt.disconnect();
                                    gatt.close();
                                } catch (Exception ex) {
                                }
                                WriteLog("onConnectionStateChange", "Disconnected: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Disconnected: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                                onConnectionStatusChanged(false);
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                                WriteLog("onConnectionStateChange", "Disconnecting ...: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Disconnecting ...: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                                WriteLog("onConnectionStateChange", "Connecting ...: status=" + status + " newState=" + newState, enumECMLogType.CONNECTION_DATA);
                                WriteLog("onConnectionStateChange", "Connecting ...: status=" + status + " newState=" + newState, enumECMLogType.RAW_DATA);
                            }
                            // The processor sees every state change, including those already
                            // handled above.
                            readerInfo.ECMProcessor.onConnectionStateChange(gatt, status, newState);
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStateChange", false);
                        }

                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        try {

                            readerInfo.ECMProcessor.onServicesDiscovered(gatt, status);

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onServicesDiscovered", false);
                        }
                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, final android.bluetooth.BluetoothGattCharacteristic characteristic) {
                        try {

                            byte[] value = characteristic.getValue();
                            // Notifications are logged as text and as hex before parsing. The
                            // characteristic UUID string lets the processor tell sources apart.
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicChanged ASCII", new String(value, "UTF-8"), enumECMLogType.RAW_DATA);
                            WriteLog(characteristic.getUuid().toString() + "onCharacteristicChanged HEX  ", Utilities.byteArrayToHexString(value), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicChanged(characteristic.getUuid().toString(), value);

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
                        }
                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        try {

                            byte[] value = characteristic.getValue();
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicWrite", new String(value, "UTF-8"), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicWrite(characteristic.getUuid().toString(), value);

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
                        }
                    }

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        try {

                            byte[] value = characteristic.getValue();
                            WriteLog(characteristic.getUuid().toString() + " onCharacteristicRead - " + COMMANDSTATUS.toString(), new String(value, "UTF-8"), enumECMLogType.RAW_DATA);
                            readerInfo.ECMProcessor.onCharacteristicRead(characteristic.getUuid().toString(), value);

                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicRead", false);
                        }
                    }
                };
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "InitializeBLECallback");
        }
    }

    /**
     * Starts a read of TX_Characteristic in RX_Service, both taken from preferedUUIDs. The value
     * arrives in onCharacteristicRead. If the client, preferedUUIDs or the service is missing, the
     * resulting exception is published and nothing is read.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readNull() {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.TX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " readNull", "Read Action TX (readNull)", enumECMLogType.RAW_DATA);
            bluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readNull", false);
        }
    }

    /**
     * Starts a read of RX_Characteristic in RX_Service. The value arrives in onCharacteristicRead
     * and goes to the processor.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readData() {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " readData", "Read Action RX (ReadData)", enumECMLogType.RAW_DATA);
            bluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readData", false);
        }
    }

    /**
     * Writes a single zero byte to RX_Characteristic. Completion is reported through
     * onCharacteristicWrite.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendNull() {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(preferedUUIDs.RX_Service).getCharacteristic(preferedUUIDs.RX_Characteristic);
            WriteLog(characteristic.getUuid().toString() + " SendNull", "SendNull <00>", enumECMLogType.RAW_DATA);
            String nullstring = "\0";
            byte[] btarry = nullstring.getBytes();
            characteristic.setValue(btarry);
            bluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "sendNull", false);
        }
    }

    /**
     * Runs a blocking read loop on a new thread. Each read's bytes go to the processor as a
     * notification with a null UUID. The loop ends when the socket stops reporting connected or a
     * read throws. Both exits tell the processor 2 and call onConnectionStatusChanged(false),
     * which sets a reconnect alarm.
     */
    private void readBluetoothSocket() {
        try {
            new Thread() {
                public void run() {
                    try {
                        // Local 5120-byte buffer, separate from the buffer field, so one read
                        // hands over at most 5120 bytes.
                        byte[] buffer = new byte[5120];
                        while (bluetoothSocket != null & bluetoothSocket.isConnected()) {
                            int bytes = inputs.read(buffer);

                            // Copying trims to the bytes actually read, so stale bytes from
                            // earlier reads are not passed on. At end of stream read returns -1,
                            // the negative array size throws, and the catch below reports the
                            // disconnection.
                            byte[] toSend = new byte[bytes];
                            System.arraycopy(buffer, 0, toSend, 0, toSend.length);
                            readerInfo.ECMProcessor.onCharacteristicChanged(null, toSend);
                        }
                        if (bluetoothSocket != null & !bluetoothSocket.isConnected()) {
                            WriteLog("onConnectionStateChange", "Disconnected", enumECMLogType.CONNECTION_DATA);
                            readerInfo.ECMProcessor.onSocketConnectionChange(2);
                            onConnectionStatusChanged(false);
                        }
                    } catch (Exception ex) {
                        WriteLog("onConnectionStateChange", "Disconnected", enumECMLogType.CONNECTION_DATA);
                        readerInfo.ECMProcessor.onSocketConnectionChange(2);
                        onConnectionStatusChanged(false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "readBluetoothSocket.Thread", false);
        }
    }

    /**
     * Creates the Wi-Fi Direct manager, channel and logging listeners once, then starts peer
     * discovery and moves to CREATING_WIFI_DIRECT_CONNECTION. The rest of the handshake happens in
     * the broadcast receiver and peerListListener. It returns true unless setup throws, so the
     * connection timeout covers the whole handshake.
     */
    public boolean StartListener_WiFiDirect() {
        boolean success = true;
        wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
        try {
            if (p2pManager == null)
                p2pManager = (WifiP2pManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            if (p2pChannel == null)
                p2pChannel = p2pManager.initialize(Registry.GetInstance().getApplicationContext(), Registry.GetInstance().getApplicationContext().getMainLooper(), null);
            if (wifiP2pConnectListener == null) wifiP2pConnectListener = new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.i("digi", "Success Connect");
                }

                @Override
                public void onFailure(int reason) {
                    Log.i("digi", "Failure Connect");
                }
            };
            if (wifiP2pDisconnectListener == null)
                wifiP2pDisconnectListener = new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("digi", "Success Disconnect");

                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i("digi", "Failure Disconnect");

                    }
                };
            // discoverPeers only starts a scan. Results arrive as WIFI_P2P_PEERS_CHANGED_ACTION
            // broadcasts.
            p2pManager.discoverPeers(p2pChannel, wifiP2pConnectListener);
            wifiDirectStatus = enumWIFIDirectStatus.CREATING_WIFI_DIRECT_CONNECTION;
        } catch (Exception ex) {
            success = false;
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_WiFiDirect");
        }
        return success;
    }

    /**
     * Handles the peer list the receiver requested. It picks the peer whose address matches
     * readerInfo.DeviceID, ignoring case, and connects with WPS keypad setup using
     * readerInfo.Passphrase as the PIN. With no match, deviceAddress stays empty, no connect is
     * made, and the status stays at PEERS_DISCOVERED until the connection timeout starts a new
     * attempt.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(final WifiP2pDeviceList peers) {

            try {
                // The status check means only the first peer list after discovery is handled.
                if (wifiDirectStatus == enumWIFIDirectStatus.DISCOVERING_WIFI_DIRECT_PEERS) {
                    wifiDirectStatus = enumWIFIDirectStatus.WIFI_DIRECT_PEERS_DISCOVERED;
                    WifiP2pConfig config = new WifiP2pConfig();
                    config.wps.setup = WpsInfo.KEYPAD;
                    config.wps.pin = readerInfo.Passphrase;
                    String deviceAddress = "";
                    for (WifiP2pDevice peer : peers.getDeviceList()) {
                        if (peer.deviceAddress.toLowerCase().equals(readerInfo.DeviceID.toLowerCase())) {
                            deviceAddress = peer.deviceAddress;
                            break;
                        }
                    }
                    config.deviceAddress = deviceAddress;
                    if (!deviceAddress.equals("")) {
                        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                // Success counts only if nothing else has changed the status
                                // meanwhile. Only WVA_DIGI readers pass the peer list on to the
                                // processor.
                                if (wifiDirectStatus == enumWIFIDirectStatus.WIFI_DIRECT_PEERS_DISCOVERED) {
                                    wifiDirectStatus = enumWIFIDirectStatus.WIFI_DIRECT_CONNECTION_PROCESS_FINISH;
                                    switch (readerInfo.ReaderType) {
                                        case WVA_DIGI:
                                            readerInfo.ECMProcessor.onDiscoveredPeers(peers);
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                                // A failed connect goes back to INITIAL_PROCESS, so peer
                                // broadcasts are ignored until discovery starts again.
                                wifiDirectStatus = enumWIFIDirectStatus.INITIAL_PROCESS;
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPeersAvailable", false);
            }
        }
    };

    /**
     * Joins the network whose SSID, without quotes, equals readerInfo.Name. It uses a saved
     * profile or builds a new one from readerInfo.Passphrase. If the phone is on another network,
     * that network is disabled and removed first. The TCP socket opens one second later through
     * socketHandler. True is returned once the network is requested, so the connection timeout
     * covers joining and socket setup.
     */
    public boolean StartListener_WiFi() {
        try {
            WifiManager wifiManager = (WifiManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
            WifiConfiguration wifiConfiguration = null;
            WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
            for (WifiConfiguration configuration : configurationList) {
                // Saved SSIDs are stored in quotes. Removing them lets the SSID match the plain
                // readerInfo.Name.
                if (configuration.SSID.replace("\"", "").equals(readerInfo.Name)) {
                    wifiConfiguration = configuration;
                    break;
                }
            }
            if (wifiConfiguration == null) {
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = convertToQuotedString(readerInfo.Name);
                conf.preSharedKey = convertToQuotedString(readerInfo.Passphrase);
                conf.status = WifiConfiguration.Status.CURRENT;
                // The new profile allows WPA and RSN with TKIP or CCMP, so it can join either WPA
                // or WPA2 access points. The WEP group ciphers are also allowed.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                // The id returned by addNetwork is not used. The loop below finds the profile
                // again by its quoted SSID to get its networkId.
                wifiManager.addNetwork(conf);

                for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                    if (i.SSID != null && i.SSID.equals("\"" + readerInfo.Name + "\"")) {
                        // getSSID returns a plain-text name in quotes, so quotes are removed on
                        // both sides before comparing.
                        if (currentWifiInfo != null && !currentWifiInfo.getSSID().replace("\"", "").equals(i.SSID.replace("\"", ""))) {
                            wifiManager.disableNetwork(currentWifiInfo.getNetworkId());
                            wifiManager.removeNetwork(currentWifiInfo.getNetworkId());
                        }
                        wifiManager.updateNetwork(i);
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        // The flag is set before the socket exists so createWIFISocket's loop can
                        // run once it connects.
                        isWifiSocketConnected = true;
                        socketHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createWIFISocket();
                            }
                        }, 1000);
                        break;
                    }
                }
            } else {
                if (currentWifiInfo != null && !currentWifiInfo.getSSID().replace("\"", "").equals(wifiConfiguration.SSID.replace("\"", ""))) {
                    wifiManager.disableNetwork(currentWifiInfo.getNetworkId());
                    wifiManager.removeNetwork(currentWifiInfo.getNetworkId());
                }
                // The saved profile is added again and enabled with disableOthers true, which
                // steers the device onto it.
                wifiManager.addNetwork(wifiConfiguration);
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager.reconnect();
                isWifiSocketConnected = true;
                socketHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createWIFISocket();
                    }
                }, 1000);
            }
            return true;

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartListener_WiFi", false);
            return false;
        }
    }

    /**
     * On a new thread, opens a TCP socket to the reader's address (host:port, the
     * pref_ecmWifiAddress preference, else 192.168.4.1:23) with a 10-second read timeout, reports
     * the connection, and passes each received line to the processor until isWifiSocketConnected
     * is cleared. readLine removes the line ending, so the processor gets each line without it.
     * Any exit, including a read timeout, clears the flag in finally and reports a disconnection,
     * which sets a reconnect.
     */
    private void createWIFISocket() {
        try {
            new Thread() {
                public void run() {
                    try {
                        // A run points it at another reader address through this preference
                        String[] address = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance())
                                .getString("pref_ecmWifiAddress", "192.168.4.1:23").split(":");
                        Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
                        socket.setSoTimeout(10000);
                        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String message = null;
                        if (socket.isConnected())
                            onConnectionStatusChanged(true);
                        while (socket.isConnected() && isWifiSocketConnected) {
                            // When the peer closes the stream, readLine returns null and getBytes
                            // throws, which also ends in the disconnection path.
                            message = br.readLine();
                            readerInfo.ECMProcessor.ProcessBuffer(message.getBytes());
                        }
                        socket.close();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "run", false);
                    } finally {
                        isWifiSocketConnected = false;
                        onConnectionStatusChanged(false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "createWIFISocket.Thread", false);
        }

    }

    /**
     * Puts a value in double quotes, as WifiConfiguration expects for SSID and key, and leaves
     * values that are already quoted alone. Example: MyNet becomes "MyNet", while "MyNet" comes
     * back unchanged. Null or empty gives an empty string. A lone quote character is wrapped again
     * because lastPos is 0.
     */
    private String convertToQuotedString(String s) {
        try {
            if (TextUtils.isEmpty(s)) {
                return "";
            }

            final int lastPos = s.length() - 1;
            if (lastPos > 0 && (s.charAt(0) == '"' && s.charAt(lastPos) == '"')) {
                return s;
            }
            return "\"" + s + "\"";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "\"" + s + "\"";
    }


    /**
     * Same as the two-argument form with forceDown false, so a drop reported here sets the
     * reconnect back-off.
     */
    public void onConnectionStatusChanged(boolean connected) {
        onConnectionStatusChanged(connected, false);
    }

    /**
     * Handles every connect and drop report from all transports. On a drop it marks the vehicle
     * DOWN, cancels the write and timeout alarms, sets a reconnect unless forceDown is true, and
     * advances the motion-stop debounce. On connect it cancels the timeout and reconnect alarms
     * and resets attempts and counters. Every call broadcasts the state, but LocationService gets
     * an event only when the state differs from the last one passed to it.
     */
    public void onConnectionStatusChanged(boolean connected, boolean forceDown) {
        try {
            if (!connected) {
                currentVehicleInfo.setConnectivityStatus(VehicleInfo.enumConnectivityStatus.DOWN);
                StopTimer_WriteCommands();
                StopTimer_ConnectionTimeOut();
                if (ecmConnectionActive) {
                    // Spoken only on the change away from active, and only when
                    // LogPublisher.showToast is set.
                    if (LogPublisher.showToast) SpeakerServices.TextToSpeech(this.getString(R.string.ecm_disconnected), false);
                    ecmConnectionActive = false;
                }
                // StopService passes forceDown so no reconnect is scheduled after a deliberate
                // stop.
                if (!forceDown) StartTimer_Reconnect();

                Log.d("ECMService", "disconnected");
                Registry registry = Registry.GetInstance();
                // Example: counter values 0 to 3 on the first four drops fail the test and are
                // incremented. On the fifth drop the value is 4, so the stop is recorded once if
                // ECM motion is enabled. If not, the counter keeps rising.
                if (currentStopEcmMotionCount >= stopEcmMotionCount && !ecmMotionStopEnable && registry.GetECMMotionValue()) {
                    motionSettings.generateStopped();
                    currentVehicleInfo.setSpeed(0.0);
                    ecmMotionStopEnable = true;
                } else
                    currentStopEcmMotionCount++;


            } else {

                StopTimer_ConnectionTimeOut();
                StopTimer_Reconnect();
                currentVehicleInfo.setConnectivityStatus(VehicleInfo.enumConnectivityStatus.UP);
                if (!ecmConnectionActive) {
                    if (LogPublisher.showToast) SpeakerServices.TextToSpeech(this.getString(R.string.ecm_connected), false);
                    ecmConnectionActive = true;
                }
                reconnectionAttempts = 0;
                Log.d("ECMService", "connected");
                currentStopEcmMotionCount = 0;
                ecmMotionStopEnable = false;
            }

            // The connectivity intent goes out on every call, even when the state repeats, so
            // receivers must handle duplicates.
            Bundle b = new Bundle();
            b.putBoolean("connected", connected);
            broadcastIntentConnectivity.putExtras(b);
            sendBroadcast(broadcastIntentConnectivity);
            // LocationService events fire only on a real change of state.
            if (isLastConnectionStatusOn != connected) {
                isLastConnectionStatusOn = connected;
                LocationService gps = LocationService.GetInstance();
                if (connected)
                    gps.GenerateEvent(enumGPSEvent.ECM_READER_CONNECTED, gps.CurrentPOI);
                else
                    gps.GenerateEvent(enumGPSEvent.ECM_READER_DISCONNECTED, gps.CurrentPOI);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onConnectionStatusChanged");
        }


    }

    /**
     * Passes the vehicle change to the processor when a reader exists. Any exception is swallowed
     * so the caller is not interrupted.
     */
    public void onVehicleChanged() {
        try {
            if (readerInfo != null)
                readerInfo.ECMProcessor.onVehicleChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Called after currentVehicleInfo is updated. It flags the malfunction utility that data
     * arrived, stamps the read time, broadcasts, and logs a CSV row. The header is written with
     * isHeader true, and writeFile keeps it only when it creates the day's file, so each CSV gets
     * one header line.
     */
    public void onVehicleInfoChanged() {
        try {
            ecmMalfunctionDiagnosisUtil.ecmReceivedData = true;
            currentVehicleInfo.setLastReadTime(System.currentTimeMillis());
            sendBroadcast(broadcastIntentVehicleData);

            WriteLog("onVehicleInfoChanged", currentVehicleInfo.toStringCSVHeaders(), enumECMLogType.FORMATTED_DATA, true);
            WriteLog("onVehicleInfoChanged", currentVehicleInfo.toStringCSV(), enumECMLogType.FORMATTED_DATA);
        } catch (Exception ex) {
        }
    }

    /**
     * When the reader reports an Odometer value, that value becomes LocationService.odometerGPS
     * and is queued as a mobile action carrying user, driver, unit, reader type and reader
     * address. A background sync is then started. Configurations without Odometer are ignored.
     */
    public void onECMConfigurationChanged(JSONObject ecmConfiguration) {
        try {
            if (ecmConfiguration.has("Odometer")) {
                double odometerFromECM = ecmConfiguration.getDouble("Odometer");
                LocationService.odometerGPS = odometerFromECM;
                Registry reg = Registry.GetInstance();
                daMobileActions daMobileActions = new daMobileActions();
                beMobileAction beaction = new beMobileAction();
                int userID = reg.GetAttributeAsInt("UserID");
                int CompanyID = reg.GetAttributeAsInt("CompanyID");
                int DriverID = reg.GetAttributeAsInt("DriverID");
                int UnitID = reg.GetUnitID();
                JSONObject jsonAction = new JSONObject();
                jsonAction.put("userID", userID);
                jsonAction.put("driverID", DriverID);
                jsonAction.put("unitID", UnitID);
                jsonAction.put("DeviceTypeID", readerInfo.ReaderType.readerID);
                jsonAction.put("ecmReaderAddress", readerInfo.DeviceID);
                jsonAction.put("odometer", odometerFromECM);
                beaction.GUID = UUID.randomUUID().toString();
                beaction.AppID = reg.coreAppInfo.GetApplicationID();
                beaction.CompanyID = CompanyID;
                beaction.UserID = userID;
                beaction.ActionID = 9;
                beaction.JSONAction = jsonAction.toString();
                beaction.DeviceID = reg.GetDeviceID();
                daMobileActions.CreateMobileAction(beaction);
                SyncAgent.GetInstance().SyncNowInThread();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onECMConfigurationChanged", false);
        }
    }

    /**
     * Reuses the ignition intent built in onCreate and overwrites its ignitionOn extra each time.
     */
    public void onIgnitionStatusChange(boolean status) {
        broadcastIntentIgnition.putExtra("ignitionOn", status);
        sendBroadcast(broadcastIntentIgnition);
    }

    /**
     * Handles the connection-timeout alarm. For WVA_DIGI readers it first cancels any pending
     * Wi-Fi Direct connect and group, then starts a new attempt. ConnectToDevice checks
     * SERVICESTATUS, so a stopped service does not reconnect.
     */
    public void onConnectionTimeOut() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        GetInstance().WriteLog("onConnectionTimeOut:", "Connection Timeout ... Starting Again", enumECMLogType.CONNECTION_DATA);
                        switch (readerInfo.ReaderType) {
                            case WVA_DIGI:
                                if (p2pManager != null) {
                                    p2pManager.cancelConnect(p2pChannel, wifiP2pDisconnectListener);
                                    p2pManager.removeGroup(p2pChannel, wifiP2pDisconnectListener);
                                }
                                break;
                        }
                        ConnectToDevice();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "onConnectionTimeOut.Thread.run", false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onConnectionTimeOut", false);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm to MainReceiver with Type ECM_COMM_RECONNECT. The delay
     * grows with reconnectionAttempts: 2 s, 5 s, 8 s, 15 s, then 20 s for every later attempt.
     * Example: the third drop in a row finds attempts at 2, waits 8000 ms and leaves attempts at
     * 3. Only a successful connection or StartService resets the count.
     */
    private void StartTimer_Reconnect() {
        try {
            int timerMS;
            switch (reconnectionAttempts) {
                case 0:
                    timerMS = 2000;
                    break;
                case 1:
                    timerMS = 5000;
                    break;
                case 2:
                    timerMS = 8000;
                    break;
                case 3:
                    timerMS = 15000;
                    break;
                default:
                    timerMS = 20000;
                    break;
            }
            reconnectionAttempts++;
            WriteLog("StartTimer_Reconnect", "Connection will be tried in " + String.valueOf(timerMS) + " ms", enumECMLogType.CONNECTION_DATA);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_Reconnect != null) {
                am.cancel(pi_Reconnect);
                pi_Reconnect = null;
            }
            Intent receiverIntent = new Intent(this, MainReceiver.class);
            receiverIntent.putExtra("Type", "ECM_COMM_RECONNECT");
            // A fixed request code with the same intent gives back a PendingIntent matching any
            // existing one, so cancel and set always act on a single alarm.
            pi_Reconnect = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECT.getValue(), receiverIntent, 0);

            // RTC_WAKEUP wakes the device, so reconnects go on while the screen is off.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerMS, pi_Reconnect);
        } catch (Exception ex) {
        }
    }

    private void StopTimer_Reconnect() {
        try {
            if (pi_Reconnect != null) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_Reconnect);
                pi_Reconnect = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the one-minute alarm for a connection attempt, with Type ECM_COMM_RECONNECTTIMEOUT.
     * onConnectionStatusChanged cancels it on both connect and drop, so it fires only when neither
     * is reported in time.
     */
    private void StartTimer_ConnectionTimeOut() {
        try {
            WriteLog("StartTimer_ConnectionTimeOut", "A response for connection request will be checked in " + String.valueOf(ConnectionTimeoutMS) + " ms", enumECMLogType.CONNECTION_DATA);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_ConnectionTimeOut != null) {
                am.cancel(pi_ConnectionTimeOut);
                pi_ConnectionTimeOut = null;
            }
            Intent receiverIntent = new Intent(this, MainReceiver.class);
            receiverIntent.putExtra("Type", "ECM_COMM_RECONNECTTIMEOUT");
            pi_ConnectionTimeOut = PendingIntent.getBroadcast(this, enumRequestCode.ECM_RECONNECTTIMEOUT.getValue(), receiverIntent, 0);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ConnectionTimeoutMS, pi_ConnectionTimeOut);
        } catch (Exception ex) {
        }
    }

    private void StopTimer_ConnectionTimeOut() {
        try {
            if (pi_ConnectionTimeOut != null) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_ConnectionTimeOut);
                pi_ConnectionTimeOut = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the next periodic command alarm. Once the processor reports ready the reader type's
     * alternate write period is used, otherwise the normal one. A period of zero or less sets
     * nothing, which ends the command cycle. WriteCommand calls this before each send, so each
     * send schedules the next.
     */
    private void StartTimer_WriteCommands() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_WriteCommand != null) {
                am.cancel(pi_WriteCommand);
                pi_WriteCommand = null;
            }
            int wc_timer = 0;
            if (readerInfo.ECMProcessor.ProcessorReady())
                wc_timer = readerInfo.ReaderType.GetAltWriteCommandTimerMs();
            else
                wc_timer = readerInfo.ReaderType.GetWriteCommandTimerMs();
            if (wc_timer > 0) {
                Intent receiverIntent = new Intent(this, MainReceiver.class);
                receiverIntent.putExtra("Type", "ECM_PROTOCOL_WRITECOMMAND");
                pi_WriteCommand = PendingIntent.getBroadcast(this, enumRequestCode.ECM_WRITECOMMAND.getValue(), receiverIntent, 0);
                WriteLog("StartTimer_WriteCommands", "A command will be sent in " + String.valueOf(wc_timer) + " ms", enumECMLogType.RAW_DATA);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wc_timer, pi_WriteCommand);
            }
        } catch (Exception ex) {
        }
    }

    private void StopTimer_WriteCommands() {
        try {
            if (pi_WriteCommand != null) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_WriteCommand);
                pi_WriteCommand = null;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Turns file logging on and sets an alarm with Type ECM_LOG_DEBUG after the given
     * milliseconds. EndLogDebug turns logging off and uploads the files.
     */
    public void StartTimer_Log(long milliseconds) {
        try {
            EnableLogs(true);

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (pi_logTimer != null) {
                am.cancel(pi_logTimer);
                pi_logTimer = null;
            }
            Intent receiverIntent = new Intent(this, MainReceiver.class);
            receiverIntent.putExtra("Type", "ECM_LOG_DEBUG");
            pi_logTimer = PendingIntent.getBroadcast(this, enumRequestCode.ECM_DEBUG.getValue(), receiverIntent, 0);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pi_logTimer);
        } catch (Exception ex) {
        }
    }

    private void StopTimer_Log() {
        try {
            if (pi_logTimer != null) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi_logTimer);
                pi_logTimer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On a new thread, turns logging off, cancels the log alarm, and moves every file in the logs
     * folder to the binaries folder under a random GUID name, keeping its extension. Each file
     * becomes a beBinary record, with the original name in Ref1 and the current location when one
     * is known, and a binaries sync is then started. A file that fails is published and skipped
     * without stopping the rest.
     */
    public void EndLogDebug() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {

                        ECMService.EnableLogs(false);
                        StopTimer_Log();
                        File directory = new File(Registry.LOGS_FOLDER);
                        Registry reg = Registry.GetInstance();


                        File[] files = directory.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            try {
                                String fileName = files[i].getName();
                                String GUID = UUID.randomUUID().toString();
                                // The extension is the text after the last dot. A name with no dot
                                // gives the whole name, because lastIndexOf returns -1 and the
                                // substring starts at 0.
                                String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()); //File Extension
                                String NewFileName = GUID + "." + extension; //New File Name
                                File dest = new File(Registry.BINARIES_FOLDER + NewFileName);
                                File temp = files[i];
                                // temp still holds the old path after the move, so getName gives
                                // the original name for Ref1 and the later delete targets the old
                                // path.
                                temp.renameTo(dest);
                                daBinaries da = new daBinaries();
                                beBinary bin = new beBinary();
                                beAddress address = LocationService.GetInstance().GetAddress(false);
                                bin.GUID = GUID;
                                bin.LocalPath = Registry.BINARIES_FOLDER + NewFileName;
                                bin.CompanyID = reg.GetAttributeAsInt("CompanyID");
                                bin.TypeID = beBinary.enumBinaryType.FILE;
                                bin.FileName = NewFileName; //File Name
                                bin.Extension = extension; //Extension
                                bin.Entity = 38; //Associated Entity
                                bin.EntityGUID = GUID;
                                bin.Ref1 = temp.getName(); //Original File Name
                                if (address != null) {
                                    bin.Longitude = address.Longitude;
                                    bin.Latitude = address.Latitude;
                                    bin.Accuracy = address.Accuracy;
                                    bin.Provider = address.Provider;
                                    bin.GpsDate = address.GpsTime;
                                }
                                da.SaveBinary(bin);
                                temp.delete();
                            } catch (Exception ex) {
                                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
                            }
                        }
                        SyncAgent.GetInstance().SyncBinariesInThread();
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "EndLogDebug.Thread.run", false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "EndLogDebug", false);
        }
    }

    /**
     * Passes the motion value to motionSettings, which decides what it means for the vehicle's
     * motion state.
     */
    public void onMotionStatusChanged(double currentMotion) {
        motionSettings.checkMotion(currentMotion);
    }

    /**
     * Runs one connection attempt for the current transport on a new thread, but only while the
     * service is neither STOPPED nor PAUSED. When the listener returns true, the attempt time is
     * recorded and the one-minute timeout set. False sets no alarm, as when an RFCOMM socket
     * connected at once.
     */
    public void ConnectToDevice() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        boolean connectionTry_success = false;
                        if (SERVICESTATUS != enumServiceStatus.STOPPED && SERVICESTATUS != enumServiceStatus.PAUSED) {
                            switch (readerInfo.ReaderType.GetConnectionType()) {
                                case BLUETOOTH_LE:
                                case BLUETOOTH_SOCKETS:
                                    connectionTry_success = StartListener_Bluetooth();
                                    break;
                                case WIFI_DIRECT:
                                    connectionTry_success = StartListener_WiFiDirect();
                                    break;
                                case WIFI:
                                    connectionTry_success = StartListener_WiFi();
                                    break;
                            }
                            if (connectionTry_success) {
                                currentVehicleInfo.setLastAttemptOfConnection(System.currentTimeMillis());
                                StartTimer_ConnectionTimeOut();
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "ConnectToDevice.Thread.run", false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ConnectToDevice", false);
        }
    }


    public void WriteCommand() {
        WriteCommand("");
    }

    /**
     * Sends one command on a new thread after first re-setting the periodic write alarm. An empty
     * string means the processor's next command; any other string is sent as its bytes. BLE sends
     * at most 20 bytes now and keeps the rest in bufferCommand, but BLUE_LINK readers instead
     * start a read of RX_Characteristic. RFCOMM writes the whole array to the socket stream, and
     * Wi-Fi Direct hands off to the processor.
     */
    public void WriteCommand(final String command) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        StartTimer_WriteCommands();
                        switch (readerInfo.ReaderType.GetConnectionType()) {
                            case BLUETOOTH_LE:
                                if (bluetoothGatt != null && preferedUUIDs != null) {
                                    byte[] toSend;
                                    if (command.equals("")) {
                                        toSend = readerInfo.ECMProcessor.GetCommandToSend();
                                    } else {
                                        toSend = command.getBytes();
                                    }
                                    if (toSend != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        BluetoothGattService service = bluetoothGatt.getService(preferedUUIDs.RX_Service);
                                        if (service != null) {
                                            if (readerInfo.ReaderType == enumReaderType.BLUE_LINK) {
                                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(preferedUUIDs.RX_Characteristic);
                                                WriteLog(characteristic.getUuid().toString() + " WriteCommand", "Se inicia Envio de comando ..." + new String(toSend, "UTF-8"), enumECMLogType.RAW_DATA);
                                                bluetoothGatt.readCharacteristic(characteristic);
                                            } else {
                                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(preferedUUIDs.TX_Characteristic);
                                                if (characteristic != null) {
                                                    bufferCommand = toSend;

                                                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                                                    // Example: a 45-byte command sends bytes 0 to 19 now
                                                    // and leaves 25 in bufferCommand. A 12-byte command
                                                    // sends all 12 and leaves an empty array.
                                                    int index = bufferCommand.length > 20 ? 20 : bufferCommand.length;
                                                    ostream.write(bufferCommand, 0, index);
                                                    byte[] newCommand = ostream.toByteArray();

                                                    ostream = new ByteArrayOutputStream();
                                                    ostream.write(bufferCommand, index, bufferCommand.length - index);
                                                    bufferCommand = ostream.toByteArray();
                                                    COMMANDSTATUS = enumCommandStatus.INITIAL_STATUS;
                                                    WriteLog(characteristic.getUuid().toString() + " WriteCommand", "Se inicia Envio de comando ..." + new String(toSend, "UTF-8"), enumECMLogType.RAW_DATA);
                                                    characteristic.setValue(newCommand);
                                                    bluetoothGatt.writeCharacteristic(characteristic);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case BLUETOOTH_SOCKETS:
                                byte[] toSend;
                                if (command.equals("")) {
                                    toSend = readerInfo.ECMProcessor.GetCommandToSend();
                                } else {
                                    toSend = command.getBytes();
                                }
                                // Nothing is written unless the socket reports connected and a
                                // command exists.
                                if (bluetoothSocket != null && bluetoothSocket.isConnected() && toSend != null)
                                    if (toSend != null)
                                        outputs.write(toSend);
                                break;
                            case WIFI_DIRECT:
                                readerInfo.ECMProcessor.ExecuteCommands();
                                break;
                        }

                    } catch (Exception ex) {
                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "WriteCommand.Thread.run", false);
                    }
                }
            }.start();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "WriteCommand", false);
        }
    }

    /**
     * Records the reader's firmware string in the OBD_DEVICES setting, a JSON array of devices
     * matched to the selected device by DeviceID. It writes only when the value differs from the
     * selected device's DeviceFirmware, or, if that key is missing, when the value is non-empty.
     * The setting is saved even if no entry matched.
     */
    public void setFirmwareData(String fmdata) {

        daSettings dasettings = new daSettings();
        try {

            JSONObject selectedVehicle = Registry.GetInstance().GetOBDSelectedDevice();
            beSetting beSetting = dasettings.GetDeviceSetting("OBD_DEVICES");
            if (selectedVehicle != null) {
                boolean wfdata = selectedVehicle.has("DeviceFirmware") ? !fmdata.equals(selectedVehicle.getString("DeviceFirmware")) : !fmdata.equals("");
                if (beSetting != null && beSetting.Value.length() > 0 && wfdata) {

                    JSONArray devicedata = new JSONArray(beSetting.Value);
                    for (int i = 0; i < devicedata.length(); i++) {

                        if (devicedata.getJSONObject(i).getString("DeviceID").equals(selectedVehicle.getString("DeviceID"))) {
                            devicedata.getJSONObject(i).put("DeviceFirmware", fmdata);
                            break;
                        }
                    }

                    beSetting.Value = devicedata.toString();
                    dasettings.SaveDeviceSetting(beSetting);
                }
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "setFirmwareData", false);
        }
    }

    /**
     * Saves the serial only while the selected device has no DeviceSerial yet and the value is
     * non-empty. The first array entry whose DeviceID matches is updated and the whole setting is
     * saved back.
     */
    public void setSerialData(String serialData) {
        daSettings dasettings = new daSettings();
        try {
            JSONObject selectedVehicle = Registry.GetInstance().GetOBDSelectedDevice();
            beSetting beSetting = dasettings.GetDeviceSetting("OBD_DEVICES");
            if (selectedVehicle != null && !selectedVehicle.has("DeviceSerial") && !serialData.equals("")) {
                JSONArray devicedata = new JSONArray(beSetting.Value);
                for (int i = 0; i < devicedata.length(); i++) {
                    if (devicedata.getJSONObject(i).getString("DeviceID").equals(selectedVehicle.getString("DeviceID"))) {
                        devicedata.getJSONObject(i).put("DeviceSerial", serialData);
                        break;
                    }
                }
                beSetting.Value = devicedata.toString();
                dasettings.SaveDeviceSetting(beSetting);
            }

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "setSerialData", false);
        }

    }

    /**
     * Writes the preference only when the state changes. apply() saves in the background, so the
     * call returns at once.
     */
    public static void EnableLogs(boolean status) {
        try {
            if (ENABLED_LOGS != status) {
                ENABLED_LOGS = status;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("pref_enableEcmLog", ENABLED_LOGS);
                editor.apply();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isLogEnabled() {
        return ENABLED_LOGS;
    }


    public void WriteLog(String title, String message, enumECMLogType logType) {
        WriteLog(title, message, logType, false);
    }

    /**
     * Always writes to logcat. When file logging is on, connection and raw lines go to text files
     * and formatted data to a CSV. Every call also broadcasts the message and the log type's id on
     * the shared vehicle-data intent.
     */
    public void WriteLog(String title, String message, enumECMLogType logType, boolean isHeader) {
        try {
            Log.i("ECMService", title + " - " + message);
            if (ENABLED_LOGS) {
                switch (logType) {
                    case CONNECTION_DATA:
                        writeFile(title + " - " + message + "\r\n", "ECMService_connection.txt", false, false);
                        break;
                    case RAW_DATA:
                        writeFile(title + " - " + message + "\r\n", "ECMService_raw.txt", false, false);
                        break;
                    case FORMATTED_DATA:
                        writeFile(message + "\r\n", "ECMService_formatted.csv", true, isHeader);
                        break;
                }
            }
            Bundle b = new Bundle();
            b.putString("data", message);
            b.putInt("type", logType.logID);
            broadcastIntentVehicleData.putExtras(b);
            sendBroadcast(broadcastIntentVehicleData);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "WriteLog");
        }
    }

    /**
     * Appends to a file in the logs folder named deviceID_yyyy-MM-dd_fileName, so a new file
     * starts each local day. Text lines get a timestamp prefix; they already end in CRLF and
     * another is added, so entries are separated by a blank line. CSV lines are written as given,
     * and a header is kept only if this call created the file. synchronized keeps lines from
     * concurrent threads whole.
     */
    public synchronized void writeFile(String message, String fileName, boolean isCSV, boolean isHeader) {
        FileWriter fw = null;
        try {
            Boolean isNew = false;
            String dateStr = "";
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
            dateStr = sdfdatetime.format(cal.getTime());
            String fileDate = sdfdate.format(cal.getTime());

            final File logFile = new File(Registry.LOGS_FOLDER + Registry.GetInstance().GetDeviceID() + "_" + fileDate + "_" + fileName);
            if (!logFile.exists()) {
                isNew = true;
                logFile.createNewFile();
            }
            // Append mode keeps earlier lines from the same day.
            fw = new FileWriter(logFile, true);
            if (isCSV) {
                if (isNew && isHeader) {
                    fw.append(message);
                } else {
                    if (!isHeader) {
                        fw.append(message);
                    }
                }
            } else {
                fw.append(dateStr + " - " + message + "\r\n");
            }
            fw.flush();
            fw.close();
            fw = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }


    /**
     * Stores diagnostic trouble codes from a snapshot in DTCHistory. Snapshots that arrive before
     * minimunQueryDTCTime has passed since the last processed one are dropped. Each code gets a
     * key built for its protocol. A known key has its occurrences, updater and time refreshed and
     * is marked not uploaded. A new key is inserted with a GUID, protocol fields, reader address
     * and unit.
     */
    public void setDTCCode(DTCSnapshot snapshot) {
        try {
            // The timestamp updates before the codes are processed, so a snapshot that then fails
            // still blocks others for the full interval.
            // A read without codes does not take the interval's slot
            if (!snapshot.getDtcCodes().isEmpty() && DateManagement.UTCDateNowLong() - lastDTCReading > minimunQueryDTCTime) {
                lastDTCReading = DateManagement.UTCDateNowLong();
                ConnectionManager connectionManager = new ConnectionManager();
                connectionManager.GetConnection();
                SQLiteDatabase db = connectionManager.sqliteDBInstance;
                String DTCCode = "";

                for (DTCCode code : snapshot.getDtcCodes()) {
                    enumProtocol protocol = enumProtocol.UNDEFINED;
                    switch (code.protocol) {

                        case J1939:
                            // Example: SPN 100 and FMI 1 concatenate to the key "1001". J1708 keys
                            // join MID, PID and the PID data with its spaces removed.
                            DTCCode = "" + code.spn + code.fmi;
                            break;
                        case J1708:
                            DTCCode = "" + code.mid + code.pid + code.pidData.replace(" ", "");
                            break;
                        case OBDII:
                            DTCCode = code.faultCode.trim();
                            break;
                    }

                    //Check if the DTC is already recorded
                    String sqlRecordedCode = " [DTCCode] = ?";
                    String[] sqlRecordedCodeArgs = new String[]{DTCCode};
                    // Existence is checked by DTCCode alone, across all units and readers.
                    Cursor c = db.rawQuery("SELECT COUNT(*) FROM [DTCHistory] WHERE " + sqlRecordedCode, sqlRecordedCodeArgs);
                    boolean codeAlreadyExists = false;
                    if (c != null && c.moveToNext() && c.getInt(0) > 0) {
                        codeAlreadyExists = true;
                    }
                    int idUser = Registry.GetInstance().GetAttributeAsInt("UserID");
                    ContentValues values = new ContentValues();
                    values.put("UpdatedBy", idUser);
                    values.put("UpdatedOn", DateManagement.UTCDateNowDB());
                    values.put("Uploaded", 0);
                    values.put("IsDeleted", 0);
                    values.put("Occurrences", code.oc);

                    // The update reuses the same WHERE clause and argument, so every row with this
                    // code is refreshed.
                    if (codeAlreadyExists) db.update("DTCHistory", values, sqlRecordedCode, sqlRecordedCodeArgs);
                    else {
                        //Insert into database
                        String guid = UUID.randomUUID().toString();
                        values.put("Protocol", code.protocol.getID());
                        switch (code.protocol) {

                            case J1939:
                                values.put("SPN", code.spn);
                                values.put("FMI", code.fmi);
                                break;
                            case J1708:
                                values.put("MID", code.mid);
                                values.put("PID", code.pid);
                                values.put("PIDData", code.pidData);
                                break;
                        }
                        values.put("GUID", guid);
                        values.put("DTCCode", DTCCode);
                        if (readerInfo != null && readerInfo.DeviceID != null)
                            values.put("ECMAddress", readerInfo.DeviceID);
                        int UnitID = Registry.GetInstance().GetUnitID();
                        // A UnitID of -1 is stored as NULL.
                        if (UnitID != -1) values.put("UnitID", UnitID);
                        else values.putNull("UnitID");
                        db.insert("DTCHistory", null, values);
                    }
                }

            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setDTCCode", false);
        }
    }

}
