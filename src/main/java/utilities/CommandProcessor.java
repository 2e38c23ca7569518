/*
 * Applies remote or local commands to the device and builds diagnostic reports. ProcessCommand
 * maps a command's numeric type to enumCommandType and drops a server command whose GUID is
 * already stored. Otherwise it runs one branch of a switch, which changes shared state in
 * LocationService.Settings, SharedPreferences and Registry attributes, starts or stops GPS and ECM
 * services, uploads files as binaries, logs users out, or hands the command to the application's
 * own processor. Whatever the branch leaves in command.Processed is then saved through daUtilities
 * and returned. ExportDatabase, DeleteDatabase and ProcessCommand_Diag are called from branches,
 * and ProcessCommand_Diag uses GeneralDiagnostic to build the report it queues as a mobile action
 * before asking SyncAgent to sync.
 */
package utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import binaries.beBinary;
import binaries.daBinaries;

import dataaccess.ConnectionManager;

import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.GCMNotification;
import general.ICoreCommandProcessor;
import general.ICoreDB;
import general.Registry;
import general.beCommand;
import general.beMobileAction;
import general.daMobileActions;

import gps.LocationService;
import static gps.LocationService.Settings;
import gps.beAddress;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;
import synchronization.Updater;
import synchronization.daSync;

import tracking.solutions.framework.R;

/**
 * Keeps no fields of its own; every method reads and writes the shared singletons (Registry,
 * LocationService, ECMService, SyncAgent), so results depend on whatever those hold at the time of
 * the call.
 */
