/*
 * Serves as the process-wide application object: a Hashtable session shared across the app holds
 * module instances and login, device and unit values, the latter mirrored to and restored from
 * default SharedPreferences. onCreate restores saved identifiers; an activity then calls
 * InitializeApp, which creates working folders, requests runtime permissions and, only once
 * PERMISSIONS_GRANTED is true, applies device settings and starts sync, GPS and optional services.
 * When permissions must be asked for, onRequestPermissionsResult reruns InitializeApp after the
 * user grants them. Logout undoes the login state and relaunches the launcher activity, while
 * static fields hold wake locks, folder paths and lazily built S3 clients.
 */
package general;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import android_serialport_api.SerialPortService;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import dataaccess.ConnectionManager;

import devices.lilliput.LilliputController;

import ecm.ECMService;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.MobileSync;
import synchronization.SyncAgent;
import synchronization.beSyncInfo;
import synchronization.brSync;

import tracking.solutions.framework.R;

import tts.SpeakerServices;

import utilities.Utilities;

/**
 * Being the Application subclass, one instance exists per process and is created before any
 * activity or service; GetInstance() hands out that object once onCreate has stored it, and every
 * static helper below depends on that.
 */
public class Registry extends MultiDexApplication
{
    //region Variables
    public static String TEMP_FOLDER = null;
    /**
     * Working folders under external storage, all null until InitializeApp builds them:
     * TEMP_FOLDER is the application root, and BINARIES_FOLDER and LOGS_FOLDER are dot-prefixed
     * subfolders below it; the crash handler also writes its report file into TEMP_FOLDER.
     */
    public static String BINARIES_FOLDER = null;
    public static String LOGS_FOLDER = null;

    /**
     * One request code serves both the runtime permission request and the overlay settings screen,
     * so onRequestPermissionsResult and any activity result handler see 100 for either flow.
     */
    public final static int REQUEST_CODE = 100;
    public static final String APPLICATION_USER = "user";

    /**
     * Returns the instance stored by onCreate; it is null before onCreate runs, so static helpers
     * and background threads must not rely on it earlier.
     */
    public static Registry GetInstance() { return registry; }
    private static Registry registry;

    /**
     * Cached application id: -1 means not yet known, and GetApplicationID falls back to the
     * session and then preferences only while it is -1; onCreate fills it from the application
     * info module.
     */
    public int ApplicationID = -1;
    public CoreAppInfo coreAppInfo = null;
    /**
     * Optional hardware controller, set only by InitializeApp for one specific device model;
     * onUserInteraction forwards to it when it is non-null.
     */
    public ICoreDeviceController coreDeviceController = null ;

    /**
     * Single key space for every attribute, module instance and application setting. Hashtable is
     * synchronized per call and rejects null keys and values, which is why SetAttribute treats a
     * null value as removal. With capacity 10 and load factor 0.3 the threshold is 10 × 0.3 = 3,
     * so the table rehashes when a fourth entry is added.
     */
    private Hashtable<Object, Object> session;
    /**
     * Static wake locks, one each for services, accelerometer and GPS, so every caller shares the
     * same lock no matter which component asks; the matching WakeLock method creates, acquires and
     * releases each one.
     */
    protected static PowerManager.WakeLock mWakeLock;
    protected static PowerManager.WakeLock mWakeLockAcc;
    protected static PowerManager.WakeLock mWakeLockGPS;

    /**
     * Becomes true only in RequestUserPermissions when every required permission is already held
     * (or before Android 6.0) and in onRequestPermissionsResult from the user's answer; while it
     * is false InitializeApp stops after folders and identifiers.
     */
    public boolean PERMISSIONS_GRANTED = false;
    /**
     * When true, InitializeApp opens the draw-over-other-apps settings screen after the other
     * permissions are in place.
     */
    public boolean PERMISSION_OVERLAY = true;

    /**
     * Class name loaded by reflection in onCreate through GetModule; the class must implement
     * ICoreModule, be a CoreAppInfo and have a public no-argument constructor.
     */
    public static final String APPLICATION_INFO_CLASS = "dalledor.ApplicationInfo";

    /**
     * Lazily created singletons shared by all callers; getTransferUtility and getS3Client build
     * them on first use and never rebuild them.
     */
    private static TransferUtility transferUtility = null;
    private static AmazonS3Client s3Client = null;

    /**
     * Selects the S3 endpoint; it is read only when getS3Client first builds the client, so a
     * later change does not reach an existing client.
     */
    public static enumAWSRepositories AWSRepository = enumAWSRepositories.AWS;

    /**
     * Read by RequestOtherPermissions to get a fragment manager; an activity must assign it before
     * that method can show its dialog.
     */
    public static ActivityBase contextActivity = null;
    /**
     * Network speeds and connection label, created lazily by calculateInfoNetwork; getDeviceInfo
     * returns null until the first measurement.
     */
    private DeviceInfo deviceInfo;

    /**
     * Minimum transfer size in bytes that calculateInfoNetwork needs before it updates anything;
     * transfers of 300 bytes or fewer are ignored.
     */
    private final static int UPDATE_THRESHOLD = 300;
    /**
     * Multipliers applied in sequence by calculateInfoNetwork: bytes per second times 0.0078125
     * gives the kilobit figure, and that figure times 0.0009765625 gives the megabit figure.
     */
    private final static double KILOBIT_TO_MEGABIT = 0.0009765625;
    private final static double BYTE_TO_KILOBIT = 0.0078125;

    //endregion