public class CommandProcessor
{
    /**
     * Returns command.Processed as the chosen branch left it, or false for a duplicate. An
     * undefined type only shows a toast and is never saved. Exceptions thrown inside a branch are
     * caught by the inner handler, so the command is still saved; exceptions outside it are
     * published and the current Processed value is returned.
     */
    public boolean ProcessCommand(beCommand command)
    {
        try
        {
            Registry oRegistry= Registry.GetInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(oRegistry);
            // Only UNDEFINED is rejected here; any other value reaches the switch, where types
            // without a case fall to the default branch.
            enumCommandType commandType=enumCommandType.fromInteger(command.CommandTypeID);
            if(commandType==enumCommandType.UNDEFINED)
            {
                oRegistry.ShowToast("The command type "+command.CommandTypeID+"="+command.Command+" is undefined",Toast.LENGTH_LONG);
            }
            else
            {
                //Verify if this command was already processed (only for comands coming server)
                daUtilities oUtilities=new daUtilities();
                // An empty CommandGUID skips the lookup, so locally created commands always run. A
                // non-empty GUID that ExistCommand finds is logged and returns false without
                // running the branch or saving the command again.
                if(command.CommandGUID.length()>0&&oUtilities.ExistCommand(command))
                {
                    LogPublisher.Publish(this.getClass().getName(), "ProcessCommand", "Command ignored: " + command.AppCommand + ", Type: " + command.CommandTypeID + ", Source: " + command.Source);
                    return false;
                }
                else
                {
                    try
                    {
                        switch (commandType)
                        {
                            case ACCELEROMETER:
                            {
                                // Only the exact text "1" enables the accelerometer; "0", "true",
                                // "01" and an empty string all disable it.
                                boolean newUseAccelerometerValue=command.Command.equals("1");
                                // The GPS is restarted only when the value really changes and
                                // tracking is on, so that the location service runs again under
                                // the new accelerometer setting; stopGPS comes before
                                // StartGPSService so that the restart is a fresh start.
                                if(newUseAccelerometerValue!=Settings.UseAccelerometerWhenAvailable)
                                {
                                    Settings.UseAccelerometerWhenAvailable =command.Command.equals("1");
                                    if(Settings.TrackingOn)
                                    {
                                        LocationService oLocationService=LocationService.GetInstance();
                                        // With no LocationService instance the new value is kept
                                        // in Settings, but nothing is restarted.
                                        if(oLocationService!=null){
                                            oLocationService.stopGPS();
                                            oRegistry.StartGPSService();
                                        }
                                    }
                                }
                                // The toast and Processed flag are set even when the value was
                                // already the same, so a repeated command still counts as handled.
                                oRegistry.ShowToast("Use accelerometer has been changed to "+ String.valueOf(command.Command.equals("1")), Toast.LENGTH_LONG);
                                command.Processed=true;
                                break;
                            }
                            case TRACKING_ON:
                            {
                                boolean newTrackingOnValue=command.Command.equals("1");
                                // Persisting and starting or stopping GPS happen only on a real
                                // change, so a repeated "1" neither starts a second GPS service
                                // nor rewrites the preference.
                                if(newTrackingOnValue!=Settings.TrackingOn)
                                {
                                    Settings.TrackingOn =command.Command.equals("1");

                                    // Stored under pref_trackingOn so the choice survives a
                                    // restart of the app, matching the in-memory Settings value.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("pref_trackingOn", Settings.TrackingOn);
                                    editor.apply();

                                    if(Settings.TrackingOn)
                                    {
                                        Registry.GetInstance().StartGPSService();
                                    }
                                    else
                                    {
                                        // Turning tracking off only stops an existing service;
                                        // with no instance there is nothing to stop and only the
                                        // setting changes.
                                        LocationService oLocationService=LocationService.GetInstance();
                                        if(oLocationService!=null){
                                            oLocationService.stopGPS();
                                        }
                                    }
                                }
                                oRegistry.ShowToast("Tracking has been changed to "+ String.valueOf(command.Command.equals("1")), Toast.LENGTH_LONG);
                                command.Processed=true;
                                break;
                            }
                            case SERVER_PORT:
                            {
                                // parseInt runs before anything is stored: "8080" becomes 8080,
                                // while text such as "80a" throws, which the inner catch handles,
                                // leaving Settings and the preference untouched and Processed
                                // unset.
                                Settings.ServerPort=Integer.parseInt(command.Command);

                                SharedPreferences.Editor editor = prefs.edit();
                                // The port is persisted as the original text, not the parsed
                                // number, so the preference holds exactly what the command sent.
                                editor.putString("pref_serverPort", command.Command);
                                editor.apply();

                                oRegistry.ShowToast("Server Port was changed to: "+command.Command+"", Toast.LENGTH_LONG);
                                command.Processed=true;
                                break;
                            }
                            case SERVER_IP:
                            {
                                // The address is taken as given, with no format check, and
                                // persisted under pref_serverIP.
                                Settings.ServerIP=command.Command;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("pref_serverIP", command.Command);
                                editor.apply();

                                command.Processed=true;
                                oRegistry.ShowToast("Server IP was changed to: "+command.Command+"", Toast.LENGTH_LONG);
                                break;
                            }
                            case DELETE_DATABASE:
                            {
                                // The command text must equal this device's ID, so a delete aimed
                                // at another device does nothing here and Processed is not set.
                                if(command.Command.equals(oRegistry.GetDeviceID()))
                                {
                                    // Succeeds only when a DBConstructor module is configured and
                                    // its delete does not throw; see DeleteDatabase.
                                    command.Processed=DeleteDatabase();
                                    if(command.Processed)
                                    {
                                        // After a successful delete the next login is forced
                                        // online, and the user is logged out with the
                                        // LoggedToOtherDevice flag.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ForceOnlineLogin",true);
                                        editor.apply();

                                        JSONObject data=new JSONObject();
                                        data.put("LoggedToOtherDevice",true);
                                        oRegistry.Logout(data);

                                    }
                                }
                                break;
                            }
                            case EXPORT_DATABASE:
                            {
                                command.Processed=ExportDatabase();
                                break;
                            }
                            case EXPORT_LOGS:
                            {
                                // Each file in the logs folder is moved into the binaries folder
                                // under a new random GUID name that keeps its extension,
                                // registered as a binary record, and then uploaded by one sync
                                // call after the loop.
                                String strInputPath=Registry.LOGS_FOLDER;
                                File[] listOfFiles = new File(strInputPath).listFiles();
                                for (int i = 0; i < listOfFiles.length; i++)
                                {
                                    try
                                    {
                                        String strFileName=listOfFiles[i].getName();
                                        String strGUID= UUID.randomUUID().toString();
                                        // The extension is the text after the last dot:
                                        // "trace.txt" has its last dot at index 5, giving "txt". A
                                        // name with no dot gives index -1, so the whole name
                                        // becomes the extension, e.g. "README".
                                        String strExtension=strFileName.substring(strFileName.lastIndexOf(".")+1,strFileName.length());
                                        String strOutputName=strGUID+"."+strExtension;
                                        // The File object in the array keeps its old name after
                                        // renameTo, so Ref1 below records the source file name
                                        // while FileName holds the GUID name.
                                        listOfFiles[i].renameTo(new File(Registry.BINARIES_FOLDER + strOutputName));

                                        daBinaries oDABinaries = new daBinaries();
                                        beBinary oBEBinary = new beBinary();
                                        // The current address is optional; when no LocationService
                                        // exists or it has no address, the position fields are
                                        // left unset.
                                        beAddress determinedLocation = LocationService.GetInstance() != null ? LocationService.GetInstance().GetAddress(false) : null;

                                        oBEBinary.GUID = strGUID;
                                        oBEBinary.LocalPath = Registry.BINARIES_FOLDER + strOutputName;
                                        oBEBinary.CompanyID = oRegistry.GetAttributeAsInt("CompanyID");
                                        oBEBinary.TypeID = beBinary.enumBinaryType.FILE;
                                        oBEBinary.FileName = strOutputName;
                                        oBEBinary.Extension = strExtension;
                                        oBEBinary.Entity = 38;
                                        // EntityGUID reuses the binary's own GUID, so each
                                        // uploaded log is its own entity.
                                        oBEBinary.EntityGUID = strGUID;
                                        oBEBinary.Ref1 = listOfFiles[i].getName();

                                        if (determinedLocation != null) {
                                            oBEBinary.Longitude = determinedLocation.Longitude;
                                            oBEBinary.Latitude = determinedLocation.Latitude;
                                            oBEBinary.Accuracy = determinedLocation.Accuracy;
                                            oBEBinary.Provider = determinedLocation.Provider;
                                            oBEBinary.GpsDate = determinedLocation.GpsTime;
                                        }
                                        // The record is saved with LocalPath pointing at the
                                        // renamed file, which is what the binaries sync later
                                        // reads from.
                                        oDABinaries.SaveBinary(oBEBinary);
                                        listOfFiles[i].delete();
                                    }
                                    catch(Exception ignored)
                                    {
                                        // A failure on one file is published and the loop moves
                                        // on, so the remaining logs are still handled.
                                        ExceptionManager.Publish(ignored,getClass().getSimpleName(),"onCreate");
                                    }
                                }

                                // One upload pass for all the files registered above; Processed
                                // becomes true even if some files failed.
                                SyncAgent.GetInstance().SyncBinariesInThread();
                                command.Processed=true;
                                break;
                            }
                            case SHOW_TOAST:
                            {
                                // Only exact "0" or "1" is accepted; anything else shows a format
                                // toast and leaves Processed unset.
                                if(command.Command.equals("0")||command.Command.equals("1"))
                                {
                                    // LogPublisher.showToast is a shared static flag, so the
                                    // change applies to all later log toasts at once, and it is
                                    // persisted under pref_showToast.
                                    LogPublisher.showToast=command.Command.equals("1");

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("pref_showToast",LogPublisher.showToast);
                                    editor.apply();

                                    oRegistry.ShowToast("Show Toast changed to " +String.valueOf(LogPublisher.showToast),Toast.LENGTH_LONG);
                                    command.Processed=true;
                                }
                                else
                                {
                                    oRegistry.ShowToast("Wrong format on command " + commandType.toString() +" "+command.Command,Toast.LENGTH_LONG);
                                }
                                break;
                            }
                            case APP_COMMAND:
                            {
                                // The application names its own processor in the AppCommandClass
                                // attribute; an empty name means app commands cannot be handled
                                // and Processed stays unset.
                                String appCommandClass= oRegistry.GetAttributeAsString("AppCommandClass");
                                if(appCommandClass.equals(""))
                                {
                                    oRegistry.ShowToast("The application does not have command class defined, Command: "+command.Command,Toast.LENGTH_LONG);
                                }
                                else
                                {
                                    // GetModule resolves the configured class name to an
                                    // ICoreCommandProcessor instance, and its result becomes the
                                    // command's Processed value.
                                    ICoreCommandProcessor oAppCommandProcessor = oRegistry.GetModule(appCommandClass);
                                    command.Processed= oAppCommandProcessor.ProcessCommand(command);
                                }
                                break;
                            }
                            case ENABLE_ECM_READER:
                            {
                                // Values other than "0" and "1" leave the branch silently, with no
                                // toast and Processed unset.
                                if(!command.Command.equals("0") && !command.Command.equals("1")){
                                    break;
                                }

                                // With "1" the service starts only when
                                // coreAppInfo.EnabledECMReader() is true, yet the preference is
                                // still stored as true and the command still counts as processed.
                                if(command.Command.equals("1") && Registry.GetInstance().coreAppInfo.EnabledECMReader())
                                {
                                    ECMService.GetInstance().StartService();
                                }
                                else if(command.Command.equals("0")){
                                    ECMService.GetInstance().StopService();
                                }

                                SharedPreferences.Editor editor = prefs.edit();
                                // The persisted flag follows the command text, not whether the
                                // service actually started.
                                editor.putBoolean("pref_ecmReadServiceEnabled", command.Command.equals("1"));
                                editor.apply();

                                oRegistry.ShowToast("ECM Reader Service log changed to " + String.valueOf(command.Command.equals("1")),Toast.LENGTH_LONG);
                                command.Processed=true;
                                break;
                            }
                            case DB_SCRIPT:
                            {
                                // An empty script counts as processed without running anything;
                                // otherwise the result of ExecuteScript decides Processed.
                                if(command.Command.equals(""))
                                {
                                    command.Processed=true;
                                }
                                else
                                {
                                    daSync oSync= new daSync();
                                    // The script text is passed as the second argument, with an
                                    // empty string as the first.
                                    command.Processed= oSync.ExecuteScript("", command.Command);
                                }
                                break;
                            }
                            case BINARIES_LOG:{

                                // Processed is not set in this branch, so the returned and saved
                                // value is whatever the command already carried.
                                Utilities.UploadLogForBinaries();

                                break;
                            }
                            case PUSH_NOTIFICATION:
                            {
                                // The command text must be a JSON object with typ, title and msg;
                                // getString throws JSONException when any is missing, which the
                                // inner catch handles before any service is started.
                                JSONObject j = new JSONObject(command.Command);

                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("typ", j.getString("typ"));
                                resultIntent.putExtra("title", j.getString("title"));
                                resultIntent.putExtra("msg" ,  j.getString("msg"));

                                String className = GCMNotification.class.getName();
                                // An explicit ComponentName targets GCMNotification directly, so
                                // the intent does not depend on intent filters.
                                ComponentName cn = new ComponentName(oRegistry, className);

                                // startWakefulService holds a wake lock while the service starts,
                                // so the notification is not lost if the device is about to sleep.
                                WakefulBroadcastReceiver.startWakefulService(Registry.GetInstance(), resultIntent.setComponent(cn));

                                break;
                            }
                            case FORCE_SYNC:
                            {
                                // Queues three sync passes in this order, UDP messages, then
                                // binaries, then the general sync, each in its own thread;
                                // Processed is not set here.
                                SyncAgent.GetInstance().SyncUDPInThread();
                                SyncAgent.GetInstance().SyncBinariesInThread();
                                SyncAgent.GetInstance().SyncNowInThread();
                                break;
                            }
                            case TEST:
                            {
                                oRegistry.ShowToast("Testing SMS receiver: "+command.Command,Toast.LENGTH_LONG);
                                command.Processed=true;
                                break;
                            }
                            case LOGOUT:
                            {
                                // "15,7" gives user 15 and unit 7; a bare "15" gives user 15 and
                                // leaves unit at -1. Text that is not a number throws
                                // NumberFormatException before anything is changed.
                                int userID=-1,
                                        unitID=-1;
                                if(command.Command.contains(",")){
                                    String[] args=command.Command.split(",");
                                    userID=Integer.parseInt(args[0]);
                                    unitID=Integer.parseInt(args[1]);
                                }
                                else{
                                    userID= Integer.parseInt(command.Command);
                                }

                                int currentUserID=oRegistry.GetAttributeAsInt("UserID");
                                int currentUnitID=oRegistry.GetUnitID();
                                // When nobody is authenticated, the command counts as processed
                                // with no logout and no database flag.
                                if(oRegistry.isAuthenticated(null)){

                                    boolean logout=true;
                                    // Logs out when no current user is known (-1), the user ID
                                    // matches, or the unit ID matches. Example: current user 15 on
                                    // unit 7 with command "20,7": the user differs but unit 7
                                    // matches, so logout proceeds.
                                    if(currentUserID==-1 || (userID!=-1 && currentUserID==userID) || (unitID!=-1 && unitID==currentUnitID)){
                                        try
                                        {
                                            String appCommandClass= oRegistry.GetAttributeAsString("AppCommandClass");
                                            if(!appCommandClass.equals(""))
                                            {
                                                ICoreCommandProcessor oAppCommandProcessor = oRegistry.GetModule(appCommandClass);
                                                // The application processor can veto the logout by
                                                // returning false. If resolving or calling it
                                                // throws, the stack trace is printed and logout
                                                // keeps its earlier value of true.
                                                logout= oAppCommandProcessor.BeforeLogoutCommand(command);
                                            }
                                        }
                                        catch(Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                        if(logout){
                                            // The ForceOnlineLogin preference is written before
                                            // Logout, so the next login on this device has to go
                                            // online.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("ForceOnlineLogin",true);
                                            editor.apply();

                                            JSONObject data=new JSONObject();
                                            data.put("LoggedToOtherDevice",true);
                                            oRegistry.Logout(data);

                                            oRegistry.ShowToast(oRegistry.getString(R.string.logout_message), Toast.LENGTH_LONG);
                                        }
                                    }
                                    // Runs even when the condition above did not match, so the
                                    // commanded user's local row is flagged whenever no veto
                                    // happened; a veto makes Processed false.
                                    if(logout){
                                        ForceOnlineLogin(userID);
                                    }
                                    command.Processed=logout;
                                }
                                else{
                                    command.Processed=true;
                                }
                                break;
                            }
                            case LOGOUTCODRIVER:
                            {
                                // Same "user,unit" or "user" parsing as LOGOUT; non-numeric text
                                // throws before any change.
                                int userID=-1,
                                        unitID=-1;
                                if(command.Command.contains(",")){
                                    String[] args=command.Command.split(",");
                                    userID=Integer.parseInt(args[0]);
                                    unitID=Integer.parseInt(args[1]);
                                }
                                else{
                                    userID= Integer.parseInt(command.Command);
                                }

                                int currentCoUserID=oRegistry.GetAttributeAsInt("CoUserID");
                                int currentUnitID=oRegistry.GetUnitID();

                                boolean logout=true;
                                // Unlike LOGOUT, there is no authentication check and no -1
                                // wildcard: only an exact match with the current co-user ID logs
                                // anyone out.
                                if(currentCoUserID!=-1 && currentCoUserID==userID){
                                    try
                                    {
                                        String appCommandClass= oRegistry.GetAttributeAsString("AppCommandClass");
                                        if(!appCommandClass.equals(""))
                                        {
                                            ICoreCommandProcessor oAppCommandProcessor = oRegistry.GetModule(appCommandClass);
                                            logout= oAppCommandProcessor.BeforeLogoutCommand(command);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    if(logout){

                                        JSONObject data=new JSONObject();
                                        data.put("LoggedToOtherDevice",true);
                                        // LogoutCoUser ends only the co-driver session, and no
                                        // ForceOnlineLogin preference is written for the device.
                                        oRegistry.LogoutCoUser(data);

                                        oRegistry.ShowToast(oRegistry.getString(R.string.logout_message_couser), Toast.LENGTH_LONG);

                                    }
                                }
                                // The commanded user is flagged for online login unless the
                                // application vetoed, even when no co-user matched.
                                if(logout){
                                    ForceOnlineLogin(userID);
                                }
                                command.Processed=logout;

                                break;
                            }
                            case UPDATE_APP:
                            {
                                // The DOWNLOAD status and the command's JSON payload are stored
                                // before Execute is called.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("UPDATER_STATUS", Updater.enumUpdaterStatus.DOWNLOAD.getValue());
                                editor.putString("UPDATER_JSON",command.Command);
                                editor.apply();

                                Updater oUpdater=new Updater();
                                oUpdater.Execute();
                                command.Processed=true;
                                break;
                            }
                            case START_DEBUG_ECM_READER:
                            {
                                // Defaults to 10 minutes, and values above 1440 (24 hours) are
                                // capped. Example: "30" gives 30*60*1000 = 1,800,000 ms; the cap
                                // gives 86,400,000 ms. The math is done in long.
                                long amountMinutes=10;
                                if(!command.Command.equals("")){
                                    amountMinutes=Long.parseLong(command.Command);
                                    if(amountMinutes>1440){
                                        amountMinutes=1440;
                                    }
                                }
                                ECMService oECMService=ECMService.GetInstance();
                                // Without a running ECMService nothing is logged, yet the command
                                // still counts as processed.
                                if(oECMService!=null){
                                    oECMService.StartTimer_Log(amountMinutes*60*1000);
                                }
                                command.Processed=true;
                                break;
                            }
                            case DIAG:
                            {
                                JSONObject oDataJSON;
                                // Empty text becomes an empty JSON object, which
                                // ProcessCommand_Diag treats as the ALLPARAMS report.
                                if(command.Command.equals("")){
                                    oDataJSON=new JSONObject();
                                }
                                else{
                                    oDataJSON=new JSONObject(command.Command);
                                }
                                // The command GUID is passed on so the queued report carries the
                                // same GUID as the command that asked for it.
                                command.Processed=ProcessCommand_Diag(oDataJSON,command.CommandGUID);
                                break;
                            }
                            case UNLINK_UNIT:
                            {
                                int unlinkUserID=-1,
                                        unlinkUnitID=-1;

                                // Same "user,unit" parsing as LOGOUT; a bare user ID leaves the
                                // unit at -1, so no local unlink can happen.
                                if(command.Command.contains(",")){
                                    String[] args=command.Command.split(",");
                                    unlinkUserID=Integer.parseInt(args[0]);
                                    unlinkUnitID=Integer.parseInt(args[1]);
                                }
                                else{
                                    unlinkUserID= Integer.parseInt(command.Command);
                                }

                                boolean logout=true;
                                int currentUnitID=oRegistry.GetUnitID();
                                // Only an explicit unit ID equal to this device's unit causes an
                                // unlink and logout.
                                if(unlinkUnitID!=-1 && unlinkUnitID==currentUnitID)
                                {
                                    try
                                    {
                                        String appCommandClass= oRegistry.GetAttributeAsString("AppCommandClass");
                                        if(!appCommandClass.equals(""))
                                        {
                                            ICoreCommandProcessor oAppCommandProcessor = oRegistry.GetModule(appCommandClass);
                                            logout= oAppCommandProcessor.BeforeLogoutCommand(command);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    if(logout){
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("ForceOnlineLogin",true);
                                        // The unit link is cleared in both the preferences and the
                                        // Registry attribute before Logout, so the next session
                                        // starts without a unit.
                                        editor.remove("UnitID");
                                        editor.apply();
                                        oRegistry.SetAttribute("UnitID", null);

                                        JSONObject data=new JSONObject();
                                        data.put("LoggedToOtherDevice",true);
                                        oRegistry.Logout(data);

                                        oRegistry.ShowToast(oRegistry.getString(R.string.unlink_unit_message), Toast.LENGTH_LONG);
                                    }

                                }

                                // The named user is flagged for online login unless the
                                // application vetoed, even when the unit did not match.
                                if(logout){
                                    ForceOnlineLogin(unlinkUserID);
                                }
                                command.Processed=logout;
                                break;
                            }
                            case VINNUMBER_LINKEDUNIT:
                            {
                                JSONObject data;
                                if(command.Command.equals("")){
                                    data=new JSONObject();
                                }else{
                                    data=new JSONObject(command.Command);
                                }

                                // Acts only when the JSON holds a unitID equal to this device's
                                // unit and a vinNumber; otherwise Processed stays unset. Empty
                                // text becomes an empty object and so is ignored.
                                if(data.has("unitID") && Registry.GetInstance().GetUnitID()==data.getInt("unitID")){
                                    if(data.has("vinNumber")){
                                        // The VIN is set on the shared currentVehicleInfo object,
                                        // so ECM code that reads it sees the linked VIN.
                                        ECMService.currentVehicleInfo.setLinkUnitVINNumber(data.getString("vinNumber"));
                                        command.Processed=true;
                                    }
                                }
                                break;
                            }
                            case ENABLE_ECM_MOTION:
                            {
                                boolean newECMMotionValue=false;
                                // Any positive integer enables ECM motion; "0", a negative number
                                // or empty text disables it, and non-numeric text throws before
                                // anything is stored.
                                if(!command.Command.equals("") && Integer.parseInt(command.Command)>0){
                                    newECMMotionValue = true;
                                }

                                // The same value is kept in three places, the preference, the
                                // ecmMotionEnabled Registry attribute and the ECMMOTIONENABLED
                                // device setting stored as "1" or "0".
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("pref_enableEcmMovingSystem", newECMMotionValue);
                                editor.apply();

                                Registry.GetInstance().SetAttribute("ecmMotionEnabled", newECMMotionValue);

                                daSettings oDASettings = new daSettings();
                                oDASettings.SaveDeviceSetting(new beSetting("ECMMOTIONENABLED", newECMMotionValue?"1":"0"));

                                command.Processed = true;
                                break;
                            }
                            case RESTART_ECM:
                            {
                                // Uses contains, so any text holding the digit 1, such as "1",
                                // "10" or "21", triggers a restart; Processed is never set in this
                                // branch.
                                if(command.Command.contains("1"))
                                {
                                    // A restart happens only when an OBD device is selected; with
                                    // none, the command does nothing.
                                    if(oRegistry.GetOBDSelectedDevice()!=null)
                                    {
                                        ECMService.GetInstance().StopService();

                                        // The start is posted to the main looper 2000 ms after the
                                        // stop, giving the service time to shut down, and it runs
                                        // after this method has already returned.
                                        Handler oHandler = new Handler(Looper.getMainLooper());
                                        oHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ECMService.GetInstance().StartService();
                                            }
                                        }, 2000);

                                    }
                                }
                                break;
                            }
                            default:
                            {
                                // Reached by enum values that have no case above; only a toast is
                                // shown and Processed stays unset.
                                oRegistry.ShowToast("The command "+commandType.toString()+" "+command.Command+", is not implemented",Toast.LENGTH_LONG);
                                break;
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // A failing branch is only printed here, so the command is still saved
                        // below with whatever Processed holds, and a duplicate of it is later
                        // ignored.
                        ex.printStackTrace();
                    }

                    //Save Command in device database
                    oUtilities.SaveCommand(command);
                }
            }
        }
        catch(Exception ex)
        {
            // Catches failures outside the switch, such as reading preferences or checking for
            // duplicates; the method then returns the current Processed value.
            ExceptionManager.Publish(ex,this.getClass().getName(),"ProcessCommand");
        }
        return command.Processed;
    }

    /**
     * Asks ConnectionManager to export the database, and on success moves every .sqlite file found
     * in the logs folder into the binaries folder, registers each as a binary and starts one
     * upload. The result is only the export's success; per-file failures are published and
     * skipped.
     */
    public boolean ExportDatabase()
    {
        boolean bolResult=false;
        try
        {
            ConnectionManager oConnectionManager=new ConnectionManager();
            bolResult=oConnectionManager.ExportDatabase();
            if(bolResult)
            {
                File logsFolder = new File(Registry.LOGS_FOLDER);
                Registry oRegistry=Registry.GetInstance();
                File[] listOfFiles = logsFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matching ignores case, so "Data.SQLITE" is picked up as well as
                        // "data.sqlite".
                        return name.toLowerCase().endsWith(".sqlite");
                    }
                });
                for (int i = 0; i < listOfFiles.length; i++)
                {
                    try
                    {
                        String strFileName=listOfFiles[i].getName();
                        String strGUID= UUID.randomUUID().toString();
                        String strExtension=strFileName.substring(strFileName.lastIndexOf(".")+1,strFileName.length());

                        // Unlike EXPORT_LOGS, the file keeps its own name in the binaries folder,
                        // and the fresh GUID is used only for the record and entity IDs.
                        listOfFiles[i].renameTo(new File(Registry.BINARIES_FOLDER + strFileName));

                        daBinaries oDABinaries = new daBinaries();
                        beBinary oBEBinary = new beBinary();
                        beAddress determinedLocation = LocationService.GetInstance() != null ? LocationService.GetInstance().GetAddress(false) : null;

                        oBEBinary.GUID = strGUID;
                        oBEBinary.LocalPath = Registry.BINARIES_FOLDER + strFileName;
                        oBEBinary.CompanyID = oRegistry.GetAttributeAsInt("CompanyID");
                        oBEBinary.TypeID = beBinary.enumBinaryType.FILE;
                        oBEBinary.FileName = strFileName;
                        oBEBinary.Extension = strExtension;
                        oBEBinary.Entity = 41;
                        oBEBinary.EntityGUID = strGUID;
                        oBEBinary.Ref1 = listOfFiles[i].getName();
                        if (determinedLocation != null) {
                            oBEBinary.Longitude = determinedLocation.Longitude;
                            oBEBinary.Latitude = determinedLocation.Latitude;
                            oBEBinary.Accuracy = determinedLocation.Accuracy;
                            oBEBinary.Provider = determinedLocation.Provider;
                            oBEBinary.GpsDate = determinedLocation.GpsTime;
                        }
                        oDABinaries.SaveBinary(oBEBinary);
                        // A failure on any file is published under "Copy Database to Binaries" and
                        // the loop goes on with the next file.
                        listOfFiles[i].delete();
                    }
                    catch(Exception ignored)
                    {
                        ExceptionManager.Publish(ignored,getClass().getSimpleName(),"Copy Database to Binaries");
                    }
                }
               // One binaries sync for all the exported files, started only when the export
               // succeeded.
               SyncAgent.GetInstance().SyncBinariesInThread();
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"ExportDatabase");
        }
        return bolResult;
    }

    /**
     * Sets ForceOnlineLogin to "1" in the Users row whose ID equals userID, so that user has to
     * log in online next time. An ID of -1 or one with no row updates nothing. Errors are
     * published, and the connection is closed in finally.
     */
    private void ForceOnlineLogin(int userID){
        ConnectionManager oConnectionManager=null;
        try
        {
            oConnectionManager=new ConnectionManager();
            oConnectionManager.GetConnection();
            SQLiteDatabase oSQLDatabase=oConnectionManager.sqliteDBInstance;

            ContentValues oContents = new ContentValues();
            oContents.put("ForceOnlineLogin","1");
            // The ID goes in as a bound argument to the "ID=?" clause rather than being joined
            // into the SQL text.
            oSQLDatabase.update("Users", oContents,"ID=?", new String[] { String.valueOf(userID) });

        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"ForceOnlineLogin");
        }
        finally {
            oConnectionManager.CloseConnection();
        }
    }