    //region Constructor
    public Registry()
    {
        // Runs before onCreate, so the session table exists before the first SetAttribute call
        // there; if creation failed, session stays null and each attribute method fails inside its
        // own catch.
        try
        {
            session = new Hashtable<>(10, 0.3f);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "Registry");
        }
    }
    //endregion

    //region Application methods
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Runs once per process before any activity. It installs the crash handler first so later
     * startup failures are reported, stores this instance for GetInstance, loads the application
     * info module and copies a saved device id and, when the login is still valid, user, company
     * and token into the session. Exceptions are published and swallowed, so a module that cannot
     * load leaves coreAppInfo null instead of stopping startup.
     */
    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            // The handler's constructor reads the current default handler before this call
            // replaces it, which lets the new handler pass each crash on to the previous one.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

            // Assigned before the module and preference work below so anything reached from here
            // that calls GetInstance() gets this object instead of null.
            registry = this;

            // Created reflectively and cached in the session under its class name; later GetModule
            // calls with the same name return this same instance.
            coreAppInfo = GetModule(Registry.APPLICATION_INFO_CLASS);
            ApplicationID = coreAppInfo.GetApplicationID();
            SetAttribute("ApplicationID", ApplicationID);

            //Check session variables
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Only a stored DeviceID lets the login be restored here; without it the user values
            // reach the session only when InitializeAttributes runs.
            if (preferences.contains("DeviceID"))
            {
                SetAttribute("DeviceID", preferences.getString("DeviceID", "")); // Get Device ID
                if (preferences.contains("LoggedIn")) //User is logged in
                {
                    int companyID = preferences.getInt("CompanyID", -1);
                    int userID = preferences.getInt("UserID", -1);
                    // Both ids must be real: a LoggedIn flag saved while CompanyID or UserID is
                    // missing (-1) counts as stale and is removed, so InitializeAttributes later
                    // reports the user as logged out.
                    if (companyID != -1 && userID != -1)
                    {
                        SetAttribute("UserID", userID);
                        SetAttribute("Token", preferences.getString("Token", ""));
                        SetAttribute("CompanyID", companyID);
                    }
                    else
                    {
                        preferences.edit().remove("LoggedIn").apply();
                    }
                }
            }

            MultiDex.install(this);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCreate");
        }
    }
    /**
     * Only forwards to the platform; nothing held in the session or static fields is released
     * under memory pressure.
     */
    @Override
    public void onLowMemory()
    {
        try
        {
            super.onLowMemory();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onLowMemory");
        }
    }
    /**
     * Cancels every notification the app posted and closes the serial port link if one exists,
     * then calls super even when that cleanup fails. The platform calls onTerminate only in
     * emulated processes, so real devices never reach this cleanup.
     */
    @Override
    public void onTerminate ()
    {
        try
        {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();

            //Stop comunications
            SerialPortService SPService = SerialPortService.GetInstance();
            if(SPService!=null){
                SPService.CloseCommunication();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onTerminate");
        }
        super.onTerminate();
    }

    //region BASE CONTEXT FOR MULTIDEX LIBRARY
    @Override
    protected void attachBaseContext(Context base) {
        // Must keep calling super: MultiDexApplication loads the secondary dex files during this
        // call, before classes in them are used.
        super.attachBaseContext(base);
    }

    //endregion
    //endregion

    //region Public methods
    //region Application
    public enum DetailAction
    {
        /**
         * Each constant carries a fixed int exposed by getValue(): NONE is 0, MODIFIED 1 and
         * DELETED 2; these match the ordinals today, but getValue() is the value meant to be
         * stored or sent.
         */
        NONE(0),
        MODIFIED(1),
        DELETED(2);

        int value;

        public int getValue() {
            return value;
        }

        DetailAction(int value) {
            this.value = value;
        }
    }

    /**
     * Reports whether a user is logged in by reloading every session attribute from preferences
     * through InitializeAttributes, so calling it also refreshes the session and, for a non-null
     * context, replaces CurrentContext. Returns false on failure.
     */
    public boolean isAuthenticated(Context currentContext)
    {
        boolean isAuthenticated = false;
        try
        {
            isAuthenticated = InitializeAttributes(GetDeviceID(), currentContext);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "isAuthenticated");
        }
        return isAuthenticated;
    }

    //Function used to initialize the application directories and check permissions
    public void InitializeApp(Context currentContext)
    {
        // Called from an activity at startup, after a login and again after permissions are
        // granted. Folders, the first database connection and the device id are handled on every
        // call; the settings and services after the permission check run only when
        // PERMISSIONS_GRANTED is true, otherwise control comes back here through
        // onRequestPermissionsResult. Each sub-step has its own catch so one failing folder or
        // service does not stop the rest, while the outer catch ends the method on any other
        // error.
        try
        {
            // Built from the external storage root and the application_dir string resource; for
            // example a root of /storage/emulated/0 and a resource value of Tracking gives
            // /storage/emulated/0/Tracking/, whose trailing slash the subfolder and crash-file
            // paths append to.
            String rootPath = Environment.getExternalStorageDirectory() + "/" + currentContext.getString(R.string.application_dir) + "/";

            //Initialize Temp folder
            TEMP_FOLDER = rootPath;

            try
            {
                //Create temp folder
                File folder = new File(TEMP_FOLDER);
                // mkdirs also creates any missing parent folders.
                if (!folder.exists()) folder.mkdirs();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "InitializeDirectories");
            }

            //Initialize binaries folder
            Registry.BINARIES_FOLDER = Registry.TEMP_FOLDER + ".Binaries" + "/";
            // Example: with TEMP_FOLDER set to /storage/emulated/0/Tracking/ the binaries folder
            // is /storage/emulated/0/Tracking/.Binaries/ and the logs folder below becomes
            // /storage/emulated/0/Tracking/.Logs/.
            try // Create .binaries folder
            {
                File folder = new File(Registry.BINARIES_FOLDER);
                if (!folder.exists()) folder.mkdirs();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "InitializeDirectories.Binaries");
            }

            //Initialize logs folder
            LOGS_FOLDER = TEMP_FOLDER + ".Logs/";
            try // Create .logs folder
            {
                File folder = new File(LOGS_FOLDER);
                if (!folder.exists()) folder.mkdirs();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "InitializeDirectories.Logs");
            }

            //Try to open the first connection
            try
            {
                // Opens and immediately closes a local connection as a startup check; a failure is
                // only printed and startup continues.
                ConnectionManager oLocalConnectionManager = new ConnectionManager();
                oLocalConnectionManager.GetConnection();
                oLocalConnectionManager.CloseConnection();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A device id is generated and persisted only when neither the session nor preferences
            // hold one, so the id stays the same across launches; GetUniqueDID also reuses its own
            // UniqueDID preference once set.
            if (GetDeviceID().equals("")) SetDeviceID(GetUniqueDID());
            // Reloads every login attribute from preferences and stores the activity as
            // CurrentContext; the result later decides whether tracking follows the user setting
            // and how the sync service starts.
            boolean isLoggedIn = InitializeAttributes(GetDeviceID(), currentContext);


            // May show the system permission prompt; when anything is missing the flag is not set
            // here, the block below is skipped, and the user's answer arrives through
            // onRequestPermissionsResult, which calls this method again.
            RequestUserPermissions(currentContext);

            if(PERMISSIONS_GRANTED){

                // The settings first: what starts below talks to the REPORTURL server
                //ECM Settings
                daSettings set = new daSettings();
                // ECMMOTIONENABLED is applied only when the device setting exists: the value "1"
                // enables it, any other value disables it, and the result goes to the session
                // (read by GetECMMotionValue) and to the pref_enableEcmMovingSystem preference.
                // When the setting is absent both keep their previous values.
                boolean ECMEnabledMotion = false;
                beSetting ECMEnabled = set.GetDeviceSetting("ECMMOTIONENABLED");
                if (ECMEnabled != null)
                {
                    if (ECMEnabled.Value.equals("1"))
                    {
                        ECMEnabledMotion = true;
                    }
                    SetAttribute("ecmMotionEnabled",ECMEnabledMotion);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("pref_enableEcmMovingSystem",ECMEnabledMotion);
                    editor.apply();
                }

                //Report URL Settings
                beSetting ReportURL = set.GetDeviceSetting("REPORTURL");
                // An empty or absent REPORTURL leaves the session entry, the reportURL preference
                // and coreAppInfo.RESTURL unchanged.
                if (ReportURL != null && !ReportURL.Value.equals(""))
                {
                    SetAttribute("reportURL",ReportURL.Value);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("reportURL",ReportURL.Value);
                    editor.apply();

                    // Overrides the REST address held by the application info module, so later
                    // readers of RESTURL see the device-specific URL.
                    coreAppInfo.RESTURL = ReportURL.Value;
                }

                // Asked only after the required permissions are granted; the battery disclosure it
                // may show depends on contextActivity being set.
                RequestOtherPermissions(currentContext);

                //Ask for the overlay permission (Draw over other apps)
                if(PERMISSION_OVERLAY){
                    CheckDrawOverlayPermission(currentContext);
                }


                //Register to connectivity manager
                try{
                    // On Android 5.0 and later a callback for networks with the internet
                    // capability is registered; older releases fall back to the connectivity
                    // broadcast handled by MainReceiver.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
                        // Both callbacks ignore the network argument and defer to
                        // SetConnectivityValues, which asks the sync agent for the current state.
                        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network)
                            {
                                try {
                                    SetConnectivityValues();

                                } catch(Exception ex)
                                {
                                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "onAvailable");
                                }
                            }

                            @Override
                            public void onLost(Network network)
                            {
                                try
                                {
                                    SetConnectivityValues();
                                }
                                catch (Exception ex)
                                {
                                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "onLost");
                                }
                            }

                            // Acts only when connectivity changes: the agent's isConnected value
                            // from before the Connected() call is compared with that call's
                            // result. Nothing happens while no sync agent exists.
                            public void SetConnectivityValues ()
                            {
                                try
                                {
                                    SyncAgent snAgent = SyncAgent.GetInstance();
                                    if (snAgent != null)
                                    {
                                        boolean oldConnectionValue = snAgent.isConnected;
                                        boolean newConnectionValue = snAgent.Connected();

                                        if(newConnectionValue != oldConnectionValue)
                                        {
                                            // Branches on the agent's isConnected field as read
                                            // after Connected(); on connection the service
                                            // restarts only if sync had been STARTED or PAUSED, so
                                            // a stopped sync stays stopped, and on disconnection
                                            // the agent is paused.
                                            if(snAgent.isConnected){
                                                LogPublisher.Publish("Connection has been detected (Registry)");
                                                if (snAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || snAgent.SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED)
                                                {
                                                    snAgent.StartService(false);
                                                }
                                            }
                                            else{
                                                LogPublisher.Publish("Device has been disconnected (Registry)");
                                                snAgent.PauseService();
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetConnectivityValues");
                                }
                            }
                        });
                    }
                    else
                    {
                        registerReceiver(new MainReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }


                // Uses the login state read earlier in this call, so GPS follows the user's
                // tracking setting only when a valid login was restored.
                EvaluateTrackingAgent(isLoggedIn);

                //Start Sync
                SyncAgent syncAgent = SyncAgent.GetInstance();
                // The sync service is started only when no agent instance exists, so rerunning
                // InitializeApp, for example after the permission prompt, does not start a second
                // one; LoggedIn restarts an existing agent on its own.
                if (syncAgent == null)
                {
                    StartSyncService(LocationService.Settings.Default_Sync_Started, isLoggedIn);
                }

                //Initialize Push notifications
                if (coreAppInfo.EnabledPushNotifications())
                {
                    // Registers for push messages only when the application info module enables
                    // them.
                    RegisterToPushNotifications();
                }

                if (coreAppInfo.UseIOIO())
                {
                    StartIOIOService();
                }
                if (coreAppInfo.EnabledSerialPort())
                {
                    SerialPortService.GetInstance().StartCommunication();
                }
                if (coreAppInfo.EnabledECMReader())
                {
                    StartBluetoothService();
                }
                // The video module is looked up by class name and started as a service only when
                // an instance could be created, so a build without that class skips video with
                // only the lookup failure published.
                if(coreAppInfo.EnabledVideo()){
                    ICoreModule videoService = GetModule("video.VideoService");
                    if(videoService!=null){
                        Service videoServiceClass = (Service)videoService;
                        startService(new Intent(this, videoServiceClass.getClass()));
                    }
                }
                if (coreAppInfo.EnabledSpeaker())
                {
                    StartSpeakerService();
                }

                // On one specific manufacturer and model prefix the hardware controller singleton
                // is attached, letting onUserInteraction forward user activity to it; every other
                // device keeps coreDeviceController null.
                if (Build.MANUFACTURER.equals("Freescale"))
                {
                    if (Build.MODEL.startsWith("SABRESD-MX"))
                    {
                        coreDeviceController = LilliputController.GetInstance();
                    }
                }

                //App version update info
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // versionCode of the installed package, compared with the AppVersion preference to
                // spot the first run after the installed version changes.
                int version = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                if (preferences.contains("AppVersion"))
                {
                    // The new version and the device info JSON are reported before the preference
                    // is rewritten, so if reporting throws, AppVersion keeps the old value and the
                    // report is retried on the next InitializeApp. Example: stored 41 and
                    // installed 42 leads to UpdateVersion(appId, deviceId, 42, ...) and then
                    // AppVersion = 42.
                    if (preferences.getInt("AppVersion", 0) != version )
                    {
                        Utilities utilities = new Utilities();
                        JSONObject deviceInfo = utilities.GetDeviceInfo();
                        new MobileSync().UpdateVersion(GetApplicationID(), GetDeviceID(), version, deviceInfo.toString());
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putInt("AppVersion", version);
                        editor.apply();
                    }
                }
                else
                {
                    // On the first run nothing is reported; the current version is only stored as
                    // the baseline.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putInt("AppVersion", version);
                    editor.apply();
                }
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "InitializeApp");
        }
    }

    //Function used to load the device and user attributes
    public boolean InitializeAttributes(String deviceID, Context currentContext)
    {
        // Copies the stored login, driver and co-driver values from preferences into the session,
        // writing -1 or an empty token for keys never saved, so other code can read them through
        // GetAttributeAsInt without touching preferences. Returns true only when the LoggedIn flag
        // is set and a UserID is stored; if anything throws, the result is the false it started
        // with.
        boolean isLoggedIn = false;
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A null context leaves the previous CurrentContext in place; ShowToast,
            // isConnectedToWifi and appInstalledOrNot all read that entry.
            if (currentContext!=null)
            {
                SetAttribute("CurrentContext", currentContext);
            }
            // The id is written even when empty: SetAttribute drops a key only for null, so an
            // empty id stays as an empty string.
            SetAttribute("DeviceID", deviceID);
            int userID = preferences.getInt("UserID", -1);
            SetAttribute("UserID", userID);
            SetAttribute("CompanyID", preferences.getInt("CompanyID", -1));
            SetAttribute("DriverID", preferences.getInt("DriverID", -1));
            SetAttribute("Token", preferences.getString("Token", ""));

            // UnitID may be stored as an int, as SetUnitID does, or as a string; getInt throws
            // ClassCastException on a string, so the catch parses it instead, e.g. "25" becomes
            // 25. A missing key leaves any UnitID already in the session untouched.
            if (preferences.contains("UnitID"))
            {
                try
                {
                    SetAttribute("UnitID", preferences.getInt("UnitID", -1));
                }
                catch(Exception ex)
                {
                    SetAttribute("UnitID", Integer.valueOf(preferences.getString("UnitID", "-1")));
                }
            }
            SetAttribute("CoDriverID", preferences.getInt("CoDriverID", -1));
            SetAttribute("CoUserID", preferences.getInt("CoUserID", -1));

            // Both conditions are required: a LoggedIn flag without a stored UserID (still -1)
            // counts as logged out.
            if (preferences.getBoolean("LoggedIn", false) && userID != -1)
            {
                isLoggedIn = true;
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "InitializeAttributes", false);
        }
        return isLoggedIn;
    }

    //Display the alert to explain the user force to grant the permissions to use the application
    public void ShowMessagePermissionsExplanations(final Context currentContext)
    {
        // Shows a dialog that cannot be dismissed without a choice. Allow records showDisclosure
        // in preferences and reruns InitializeApp, which raises the system prompt; Cancel closes
        // the activity, so currentContext must be an Activity. Both button handlers run after this
        // method returns, outside its catch.
        try
        {
            AlertDialog.Builder permissionsMessage = new AlertDialog.Builder(currentContext);

            permissionsMessage.setCancelable(false);
            permissionsMessage.setTitle(currentContext.getString(R.string.permissions_title));
            permissionsMessage.setMessage(currentContext.getString(R.string.permissions_explanation_message));
            permissionsMessage.setPositiveButton(R.string.permissions_allow, (dialog, which) ->
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("showDisclosure", true);
                editor.apply();
                InitializeApp(currentContext);
            });
            permissionsMessage.setNegativeButton(R.string.button_cancel, (dialog, which) ->
            {
                ((Activity) currentContext).finish();
            });
            AlertDialog alert = permissionsMessage.create();
            alert.show();
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"ShowMessagePermissionsExplanations");
        }
    }

    //Return the device map plugin
    public enumMapPlugin GetMapPlugin()
    {
        // Returns UNDEFINED when the NAVIGATION_PLUGIN device setting is absent or the lookup
        // fails; otherwise the stored package name is mapped by enumMapPlugin.fromPackageName.
        enumMapPlugin selectedPlugin = enumMapPlugin.UNDEFINED;
        try
        {
            daSettings settings = new daSettings();
            beSetting mapPlugin = settings.GetDeviceSetting("NAVIGATION_PLUGIN");
            if (mapPlugin != null)
            {
                selectedPlugin = enumMapPlugin.fromPackageName(mapPlugin.Value);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"GetMapPlugin");
        }
        return selectedPlugin;
    }

    //Return the OBD device marked as selected in the device settings
    public JSONObject GetOBDSelectedDevice()
    {
        // Reads the OBD_DEVICES setting as a JSON array and returns the first entry whose
        // IsSelected is 1; for [{"IsSelected":0},{"IsSelected":1}] that is the second object.
        // Returns null when the setting is absent, empty, malformed, has no selected entry, or an
        // entry before the selected one lacks IsSelected, because getInt then throws.
        JSONObject selectedOBD = null;
        try
        {
            daSettings settings = new daSettings();
            beSetting obdSetting = settings.GetDeviceSetting("OBD_DEVICES");
            if (obdSetting != null && obdSetting.Value.length() > 0 )
            {
                JSONArray deviceList = new JSONArray(obdSetting.Value);
                for (int x = 0; x<deviceList.length(); x++)
                {
                    JSONObject device = deviceList.getJSONObject(x);
                    if (device.getInt("IsSelected") == 1)
                    {
                        selectedOBD = device;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"GetMapPlugin");
        }
        return selectedOBD;
    }

    //Store the session variables of the elogged user
    public void LoggedIn(int userId, int companyId, int driverId, String token, Context currentContext)
    {
        // Persists the new login and then reruns InitializeApp, which reloads these values into
        // the session and, with permissions granted, starts services; apply() updates the
        // in-memory preferences at once, so that reload already sees them. Afterwards an existing
        // sync agent is restarted with StartService(true), otherwise a new sync service starts
        // with the module's auto-sync flag and a logged-in state.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("UserID", userId);
            editor.putInt("DriverID", driverId);
            editor.putInt("CompanyID", companyId);
            editor.putString("Token", token);
            editor.putBoolean("LoggedIn", true);
            editor.apply();

            InitializeApp(currentContext);

            SyncAgent snAgent = SyncAgent.GetInstance();
            if (snAgent != null)
            {
                snAgent.StartService(true);
            }
            else
            {
                StartSyncService(coreAppInfo.SyncStarted(), true);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"LoggedIn");
        }
    }

    //Store the session variables of the elogged co-user
    public void LoggedInCoUser (int coUserID, int coDriverID, String coUserToken)
    {
        // Persists the co-user and reads the values back from preferences into the session so both
        // stores agree. An existing agent gets StartService_Data when SyncStarted() is true and
        // StartService_UDP when TrackingSave() is true; without an agent a full sync service is
        // started instead.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("CoUserID", coUserID);
            editor.putInt("CoDriverID", coDriverID);
            editor.putString("CoUserToken", coUserToken);
            editor.apply();

            SetAttribute("CoUserID", preferences.getInt("CoUserID", -1));
            SetAttribute("CoDriverID", preferences.getInt("CoDriverID", -1));
            SetAttribute("CoUserToken", preferences.getString("CoUserToken", ""));

            SyncAgent agent = SyncAgent.GetInstance();
            if (agent != null)
            {
                if(coreAppInfo.SyncStarted()){
                    agent.StartService_Data();
                }
                if(coreAppInfo.TrackingSave()){
                    agent.StartService_UDP();
                }
            }
            else
            {
                StartSyncService(coreAppInfo.SyncStarted(), true);
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"LoggedInCoUser");
        }
    }

    //Switch the main user to the co-user
    public void SwithUserToCoUser (int userID, int driverID, String userToken, int coUserID, int coDriverID, String coUserToken)
    {
        // Overwrites the main and co-user ids and tokens in preferences and session with the
        // values given, reading each back from preferences; CompanyID and the LoggedIn flag are
        // left as they are and no service is restarted.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("UserID", userID);
            editor.putInt("DriverID", driverID);
            editor.putString("Token", userToken);
            editor.putInt("CoUserID", coUserID);
            editor.putInt("CoDriverID", coDriverID);
            editor.putString("CoUserToken", coUserToken);
            editor.apply();

            SetAttribute("UserID", preferences.getInt("UserID", -1));
            SetAttribute("DriverID", preferences.getInt("DriverID", -1));
            SetAttribute("Token", preferences.getString("Token", ""));
            SetAttribute("CoUserID", preferences.getInt("CoUserID", -1));
            SetAttribute("CoDriverID", preferences.getInt("CoDriverID", -1));
            SetAttribute("CoUserToken", preferences.getString("CoUserToken", ""));
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"SwithUserCoUser");
        }
    }

    //Register the mobile to push notifications, backend and google
    private void RegisterToPushNotifications()
    {
        // Does nothing unless Google Play services report SUCCESS. A cached GCMToken is sent to
        // the backend again on the calling thread; without one a token is fetched on a new
        // background thread, because GoogleCloudMessaging.register blocks on the network, and is
        // then cached and sent.
        try
        {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (!preferences.contains("GCMToken"))
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Registry currentContext = GetInstance();
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(currentContext);
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentContext);

                                String gcmID = gcm.register(getString(R.string.google_project_id));
                                SharedPreferences.Editor editor = preferences.edit();
                                // The token is cached before the backend call, so even if
                                // RegisterToPushNotification fails, later starts take the resend
                                // branch instead of registering again.
                                editor.putString("GCMToken", gcmID);
                                editor.apply();
                                brSync sync = new brSync();
                                sync.RegisterToPushNotification(gcmID);
                            }
                            catch (Exception ex)
                            {
                                ExceptionManager.Publish(ex,getClass().getSimpleName(),"RegisterToPushNotifications.Runnable");
                            }
                        }
                    };

                    new Thread(runnable).start();
                }
                else
                {
                    String deviceToken = preferences.getString("GCMToken","");
                    brSync sync = new brSync();
                    sync.RegisterToPushNotification(deviceToken);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"RegisterToPushNotifications");
        }
    }
    //endregion

    //region Tracking methods
    //Evaluate if the Tracking agent must run events.
    public void EvaluateTrackingAgent(boolean isLoggedIn)
    {
        // Sets LocationService.Settings.TrackingOn from the login state and then starts or stops
        // GPS work to match.
        try
        {
            //Tracking should run on mode:
            //1. Logout
            //2. Login and global setting for tracking is true
            if (GetAttributeAsInt("UserID") != -1 && isLoggedIn)
            {
                // Example: with UserID 12 in the session and isLoggedIn true, tracking follows
                // coreAppInfo.TrackingStarted(); with no user (-1) or isLoggedIn false it follows
                // TrackingOnLogout.
                LocationService.Settings.TrackingOn = coreAppInfo.TrackingStarted();
            }
            else
            {
                LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;
            }

            //GPS Start
            if (LocationService.Settings.TrackingOn)
            {
                StartGPSService();
            }
            else
            {
                // With tracking off, a running agent stops GPS and accelerometer but stays alive;
                // when no agent exists yet the service is started anyway, so the location service
                // is created in every case.
                LocationService gpsAgent = LocationService.GetInstance();
                if (gpsAgent != null)
                {
                    gpsAgent.stopGPS();
                    gpsAgent.stopAccelerometer();
                }
                else
                {
                    StartGPSService();
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getName(),"EvaluateTrackingAgent");
        }
    }
    //endregion

    //region Variables
    //Save in a hashtable variable the desired attribute to use
    public void SetAttribute(Object key, Object value)
    {
        // Stores value under key, replacing any earlier value; a null value only removes the key,
        // because Hashtable rejects null values. Logout and LogoutCoUser rely on this to clear
        // entries.
        try
        {
            if (session.containsKey(key))
            {
                session.remove(key);
                if (value != null) session.put(key, value);
            }
            else
            {
                if (value != null) session.put(key, value);
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "SetAttribute");
        }
    }
    //Remove the desired attribute from the hashtable variable
    public void RemoveAttribute(Object key)
    {
        // Removing an absent key does nothing; SetAttribute(key, null) has the same effect.
        try
        {
            if (session.containsKey(key))
            {
                session.remove(key);
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "RemoveAttribute");
        }
    }
    //Return the desired attribute from the hashtable variable
    public Object GetAttribute(Object key)
    {
        // Returns null for an absent key; callers cast the result themselves, so an entry of
        // another type surfaces as a ClassCastException in the caller.
        Object oReturn = null;
        try
        {
            if (session.containsKey(key))
            {
                oReturn = session.get(key);
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetAttribute - " + key.toString());
        }
        return oReturn;
    }
    //Return the desired attribute from the hashtable variable
    public String GetAttributeAsString(Object key)
    {
        // Returns "" for an absent key and otherwise the value's toString(), so an Integer 7 comes
        // back as "7".
        String oReturn = "";
        try
        {
            if (session.containsKey(key))
            {
                oReturn = session.get(key).toString();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetAttributeAsString - " + key.toString());
        }
        return oReturn;
    }
    //Return the desired attribute from the hashtable variable
    public int GetAttributeAsInt(Object key)
    {
        // Returns -1 when the key is absent or its text is empty or not an integer: "42" gives 42,
        // while "4.5" makes parseInt throw, which is published and leaves -1. A stored -1 cannot
        // be told apart from an absent value.
        int oReturn = -1;
        try
        {
            if (session.containsKey(key) && session.get(key).toString().length()>0)
            {
                oReturn = Integer.parseInt(session.get(key).toString());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetAttributeAsInt - " + key.toString());
        }
        return oReturn;
    }
    //Return the desired attribute from the hashtable variable
    public long GetAttributeAsLong(Object key)
    {
        // Same rules as GetAttributeAsInt with a long result: -1 for absent, empty or unparsable
        // values.
        long oReturn = -1;
        try
        {
            if (session.containsKey(key) && session.get(key).toString().length() > 0)
            {
                oReturn = Long.parseLong(session.get(key).toString());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "GetAttributeAsLong - " + key.toString());
        }
        return oReturn;
    }
    //Return the desired attribute from the hashtable variable
    public double GetAttributeAsDouble(Object key)
    {
        // Returns -1 when the key is absent or parsing fails; an empty string is not filtered out
        // first, so parseDouble throws on it, the error is published and -1 is returned.
        double oReturn = -1;
        try
        {
            if (session.containsKey(key))
            {
                oReturn = Double.parseDouble(session.get(key).toString());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetAttributeAsDouble - " + key.toString());
        }
        return oReturn;
    }
    //Return the desired attribute from the hashtable variable
    public boolean GetAttributeAsBoolean(Object key)
    {
        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
        // stored Boolean true or the string "TRUE" gives true, and anything else, including "1",
        // gives false.
        boolean oReturn = false;
        try
        {
            if (session.containsKey(key))
            {
                oReturn = Boolean.parseBoolean(session.get(key).toString());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetAttributeAsBoolean - " + key.toString());
        }
        return oReturn;
    }
    //Retrieve the device ID key
    public String GetDeviceID()
    {
        // Looks in the session first and then in preferences, copying a non-empty stored id back
        // into the session; returns "" when neither holds one, which InitializeApp takes as the
        // signal to generate an id.
        String deviceID = null;
        try
        {
            deviceID = GetAttributeAsString("DeviceID"); // Try to get from session
            if (deviceID.equals(""))
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.contains("DeviceID"))
                {
                    deviceID = preferences.getString("DeviceID", ""); // Try to get from preferences
                    if (!deviceID.equals(""))
                    {
                        SetAttribute("DeviceID", deviceID);
                    }
                }
                else
                {
                    deviceID = "";
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetDeviceID");
        }
        return deviceID;
    }
    //Retrieve the application ID key
    public int GetApplicationID()
    {
        try
        {
            // Only a -1 field triggers lookups: first the session value set by onCreate, then the
            // ApplicationID preference; if neither holds a value the result stays -1.
            if (ApplicationID == -1)
            {
                ApplicationID = GetAttributeAsInt("ApplicationID"); // Try to get from session
                if (ApplicationID == -1)
                {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    if (preferences.contains("ApplicationID"))
                    {
                        ApplicationID = preferences.getInt("ApplicationID", -1); // Try to get from preferences
                        if(ApplicationID!=-1){
                            SetAttribute("ApplicationID", ApplicationID);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetApplicationID");
        }
        return ApplicationID;
    }
    //Update the deviceID information
    public void SetDeviceID(String value)
    {
        // Writes the id to preferences and session and, if the sync agent already exists, to its
        // DeviceID field too, so the agent does not keep the old id.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DeviceID", value);
            editor.apply();
            SetAttribute("DeviceID", value);

            SyncAgent snAgent = SyncAgent.GetInstance();
            if (snAgent != null) snAgent.DeviceID = value;
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "SetDeviceID");
        }
    }
    //Update the unitID of the device
    public void SetUnitID(int value)
    {
        // Stored as an int, which InitializeAttributes and GetUnitID read with getInt.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("UnitID", value);
            editor.apply();
            SetAttribute("UnitID", value);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetUnitID");
        }
    }
    //Return the unitID of the device
    public int GetUnitID()
    {
        // Session first, then preferences, caching a stored value in the session only when it is
        // not -1; returns -1 when no unit is known. A UnitID stored as a string makes getInt throw
        // here, which also ends in -1.
        int unitID = -1;
        try
        {
            unitID = GetAttributeAsInt("UnitID"); // Try to get from session
            if (unitID == -1)
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.contains("UnitID"))
                {
                    unitID = preferences.getInt("UnitID", -1); // Try to get from preferences
                    if(unitID!=-1){
                        SetAttribute("UnitID", unitID);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetUnitID");
        }
        return unitID;
    }
    //Update the unitName of the device
    public void SetUnitName(String value)
    {
        // Same store-in-both pattern as SetUnitID for the unit name, saved as a string.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UnitName", value);
            editor.apply();
            SetAttribute("UnitName", value);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetUnitName");
        }
    }
    //Return the unit name value
    public String GetUnitName()
    {
        // Returns "" when no name is stored; an empty stored name is not copied into the session.
        String unitName = "";
        try
        {
            unitName = GetAttributeAsString("UnitName"); // Try to get from session
            if (unitName.equals(""))
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.contains("UnitName"))
                {
                    unitName = preferences.getString("UnitName", ""); // Try to get from preferences
                    if(!unitName.equals("")){
                        SetAttribute("UnitName", unitName);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetUnitName");
        }
        return unitName;
    }
    //Update the strUnitID of the device
    public void SetStrUnitID(String value)
    {
        // Kept as a string, separate from the numeric UnitID.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("StrUnitID", value);
            editor.apply();
            SetAttribute("StrUnitID", value);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetStrUnitID");
        }
    }
    //Update the load number of the device
    public void SetLoadNumber(String value)
    {
        // Persists and caches the load number; GetLoadNumber reads it back with the same
        // session-then-preferences lookup.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LoadNumber", value);
            editor.apply();
            SetAttribute("LoadNumber", value);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadNumber");
        }
    }
    //Return the strUnitID value
    public String GetStrUnitID()
    {
        // Returns "" when nothing is stored; only a non-empty stored value is cached in the
        // session.
        String strUnitID = "";
        try
        {
            strUnitID = GetAttributeAsString("StrUnitID"); // Try to get from session
            if (strUnitID.equals(""))
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.contains("StrUnitID"))
                {
                    strUnitID = preferences.getString("StrUnitID", ""); // Try to get from preferences
                    if(!strUnitID.equals("")){
                        SetAttribute("StrUnitID", strUnitID);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetStrUnitID");
        }
        return strUnitID;
    }
    //Return the load number value
    public String GetLoadNumber()
    {
        // Returns "" when nothing is stored; only a non-empty stored value is cached in the
        // session.
        String loadNumber = "";
        try
        {
            loadNumber = GetAttributeAsString("LoadNumber"); // Try to get from session
            if (loadNumber.equals(""))
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.contains("LoadNumber"))
                {
                    loadNumber = preferences.getString("LoadNumber", ""); // Try to get from preferences
                    if(!loadNumber.equals("")){
                        SetAttribute("LoadNumber", loadNumber);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetLoadNumber");
        }
        return loadNumber;
    }
    //Generate a new GUID
    public String GetGUID()
    {
        // Returns a random version 4 UUID in upper case, 36 characters with hyphens such as
        // 3F2504E0-4F89-41D3-9A0C-0305E82C3301; "" only if generation throws.
        String guid = "";
        try
        {
            guid = UUID.randomUUID().toString().toUpperCase();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetGUID");
        }
        return guid;
    }
    //Return the unique device id
    public String GetUniqueDID () throws Exception
    {
        // Returns a persistent device identifier: once computed it is stored under UniqueDID and
        // read back from preferences on every later call, so the source chosen on the first run
        // never changes. Errors go to ExceptionManager.PublishThrow, and the method declares
        // throws Exception, so callers must handle it.
        String uid = null;
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences.contains("UniqueDID"))
            {
                uid = preferences.getString("UniqueDID", "");
            }
            else
            {
                // For one manufacturer the hardware serial number is used directly.
                if (Build.MANUFACTURER.equals("Mitavik"))
                {
                    uid = Build.SERIAL;
                }
                else
                {
                    final String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

                    try {
                        // An ANDROID_ID equal to the fixed literal is not used; any other value
                        // becomes an MD5-based (version 3) UUID of its UTF-8 bytes, so the same
                        // ANDROID_ID always yields the same UUID.
                        if (!"9774d56d682e549c".equals(androidId))
                        {
                            uid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                        }
                        else
                        {
                            // The telephony device id is used only when READ_PHONE_STATE is
                            // granted; otherwise uid stays null and the serial-number fallback
                            // below applies.
                            if (ContextCompat.checkSelfPermission(Registry.GetInstance().getApplicationContext(), Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED)
                            {
                                final String deviceId = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                                uid = deviceId;

                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    // Falls back to Build.SERIAL when no id was found or the source returned one
                    // of the placeholder texts listed here.
                    if (uid == null || uid.equals("") || uid.equals("unknown") || uid.equals("desconocido"))
                    {
                        uid = Build.SERIAL;
                    }
                }
                // Hyphens are removed before storing, so a 36-character UUID such as
                // 123e4567-e89b-12d3-a456-426614174000 is stored as the 32 characters
                // 123e4567e89b12d3a456426614174000.
                uid = uid.replace("-", "");
                //Store in session data
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("UniqueDID", uid);
                editor.apply();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex,getClass().getSimpleName(),"GetUniqueDID");
        }
        return uid;
    }
    //Return the ecm motion value
    public boolean GetECMMotionValue()
    {
        // Returns the flag InitializeApp stored from the ECMMOTIONENABLED setting; false when that
        // setting has never been applied.
        boolean oReturn = false;
        try
        {
            oReturn = GetAttributeAsBoolean("ecmMotionEnabled");
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetECMMotionValue");
        }
        return oReturn;
    }
    //Return if the app with the package name specified as parameter is installed
    public boolean appInstalledOrNot(String uri)
    {
        // Returns true when the package manager knows the package name; getPackageInfo throws
        // NameNotFoundException for an absent package, which is published and turns the result
        // false. An absent CurrentContext also yields false.
        boolean bReturn = true;
        try
        {
            PackageManager pm = ((Context) registry.GetAttribute("CurrentContext")).getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "appInstalledOrNot");
            bReturn = false;
        }
        return bReturn;
    }
    //Return if the network type connected is WIFI
    public boolean isConnectedToWifi()
    {
        // Uses the per-type Wi-Fi NetworkInfo through the CurrentContext session entry; a
        // connection still being set up (CONNECTING) already counts as true. Any failure, such as
        // no stored context or no Wi-Fi info, returns false.
        try
        {
            Context context = (Context) GetAttribute("CurrentContext");
            ConnectivityManager connectivityManager =(ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo.State state = wifi.getState();
            return (state == android.net.NetworkInfo.State.CONNECTED || state == android.net.NetworkInfo.State.CONNECTING);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "isConnectedToWifi");
        }
        return false;
    }
    //Store an application setting
    public void SetApplicationSetting(String settingID, String value, String groupName)
    {
        // Wraps the value in a CoreAppSetting kept only in the session under settingID, the same
        // key space as every other attribute, so a settingID such as "UserID" would replace that
        // attribute. Nothing is persisted, so settings vanish when the process ends.
        try
        {
            CoreAppSetting appSetting = new CoreAppSetting();
            appSetting.SettingId = settingID;
            appSetting.SettingValue = value;
            appSetting.GroupName = groupName;
            SetAttribute(appSetting.SettingId, appSetting);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetApplicationSetting");
        }
    }
    /**
     * Adds the Uploaded flag; otherwise the same as the three-argument form, replacing any setting
     * with this id.
     */
    public void SetApplicationSetting(String settingID, String value, String groupName, boolean uploaded)
    {
        try
        {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = settingID;
            setting.SettingValue = value;
            setting.GroupName = groupName;
            setting.Uploaded = uploaded;
            SetAttribute(setting.SettingId, setting);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetApplicationSetting - uploaded");
        }
    }
    /**
     * Also stores a second value in SettingValue1.
     */
    public void SetApplicationSetting(String settingID, String value, String value_1, String groupName, boolean uploaded)
    {
        try
        {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = settingID;
            setting.SettingValue = value;
            setting.SettingValue1 = value_1;
            setting.GroupName = groupName;
            setting.Uploaded = uploaded;
            SetAttribute(setting.SettingId, setting);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetApplicationSetting - uploaded - _value1");
        }
    }
    public CoreAppSetting GetSetting(String settingID)
    {
        // Returns the stored CoreAppSetting, or null when the id is absent; an entry of another
        // type under the same key fails the cast, is published and also yields null.
        try
        {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = settingID;
            Object settingInfo = GetAttribute(settingID);
            if (settingInfo != null)
            {
                setting = (CoreAppSetting) settingInfo;
                return setting;
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetSetting");
        }
        return null;
    }
    /**
     * Returns a cached module or creates one by class name and caches it in the session, so each
     * module is one shared instance per process. The result is null when the class cannot be
     * loaded or created or does not implement ICoreModule; the cast to T is unchecked, so
     * assigning it to the wrong type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends ICoreModule> T GetModule(String className)
    {
        ICoreModule foundModule = null;
        try
        {
            if (session.containsKey(className))
            {
                foundModule = (ICoreModule) session.get(className);
            }
            else
            {
                Object classInstance = GetClass(className);
                if (classInstance != null && classInstance instanceof ICoreModule)
                {
                    foundModule = (ICoreModule) classInstance;
                    SetAttribute(className, foundModule);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetModule");
            foundModule = null;
        }
        return (T) foundModule;
    }

    //Create an instance of a class specified as parameter
    private Object GetClass(String className)
    {
        Object classInstance = null;
        try
        {
            // Loads the class through this application's class loader and calls its public
            // no-argument constructor; an unknown class or an unusable constructor is published
            // and gives null.
            Class<?> myModule = getClass().getClassLoader().loadClass(className);
            classInstance = myModule.newInstance();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "GetClass");
            classInstance = null;
        }
        return classInstance;
    }
    //endregion

    //region Permissions
    //Verify if the app has the specific permission to continue with the execution
    public boolean HasApplicationAccess(){
        // Every HasPermissions overload forwards to daGeneral.HasPermissions, filling omitted
        // arguments with "" for the text and -1 for the code; this one passes an empty permission
        // name as well.
        daGeneral generalData = new daGeneral();
        return generalData.HasPermissions("","",-1);
    }

    public boolean HasPermissions(String permission){
        daGeneral generalData = new daGeneral();
        return generalData.HasPermissions(permission,"",-1);
    }

    public boolean HasPermissions(String permission, int permissionCode){
        daGeneral generalData = new daGeneral();
        return generalData.HasPermissions(permission,"",permissionCode);
    }

    public boolean HasPermissions(String permission, String permissionText){
        daGeneral generalData = new daGeneral();
        return generalData.HasPermissions(permission,permissionText,-1);
    }


    /**
     * Full form; the shorter overloads above reach daGeneral the same way with the defaults.
     */
    public boolean HasPermissions(String permission, String permissionText, int permissionCode){
        daGeneral generalData = new daGeneral();
        return generalData.HasPermissions(permission,permissionText,permissionCode);
    }
    //endregion

    //region Check Active
    // Function to set a repeating alarm that starts the given service every minute
    public void SetServiceAlarm(Context context, Class restarterClass)
    {
        // Schedules restarterClass as a service to start now and then every 60 × 1000 = 60000 ms,
        // waking the device if needed (RTC_WAKEUP). Setting an alarm with an equal PendingIntent
        // replaces the earlier one, so repeated calls for the same class keep a single alarm; on
        // Android 4.4 and later repeating alarms are inexact, so the interval is approximate.
        try
        {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, restarterClass);
            // Request code 0 and flags 0 must match the PendingIntent built in CancelServiceAlarm,
            // since the alarm is found by an equal intent.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    60 * 1000,
                    pendingIntent);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SetServicesAlarm");
        }
    }

    public void CancelServiceAlarm(Context context, Class restarterClass)
    {
        try
        {
            // Rebuilds the same service intent with the same request code and flags so the
            // PendingIntent matches the one given to setRepeating and cancel removes that alarm.
            Intent intent = new Intent(context, restarterClass);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CancelServicesAlarm");
        }
    }
    // Function that prevents the sleep mode to run for the specific service. The services will be running even if the device is on sleep mode
    @SuppressLint("Wakelock")
    public void WakeLockService(boolean value)
    {
        // true acquires a new partial wake lock (CPU stays on, screen may turn off) unless one is
        // already held and keeps it with no timeout; false releases a held lock and clears the
        // field. Calls are not counted: two true calls are undone by a single false call.
        try
        {
            if (value)
            {
                if (Registry.mWakeLock == null || !Registry.mWakeLock.isHeld())
                {
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    Registry.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Service");
                    Registry.mWakeLock.acquire();
                }
            }
            else
            {
                if (Registry.mWakeLock != null)
                {
                    if (Registry.mWakeLock.isHeld())
                    {
                        Registry.mWakeLock.release();
                    }
                    Registry.mWakeLock = null;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "WakeLockService");
        }
    }
    // Function that prevents the sleep mode to run for the specific service. The services will be running even if the device is on sleep mode
    @SuppressLint("Wakelock")
    public void WakeLockAcc(boolean value)
    {
        // Same acquire and release rules as WakeLockService, using the separate accelerometer lock
        // and tag.
        try
        {
            if (value)
            {
                if (mWakeLockAcc == null || !mWakeLockAcc.isHeld())
                {
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    mWakeLockAcc = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Accelerometer");
                    mWakeLockAcc.acquire();
                }
            }
            else
            {
                if (mWakeLockAcc != null)
                {
                    if (mWakeLockAcc.isHeld())
                    {
                        mWakeLockAcc.release();
                    }
                    mWakeLockAcc = null;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "wakeLockAcc");
        }
    }
    // Function that prevents the sleep mode to run for the specific service. The services will be running even if the device is on sleep mode
    @SuppressLint("Wakelock")
    public void WakeLockGPS(boolean value)
    {
        // Same acquire and release rules as WakeLockService, using the separate GPS lock and tag.
        try
        {
            if (value)
            {
                if (mWakeLockGPS == null || !mWakeLockGPS.isHeld())
                {
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    mWakeLockGPS = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:GPS");
                    mWakeLockGPS.acquire();
                }
            }
            else
            {
                if (mWakeLockGPS != null)
                {
                    if (mWakeLockGPS.isHeld())
                    {
                        mWakeLockGPS.release();
                    }
                    mWakeLockGPS = null;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "wakeLockGPS");
        }
    }
    //endregion

    //region Services
    //Fuction used to start the main gps agent
    public void StartGPSService()
    {
        // startService returns null when no matching service exists, which is logged; starting a
        // service that is already running only delivers another start request to it.
        try
        {
            Intent gpsService = new Intent(this, LocationService.class);
            if (startService(gpsService) == null)
            {
                LogPublisher.Publish("GPS Service was not started");
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,"Registry","StartGPSService");
        }
    }
    //Function used to start the syncyronization agent
    public void StartSyncService(boolean autoSyncON, boolean isLoggedIn)
    {
        // The SyncStarted and LoggedIn extras travel to the sync service in its start intent; as
        // with GPS, a null result from startService is logged.
        try
        {
            Intent snService = new Intent(this, SyncAgent.class);
            snService.putExtra("SyncStarted", autoSyncON);
            snService.putExtra("LoggedIn", isLoggedIn);
            if (startService(snService) == null)
            {
                LogPublisher.Publish("SyncAgent was not started, the service was not found");
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,"Registry","StartSyncService");
        }
    }
    //Fuction used to start the ecm bluetooth service
    public void StartBluetoothService()
    {
        // Starts the ECM service; unlike the other start methods a null result from startService
        // is not logged.
        try
        {
            Intent btService = new Intent(this, ECMService.class);
            startService(btService);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,"Registry","StartBluetoothService");
        }
    }
    //Function used to start the speaker service
    public void StartSpeakerService()
    {
        // Starts the speaker service, logging when startService returns null.
        try
        {
            Intent spService = new Intent(this, SpeakerServices.class);
            if (startService(spService) == null)
            {
                LogPublisher.Publish("SpeakerService was not started, the service was not found");
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,"Registry","StartSpeakerService");
        }
    }
    //endregion

    //region Logout
    //Function used to open the login activity. This function redirects the app to the login activity
    public void Logout(final JSONObject params)
    {
        // Ends the session in a fixed order: records a logout action and triggers a sync while the
        // user ids are still in the session, stops GPS work unless tracking continues after
        // logout, stops the sync agent, clears stored and session credentials, and finally
        // relaunches the launcher activity with params as the JSONParams extra. A failure while
        // recording the action is printed and the cleanup still runs.
        try
        {
            //Create mobile action to logout
            int currentUser = GetAttributeAsInt("UserID");
            // Without a logged-in user no action is recorded, but all the cleanup below still
            // runs.
            if (currentUser != -1)
            {
                daMobileActions dalMA = new daMobileActions();
                beMobileAction mobileLogoutAction = new beMobileAction();

                String deviceID = GetAttributeAsString("DeviceID");
                int companyID = GetAttributeAsInt("CompanyID");
                int driverID = GetAttributeAsInt("DriverID");

                String guid = UUID.randomUUID().toString();
                mobileLogoutAction.GUID = guid;
                mobileLogoutAction.AppID = coreAppInfo.GetApplicationID();
                mobileLogoutAction.CompanyID = companyID;
                mobileLogoutAction.UserID = currentUser;
                mobileLogoutAction.ActionID = 2;
                // Hand-built JSON body; user 15 with driver 7 gives { "userID": 15, "driverID": 7
                // }. DriverID comes from the session, so -1 is sent when none was stored.
                mobileLogoutAction.JSONAction = "{ \"userID\": " + String.valueOf(currentUser) + ", \"driverID\": " + String.valueOf(driverID) + " }";
                mobileLogoutAction.DeviceID = deviceID;
                dalMA.CreateMobileAction(mobileLogoutAction);

                SyncAgent snAgent = SyncAgent.GetInstance();
                // Asks the agent to sync on its own thread so the logout path is not blocked while
                // the new action goes out.
                snAgent.SyncNowInThread();
            }
        }
        catch (Exception ex)
        {
            try
            {
                ex.printStackTrace();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e,getClass().getSimpleName(),"Logout");
                return;
            }
        }
        try //Stop the gps
        {
            try
            {
                LocationService gpsAgent = LocationService.GetInstance();
                if (gpsAgent != null)
                {
                    // With TrackingOnLogout enabled the location service keeps running after
                    // logout, so only the non-tracking case stops the accelerometer, the timers
                    // and GPS.
                    if (!LocationService.Settings.TrackingOnLogout)
                    {
                        gpsAgent.stopAccelerometer();
                        gpsAgent.StopTimer_Idling();
                        gpsAgent.StopTimer_HeartBeat();
                        gpsAgent.StopTimer_POIsMonitor();
                        gpsAgent.stopGPS();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                SyncAgent agent = SyncAgent.GetInstance();
                if (agent != null)
                {
                    agent.UserID = -1;
                    agent.ClearProgress();
                    // The agent's UserID is reset and its progress cleared before StopService is
                    // called with three times SyncAgent.Frequency_Sync.
                    agent.StopService(SyncAgent.Frequency_Sync * 3, false);
                }
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nm.cancelAll();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Removes the login, password and co-user keys from preferences and then sets the same
            // session keys to null, which SetAttribute turns into removal.
            try
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("UserID");
                editor.remove("CompanyID");
                editor.remove("DriverID");
                editor.remove("Token");
                editor.remove("Pwd");
                editor.remove("LoggedIn");
                editor.remove("CoUserID");
                editor.remove("CoDriverID");
                editor.remove("CoUserToken");
                //These applications keep the unit after logout
                if(coreAppInfo.GetApplicationID()!= 70 &&
                        coreAppInfo.GetApplicationID()!= 64)
                {
                    // UnitID is cleared for every application except the two ids tested above,
                    // which keep the unit across logins.
                    editor.remove("UnitID");
                    SetAttribute("UnitID",null);
                }
                editor.apply();
                SetAttribute("UserID",null);
                SetAttribute("CompanyID",null);
                SetAttribute("DriverID",null);
                SetAttribute("Token",null);
                SetAttribute("Pwd",null);
                SetAttribute("CoUserID",null);
                SetAttribute("CoDriverID",null);
                SetAttribute("CoUserToken",null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nm.cancelAll();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // The launcher intent for this package is rebuilt, and the flags ask the platform to
            // clear the existing activity stack so the back button does not lead into the ended
            // session.
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (params != null)
            {
                mStartActivity.putExtra("JSONParams", params.toString());
            }
            startActivity(mStartActivity);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"Logout");
        }
    }

    //Function used to logout a co-user
    public void LogoutCoUser(final JSONObject params)
    {
        // Records a co-user logout action and clears only the co-user keys; the main user stays
        // logged in and no service is stopped.
        try
        {
            int coUserID = GetAttributeAsInt("CoUserID");
            if (coUserID != -1)
            {
                daMobileActions dalMA = new daMobileActions();
                beMobileAction mobileLogoutAction = new beMobileAction();

                String deviceID = GetAttributeAsString("DeviceID");
                int companyID = GetAttributeAsInt("CompanyID");
                int driverID = GetAttributeAsInt("CoDriverID");
                int currentUser = GetAttributeAsInt("UserID");

                String guid = UUID.randomUUID().toString();
                mobileLogoutAction.GUID = guid;
                mobileLogoutAction.AppID = coreAppInfo.GetApplicationID();
                mobileLogoutAction.CompanyID = companyID;
                mobileLogoutAction.UserID = currentUser;
                // The action is filed under the main UserID while the JSON names the co-user: main
                // user 15 with co-user 22 and co-driver 9 gives UserID 15 and { "userID": 22,
                // "driverID": 9 }.
                mobileLogoutAction.ActionID = 6;
                mobileLogoutAction.JSONAction = "{ \"userID\": " + String.valueOf(coUserID) + ", \"driverID\": " + String.valueOf(driverID) + " }";
                mobileLogoutAction.DeviceID = deviceID;
                dalMA.CreateMobileAction(mobileLogoutAction);

                SyncAgent snAgent = SyncAgent.GetInstance();
                snAgent.SyncNowInThread();
            }
        }
        catch (Exception ex)
        {
            try
            {
                ex.printStackTrace();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e,getClass().getSimpleName(),"LogoutCoUser");
                return;
            }
        }
        // Runs even when recording the action failed, so the co-user keys are always removed from
        // preferences and session.
        try
        {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("CoUserID");
            editor.remove("CoDriverID");
            editor.remove("CoUserToken");
            editor.apply();

            SetAttribute("CoUserID",null);
            SetAttribute("CoDriverID",null);
            SetAttribute("CoUserToken",null);

        }
        catch (Exception ex)
        {
            try
            {
                ex.printStackTrace();
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e,getClass().getSimpleName(),"LogoutCoUser");
            }
        }
    }
    //endregion

    //This method allows for show explicitly a toast from any point of activelly opened activity
    public void ShowToast(final String message,final int toastLenth)
    {
        // Posts the toast to the UI thread of the activity stored as CurrentContext, so it can be
        // called from any thread; if that entry is absent or not an Activity nothing is shown and
        // the error is ignored.
        try
        {
            final Activity activity = (Activity)GetAttribute("CurrentContext");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, toastLenth).show();
                }
            });
        }catch(Exception ex) {
        }
    }

    public void RequestOtherPermissions(Context context)
    {
        // Shows the battery optimisation disclosure only when tracking save is on by default, the
        // device runs Android 6.0 or later and the app is still subject to battery optimisation.
        // The fragment is added through contextActivity's fragment manager under the tag
        // BATTERY_MSG and receives the passed context.
        try
        {
            //Request permissions to disable battery optimization only for Tracking Save activated
            if (coreAppInfo.DEFAULT_TRACKING_SAVE)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    String packageName = getPackageName();
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (!pm.isIgnoringBatteryOptimizations(packageName))
                    {
                        //Show disclosure on activity
                        FragmentManager fm = contextActivity.getSupportFragmentManager();
                        PermissionBatteryFragment editNameDialogFragment = new PermissionBatteryFragment();
                        editNameDialogFragment.activity = context;
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(editNameDialogFragment,"BATTERY_MSG");
                        ft.commit();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"RequestOtherPermissions");
        }


    }

    //Function used to verify if the app is allowed to draw over other apps, and to request it otherwise
    @SuppressLint("NewApi")
    public void CheckDrawOverlayPermission(Context currentContext) {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // On Android 6.0 and later, when drawing over other apps is not allowed, the
                // system settings screen for this package opens; the user's choice returns as an
                // activity result with REQUEST_CODE, and currentContext must be an Activity.
                if (!Settings.canDrawOverlays(currentContext)){
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    ((Activity)currentContext).startActivityForResult(permissionIntent, REQUEST_CODE);
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "CheckDrawOverlayPermission");
        }
    }

    //Function used to verify and request all the permissions declared in the required permissions array
    public void RequestUserPermissions(Context currentContext) {

        // Checks every permission in the REQUIRED_PERMISSIONS array resource and requests all
        // missing ones in one prompt. PERMISSIONS_GRANTED becomes true only when none is missing
        // or on releases before Android 6.0; otherwise it is left unchanged and the answer arrives
        // later in onRequestPermissionsResult.
        try
        {
            // grantResult ends at 0 when nothing is missing, 2 when a missing permission has a
            // rationale to show (the user declined it before) and 1 when permissions are missing
            // but none has a rationale. Example: A granted, B never asked and C declined before: B
            // sets 1, C raises it to 2, and the request lists [B, C].
            final int denied = 2;
            final int allok = 0;
            int grantResult  = allok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final List<String> permissionsList = new ArrayList<>();
                String [] permissions = getResources().getStringArray(R.array.REQUIRED_PERMISSIONS);

                for (String currPerm : permissions) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),currPerm) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(currPerm);
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)currentContext,currPerm)) {
                            grantResult = denied;
                        }
                        else if (grantResult != denied) {
                            grantResult = 1;
                        }
                    }
                }

                if (grantResult==allok)
                {
                    PERMISSIONS_GRANTED = true;
                } else if (grantResult == 1)
                {
                    ActivityCompat.requestPermissions((Activity) currentContext, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE);
                } else
                {
                    ActivityCompat.requestPermissions((Activity) currentContext, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE);
                }
            }
            else
            {
                PERMISSIONS_GRANTED = true;
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "RequestUserPermissions");
        }
    }

    //Function used by the base activity to continue with the execution or break the process up to the user accept the propmt's dialog. this return the result after the prompts are executed
    public void onRequestPermissionsResult(final Activity capturingActivity, int RequestCode, String[] permissions, int[] grantedResults) {

        // Must be called by the activity that received the platform callback. For REQUEST_CODE it
        // sets PERMISSIONS_GRANTED true only if every result is granted, and an empty result
        // array, which the platform delivers when the request is interrupted, counts as a refusal.
        // A refusal shows a dialog that closes the activity; approval reruns InitializeApp, which
        // then finds every permission held and completes startup.
        try {
            if(RequestCode == REQUEST_CODE) {

                if (grantedResults.length > 0){
                    boolean granted = true;
                    // Stops at the first refusal: results [GRANTED, DENIED] set the flag false.
                    for (int grantResult : grantedResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    GetInstance().PERMISSIONS_GRANTED = granted;
                }
                else
                {
                    GetInstance().PERMISSIONS_GRANTED = false;
                }

                //Do not continue with the login if the user didnt granted the permission.
                if (!GetInstance().PERMISSIONS_GRANTED) {
                    //the requiered permissions where not fulfilled
                    new AlertDialog.Builder(capturingActivity)
                            .setTitle(getString(R.string.permissions_denied_title))
                            .setMessage(getString(R.string.permissions_denied_msg))
                            .setPositiveButton(getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            capturingActivity.finish();
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                else{
                    //Initialize the services and folders
                    InitializeApp(capturingActivity);
                }
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onRequestPermissionsResult");
        }
    }

    /**
     * Returns the figures written by calculateInfoNetwork; null until that method has run once.
     */
    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    /**
     * Turns one timed transfer into speeds for the download or upload side and refreshes the
     * connection label from the active network. The size is in bytes and the elapsed time in
     * milliseconds. Example: 60000 bytes in 3000 ms gives 60000 / 3000 = 20, times 1000 = 20000
     * bps, then 156.25 kbps and 0.152587890625 Mbps.
     */
    public void calculateInfoNetwork(long elapsedTime, long uploadfileLength, Boolean isDownload)
    {
        if(deviceInfo == null)
        {
            deviceInfo = new DeviceInfo();
        }
        // Transfers of 300 bytes or fewer leave every stored figure and the connection label
        // unchanged.
        if(uploadfileLength > UPDATE_THRESHOLD)
        {
            final double bps = (uploadfileLength / elapsedTime) * 1000;
            final double kbps = BYTE_TO_KILOBIT * bps;
            final double mbps = KILOBIT_TO_MEGABIT * kbps;

            // Only the measured direction is updated, so download and upload figures can come from
            // different transfers.
            if (isDownload)
            {
                deviceInfo.downbps = bps;
                deviceInfo.downKbps = kbps;
                deviceInfo.downMbps = mbps;
            }
            else{
                deviceInfo.upbps = bps;
                deviceInfo.upKbps = kbps;
                deviceInfo.upMbps = mbps;
            }
            final ConnectivityManager internetConnection = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = internetConnection.getActiveNetworkInfo();
            // Labels the connection from the network active now, after the transfer has finished.
            connectionType(networkInfo.getType(), networkInfo.getSubtype());

        }
    }

    /**
     * Maps the legacy network type and subtype to a label in deviceInfo.connectionType; deviceInfo
     * must already exist, which calculateInfoNetwork ensures before calling. Wi-Fi becomes "Wifi"
     * and listed mobile subtypes their short names, e.g. NETWORK_TYPE_LTE gives "LTE".
     */
    public void connectionType(int connType, int subType) {

        switch (connType) {

            case ConnectivityManager.TYPE_WIFI:
                deviceInfo.connectionType = "Wifi";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    // An unknown mobile subtype leaves the previous label in place.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        deviceInfo.connectionType = "RTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        deviceInfo.connectionType = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        deviceInfo.connectionType = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        deviceInfo.connectionType = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        deviceInfo.connectionType = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        deviceInfo.connectionType = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        deviceInfo.connectionType = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        deviceInfo.connectionType = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        deviceInfo.connectionType = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        deviceInfo.connectionType = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        deviceInfo.connectionType = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        deviceInfo.connectionType = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        deviceInfo.connectionType = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        deviceInfo.connectionType = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        deviceInfo.connectionType = "UMTS";
                        break;
                    default:
                        // Unlisted mobile subtypes get both numbers: mobile type 0 with subtype 20
                        // gives "Unknown 0 20".
                        deviceInfo.connectionType = "Unknown " + String.valueOf(connType) + " " + String.valueOf(subType);
                }
                break;
            default:
                // Other network types get the same numbers without a space after Unknown: type 9
                // with subtype 0 gives "Unknown9 0".
                deviceInfo.connectionType = "Unknown" + String.valueOf(connType) + " " + String.valueOf(subType);
        }
    }

    //Region AWS
    public static TransferUtility getTransferUtility(Context context) {
        // Built once, on the S3 client and the application context instead of the caller's
        // context, so an activity passed in is not kept alive by the static field.
        if (transferUtility == null) {
            transferUtility = new TransferUtility (getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }

        return transferUtility;
    }

    public static AmazonS3Client getS3Client(Context context) {
        // Built once per process; the timeouts and endpoint are fixed at that moment, while the
        // credentials are read on demand.
        if (s3Client == null) {
            // The credentials object reads the access key and secret from default preferences
            // every time its getters are called, so keys saved after the client was built are
            // picked up without recreating it; empty strings come back when none are stored.
            AWSCredentials awsCredentials = new AWSCredentials() {
                @Override
                public String getAWSSecretKey() {
                    return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_s3SecretKey", "");
                }
                @Override
                public String getAWSAccessKeyId() {
                    return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_s3AccessKey", "");
                }
            };

            // 25000 ms to open a connection and 45000 ms of socket inactivity before a request
            // fails.
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setConnectionTimeout(25000);
            clientConfiguration.setSocketTimeout(45000);

            s3Client = new AmazonS3Client(awsCredentials, clientConfiguration);
            // Endpoint taken from the AWSRepository value at build time.
            s3Client.setEndpoint(AWSRepository.endPoint());
        }
        return s3Client;
    }
//EndRegion

// ------------------ IO Devices -------------
    public void StartIOIOService()
    {
    }

    /**
     * Forwards user activity to the hardware controller when InitializeApp attached one; errors
     * from the controller are ignored.
     */
    public void onUserInteraction()
    {
        try
        {
            if (coreDeviceController != null)
            {
                coreDeviceController.onUserInteraction();
            }
        }
        catch (Exception e)
        {
        }
    }

    //endregion

    //Class to handle the uncaugh exceptions
    private class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * The handler that was the default before this one was installed; each crash is passed on
         * to it after the report is written.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;
        private PendingIntent intent;

        public DefaultExceptionHandler() {

            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        }

        /**
         * Builds a text report with version name and code, the time, the thread and the full stack
         * trace, appends it to exception.txt in TEMP_FOLDER when that folder is writable, and
         * publishes it through ExceptionManager. The finally block always hands the crash to the
         * previous handler when one existed, so the platform's usual crash handling still runs.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            // Before InitializeApp sets TEMP_FOLDER the path has no parent folder, so
            // getParentFile() returns null, the write is abandoned inside its catch, and the
            // report is still published.
            File file = new File(TEMP_FOLDER + "exception.txt");
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                throwable.printStackTrace(new PrintStream(out));
                StringBuilder s = new StringBuilder();

                s.append("Version  " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " - " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "\n");
                // Timestamp as day.month.year with a 12-hour clock and no AM/PM marker.
                s.append(DateFormat.format("dd.MM.yyyy h:mm:ss", GregorianCalendar.getInstance().getTimeInMillis()));
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (packageInfo != null) {
                        s.append("\nApk Version : ");
                        s.append(packageInfo.versionName);
                        s.append(" ");
                        s.append(packageInfo.versionCode);
                    }
                } catch (Throwable e) {
                }
                s.append("\n");
                s.append("Exception occured in thread " + thread.toString() + " : \n");
                s.append(new String(out.toByteArray()));
                try {
                    // FileWriter opens in append mode, so successive crashes pile up in the same
                    // file.
                    if (file.getParentFile().canWrite())
                    {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                        writer.write(s.toString());
                        writer.close();
                    }
                } catch (Throwable e) {
                }
                // The report travels as the message of a new Exception whose cause is the original
                // throwable.
                ExceptionManager.Publish(new Exception(s.toString(), throwable),getClass().getSimpleName(),"DefaultExceptionHandler");
            }catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Latest measured speeds for each direction in bits, kilobits and megabits per second, plus
     * the connection label; fields hold 0 and null until calculateInfoNetwork and connectionType
     * fill them.
     */
    public class DeviceInfo
    {
        public String connectionType;
        public double downKbps;
        public double downMbps;
        public double downbps;
        public double upKbps;
        public double upMbps;
        public double upbps;

        public DeviceInfo() {}
    }
}