    /**
     * Resolves the module named by the DBConstructor attribute and calls its DeleteDatabase.
     * Returns true only when the attribute is non-empty and no exception occurs, so an
     * unconfigured app always returns false.
     */
    public boolean DeleteDatabase()
    {
        boolean bolResult=false;
        try
        {
            Registry oRegistry=Registry.GetInstance();
            String strDBConstructor= oRegistry.GetAttributeAsString("DBConstructor");
            if(!strDBConstructor.equals(""))
            {
                ICoreDB oCoreDB=oRegistry.GetModule(strDBConstructor);
                oCoreDB.DeleteDatabase();
                bolResult=true;
            }

        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"DeleteDatabase");
        }
        return bolResult;
    }

    /**
     * Builds the report named by PARAMS and, if one was built, stores it as a mobile action and
     * requests a sync. Returns true unless an exception occurs, so an unknown PARAMS value also
     * returns true even though nothing is queued.
     */
    public boolean ProcessCommand_Diag(JSONObject oDataJSON, String strCommandGUID)
    {
        boolean bolResult=true;
        try
        {
            String strDiagType="ALLPARAMS";
            // A missing or empty PARAMS falls back to ALLPARAMS, and the name is matched
            // case-insensitively, so "dateinfo" selects DATEINFO.
            if(oDataJSON.has("PARAMS")){
                strDiagType=oDataJSON.getString("PARAMS");
            }
            if(strDiagType.equals("")){
                strDiagType="ALLPARAMS";
            }
            JSONObject data=null;
            // Any other value leaves data null, and the block below then creates nothing.
            switch(strDiagType.toUpperCase()){
                case "ALLPARAMS":{
                    data=GeneralDiagnostic();
                    break;
                }
                case "DATEINFO":{
                    Registry oRegistry= Registry.GetInstance();
                    data=new JSONObject();

                    data.put("GetCurrentTimeMilliseconds", DateManagement.UTCDateNowLong());
                    data.put("UTCFormated", DateManagement.UTCDateNowDB());
                    data.put("TimeZone", oRegistry.GetAttributeAsString("TimeZone"));
                    // The time of the last stop is included only when LocationService has recorded
                    // one.
                    if(LocationService.lastStopLocation!=null){
                        data.put("LastStopLocationTime", LocationService.lastStopLocation.getTime());
                    }
                    data.put("TabletTime", DateFormat.getDateTimeInstance().format(new Date()));
                    break;
                }
                case "ODOMETERS":{
                    data=new JSONObject();

                    VehicleInfo oCurrentVehicleInfo=ECMService.currentVehicleInfo;
                    // With no current vehicle info the report is an empty object, which is still
                    // queued and sent.
                    if (oCurrentVehicleInfo != null) {
                        data.put("ECMOdometer",oCurrentVehicleInfo.getOdometer());
                        data.put("ECMOdometerDate",oCurrentVehicleInfo.getLastOdometerReadTime());

                        data.put("ECMDerivedOdometer", oCurrentVehicleInfo.getDerivedOdometer());
                        data.put("ECMDerivedOdometerDate", oCurrentVehicleInfo.getLastDerivedOdometerReadTime());

                        data.put("ECMGpsOdometer", oCurrentVehicleInfo.getGpsOdometer());
                        data.put("ECMGpsOdometerDate", oCurrentVehicleInfo.getLastGpsOdometerReadTime());
                        data.put("GPSOdometer", LocationService.odometerGPS);
                    }
                    break;
                }
                case "ECM_STATUS":{
                    JSONObject oOBDDevice=Registry.GetInstance().GetOBDSelectedDevice();
                    // Without a selected OBD device data stays null and no report is queued.
                    if(oOBDDevice!=null){
                        data=new JSONObject();

                        VehicleInfo vehicleInfo=ECMService.currentVehicleInfo;
                        String strStatus=null;
                        // Converts the connectivity enum to text; any value not listed is reported
                        // as "UNDEFINED".
                        switch (vehicleInfo.getConnectivityStatus())
                        {
                            case UP:
                                strStatus="UP";
                                break;
                            case DOWN:
                                strStatus="DOWN";
                                break;
                            case CONNECTING:
                                strStatus="CONNECTING";
                                break;
                            case ERROR:
                                strStatus="ERROR";
                                break;
                            case UNDEFINED:
                                strStatus="UNDEFINED";
                                break;
                            default:
                                strStatus="UNDEFINED";
                                break;
                        }

                        data.put("ConnectionStatus",strStatus);
                        // getString throws when the device JSON lacks one of these keys; the catch
                        // then publishes the error and the method returns false.
                        data.put("DeviceID",oOBDDevice.getString("DeviceID"));
                        data.put("DeviceName",oOBDDevice.getString("Name"));
                        data.put("DeviceType",oOBDDevice.getString("DeviceType"));
                        data.put("DeviceAlias",oOBDDevice.getString("DeviceAlias"));
                        data.put("DeviceFirmware", vehicleInfo.getFirmwareVersion());
                        data.put("LastConnection",DateManagement.ConvertToLocalSring(vehicleInfo.getLastAttemptOfConnection(),"MM-dd-yyyy HH:mm:ss"));
                    }
                    break;
                }
            }
            if(data!=null){

                Registry oRegistry=Registry.GetInstance();

                beMobileAction oBEMobileAction=new beMobileAction();
                // Reusing the command's GUID ties the queued report to the command that requested
                // it.
                oBEMobileAction.GUID = strCommandGUID;
                oBEMobileAction.AppID = oRegistry.coreAppInfo.GetApplicationID();
                oBEMobileAction.CompanyID = oRegistry.GetAttributeAsInt("CompanyID");
                oBEMobileAction.UserID = oRegistry.GetAttributeAsInt("UserID");
                oBEMobileAction.DeviceID = oRegistry.GetDeviceID();
                oBEMobileAction.ActionID = 8;

                // VIAEMAIL and VIASMS are copied from the request into the report only when
                // present and non-empty, so the report carries its delivery targets.
                if(oDataJSON.has("VIAEMAIL") && !oDataJSON.getString("VIAEMAIL").equals("")){
                    data.put("VIAEMAIL",oDataJSON.getString("VIAEMAIL"));
                }

                if(oDataJSON.has("VIASMS") && !oDataJSON.getString("VIASMS").equals("")){
                    data.put("VIASMS",oDataJSON.getString("VIASMS"));
                }

                // The report is stored as JSON text indented by two spaces.
                oBEMobileAction.JSONAction=data.toString(2);

                daMobileActions oMobileActionManager=new daMobileActions();
                // A sync is requested only when the action was stored and a SyncAgent instance
                // exists.
                if(oMobileActionManager.CreateMobileAction(oBEMobileAction)){
                    SyncAgent oSyncAgent=SyncAgent.GetInstance();
                    if(oSyncAgent!=null){
                        oSyncAgent.SyncNowInThread();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"DeleteDatabase");
            bolResult=false;
        }
        return bolResult;
    }

    /**
     * Gathers user, version, phone, NFC, GPS, memory, battery, data usage, sync counters and ECM
     * state into one JSON object. An exception stops collection at that point, but the keys
     * gathered so far are still returned.
     */
    public JSONObject GeneralDiagnostic(){
        JSONObject allParams=new JSONObject();
        try{
            Utilities oUtilities=new Utilities();
            Registry oRegistry= Registry.GetInstance();

            allParams.put("UserID",oRegistry.GetAttributeAsInt("UserID"));
            allParams.put("DeviceID",oRegistry.GetDeviceID());

            //Version
            PackageInfo pInfo = oRegistry.getPackageManager().getPackageInfo(oRegistry.getPackageName(), 0);

            allParams.put("VersionCode",pInfo.versionCode);
            allParams.put("VersionName",pInfo.versionName);
            // The phone number is read only when READ_PHONE_STATE is granted; otherwise an empty
            // string is reported.
            allParams.put("PhoneNumber",(ContextCompat.checkSelfPermission(oRegistry.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED? oUtilities.GetPhoneNumber():""));


            //NFC
            boolean nfcEnabled=false;
            // NFC is reported as off when the device has no NFC feature or no default adapter, and
            // otherwise follows the adapter's isEnabled state.
            if(oRegistry.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)){
                NfcManager nfcManager=(NfcManager) oRegistry.getSystemService(Context.NFC_SERVICE);
                NfcAdapter nfcAdapter=nfcManager.getDefaultAdapter();
                if(nfcAdapter!=null)
                    nfcEnabled=nfcAdapter.isEnabled();
            }
            allParams.put("NFCEnabled",nfcEnabled);

            //GPS Info
            allParams.put("Gps_TrackingOn",Settings.TrackingOn);
            allParams.put("Gps_TrackingSave",Settings.TrackingSave);
            allParams.put("Gps_IsGpsAvailabled",LocationService.IsGPSAvailabled());
            allParams.put("Gps_ServerIP",Settings.ServerIP);
            allParams.put("Gps_ServerPort",Settings.ServerPort);
            allParams.put("Gps_FreqMoving",Settings.FrecuencyMoving);
            allParams.put("Gps_FreqStop",Settings.FrecuencyStop);
            allParams.put("HasIgnition",Settings.HasIgnition);
            allParams.put("IgnitionStatusOn",Settings.IgnitionStatusOn);
            allParams.put("Gps_SpeedLimit",Settings.SpeedLimit);
            allParams.put("Gps_Odometer",LocationService.odometerGPS);

            LocationService oLocationService=LocationService.GetInstance();
            // Without a best location, latitude, longitude and time are reported as 0.
            if(LocationService.currentBestLocation!=null){
                allParams.put("Latitude",LocationService.currentBestLocation.getLatitude());
                allParams.put("Longitude",LocationService.currentBestLocation.getLongitude());
                allParams.put("GpsTime",LocationService.currentBestLocation.getTime());
            }
            else{
                allParams.put("Latitude",0);
                allParams.put("Longitude",0);
                allParams.put("GpsTime",0);
            }
            // LastEventID is -1 when there is no location service or no GPS event yet.
            if(oLocationService!=null && oLocationService.lastGPSEvent!=null) {
                allParams.put("LastEventID", oLocationService.lastGPSEvent.getEventID());
            }else{
                allParams.put("LastEventID", -1);
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) oRegistry.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Dividing by 1048576 (1024*1024) converts bytes to whole megabytes with truncation:
            // 3,221,225,473 bytes gives 3072. totalMem needs API 16 (JELLY_BEAN), so older devices
            // report 0.0.
            long availableMegs = mi.availMem / 1048576L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                long totalMegs = mi.totalMem / 1048576L;
                allParams.put("TotalMemory", totalMegs);
            }
            else
                allParams.put("TotalMemory", 0.0);

            allParams.put("AvailableMemory", availableMegs);

            int batteryLevel=oUtilities.GetBatteryLevel(oRegistry);

            allParams.put("BatteryLevel",batteryLevel);

            // Traffic counters are read for this app's UID and converted to megabytes: 5,242,880
            // bytes gives 5.0, formatted as "5.00". String.format uses the default locale, so the
            // decimal mark can be a comma.
            long bytesIn =TrafficStats.getUidRxBytes(pInfo.applicationInfo.uid);
            double bytesInMbs=(double)bytesIn/1048576;
            long bytesOut =TrafficStats.getUidTxBytes(pInfo.applicationInfo.uid);
            double bytesOutMbs=(double)bytesOut/1048576;

            allParams.put("DataUsageRx",String.format("%.2f",bytesInMbs));
            allParams.put("DataUsageTx",String.format("%.2f",bytesOutMbs));

            // Sent and failed counts for regular and UDP messages, plus failure counts, are read
            // directly from the shared SyncAgent fields.
            SyncAgent oSyncAgent = SyncAgent.GetInstance();
            allParams.put("Sync_TotalMessagesSent",oSyncAgent.TotalMessagesSent);
            allParams.put("Sync_TotalMessagesFailed",oSyncAgent.TotalMessagesFailed);
            allParams.put("Sync_UDP_TotalMessagesSent",oSyncAgent.TotalUDPMessagesSent);
            allParams.put("Sync_UDP_TotalMessagesFailed",oSyncAgent.TotalUDPMessagesFailed);
            allParams.put("Sync_Fails",oSyncAgent.SyncFails);
            allParams.put("Sync_UDP_Fails",oSyncAgent.SyncUDPFails);

            ECMService oECMService=ECMService.GetInstance();
            // ECM reader, service and vehicle details are added only when an ECMService instance
            // exists.
            if(oECMService!=null){
                allParams.put("ECM_ReaderType",oECMService.readerInfo.ReaderType.toString());
                allParams.put("ECM_ConnectionType",oECMService.readerInfo.ReaderType.GetConnectionType().toString());
                allParams.put("ECM_DeviceID",oECMService.readerInfo.DeviceID);
                allParams.put("ECM_Name",oECMService.readerInfo.Name);
                allParams.put("ECM_ServiceStatus",oECMService.SERVICESTATUS.toString());
                allParams.put("ECM_ConnectivityStatus",ECMService.currentVehicleInfo.getConnectivityStatus().toString());
                allParams.put("ECM_VehicleInfo", ECMService.currentVehicleInfo.toJson());
            }
        }
        catch(Exception ex){
            ExceptionManager.Publish(ex,getClass().getSimpleName(),"GeneralDiagnostic");
        }
        return allParams;
    }
}
