/*
 * Holds the app's configuration as public field defaults and, through ApplySettings, pushes them
 * into the Registry, the default SharedPreferences and the static settings on LocationService,
 * LogPublisher and SyncAgent. ApplySettings writes some values every time; for each user
 * preference it keeps a value already stored and otherwise saves and uses the field default, so
 * the defaults only matter while a key is absent. The getters return the field values, not the
 * values ApplySettings resolved from preferences. CommandProcessor is set only as the last step of
 * ApplySettings.
 */
package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import gps.LocationService;

import log.LogPublisher;

import synchronization.SyncAgent;

/**
 * Fields are public and non-final, so a subclass or caller can change them before ApplySettings
 * copies them out.
 */
public class CoreAppInfo implements ICoreAppInfo {
    //----------------------------------------------- Attributes
    //---------------------------------------------------------------------------------------General Information
    public String NAMESPACE = "MOBILESYNC";
    public String WSURL = "http://ws.example/";
    /**
     * RESTURL is the only field with a setter; SetRestUrl replaces it unless given an empty
     * string.
     */
    public String RESTURL = "https://api.example/mobilesync/";
    /**
     * Copied into the Registry attribute "ApplicationID" by ApplySettings; it is not saved to
     * preferences.
     */
    public int APPLICATIONID = 45;
    /**
     * Class name saved under "DBConstructor" in both the Registry and preferences on every
     * ApplySettings call.
     */
    public String DATABASE_CLASS = "dataaccess.DataBaseHelper";
    /**
     * Empty means no command processor: ApplySettings only looks up a module when this is
     * non-empty.
     */
    public String APPLICATION_COMMAND_CLASS = "";
    
    //---------------------------------------------------------------------------------------Location and sync Tracking settings
    public boolean DEFAULT_TRACKING_STARTED = true;
    /**
     * Used when "pref_tracking_logout" is absent; the resolved logout setting then decides
     * TrackingOn whenever the "LoggedIn" key is absent.
     */
    public boolean DEFAULT_TRACKING_ONLOGOUT = true;
    public boolean DEFAULT_TRACKING_SAVE = true;
    /**
     * Copied unconditionally to LocationService.Settings.Default_Sync_Started, with no preference
     * able to override it.
     */
    public boolean DEFAULT_SYNC_STARTED = true;
    /**
     * Saved as text under "pref_freqSync" and parsed back with Integer.parseInt, so the stored
     * form must stay numeric text.
     */
    public int DEFAULT_SYNC_FREQUENCY = 180000;
    /**
     * Seed for "pref_serverIP"; once that key exists the stored value wins, while ServerIP() still
     * returns this field.
     */
    public String DEFAULT_SERVERIP = "203.0.113.10";
    /**
     * Stored as text under "pref_serverPort"; e.g. 10525 is saved as "10525" and parsed back on
     * later calls.
     */
    public int DEFAULT_SERVERPORT = 10525; 
    
    //----------------------------------------------------------------------------------------NFC
    public boolean ENABLED_PUSH_NOTIFICATIONS = true;
    /**
     * Passed to the Registry as "NFCDomain" and returned by GetNFCDomain.
     */
    public String NFC_DOMAIN = "tracking.solutions.framework";
    
    //----------------------------------------------------------------------------------------IOIO Variables
    public boolean USE_IOIO = false;
    public boolean ENABLED_SERIAL_PORT = false;
    /**
     * Only written to preferences as "SerialPort_Class"; ApplySettings sets no Registry attribute
     * for it.
     */
    public String SERIALPORT_CLASS = "";
    
    //----------------------------------------------------------------------------------------Device specific variables
    public boolean ENABLED_ECM_READER = false;
    public boolean ENABLED_ECM_READER_LOG = false;
    public boolean ENABLED_VIDEO = false;
    public boolean ENABLED_LINKTOUNIT_LIST = false;
    public boolean ENABLED_SPEAKER = false;
    
    //----------------------------------------------------------------------------------------Miscelaneous
    public boolean LOCATION_SERVICE_MUSTBE_ON = false; //Asks for GPS Service to be turned on
    public boolean LOCATION_BACKGROUND_ON = false;     //Asks for background GPS Service to be turned on
    /**
     * Null until ApplySettings finds a registered module named by APPLICATION_COMMAND_CLASS; stays
     * null when that name is empty or no module is found.
     */
    public CoreCommandProcessor CommandProcessor = null;
    public boolean ENABLED_ALWAYS_SCREEN_ON = false;

    //----------------------------------------------------------------------------------------Start On Boot Variables
    public boolean START_ON_BOOT = false;
    public String STARTAR_ON_BOOT_CLASS = "";

    //----------------------------------------------- Settings
    public void ApplySettings(){
        // One try block covers every step, so the first exception is published and all later steps
        // are skipped; for example a non-numeric "pref_serverPort" makes parseInt throw before
        // apply(), so the values already put into the editor in this call are not saved.
        try{
            //-----------------------------------------------------
            Registry ApplicationRegistry = Registry.GetInstance();
            // The Registry singleton serves as the Context here, since getDefaultSharedPreferences
            // takes one.
            SharedPreferences SharedPreferencesManager =  PreferenceManager.getDefaultSharedPreferences(ApplicationRegistry);
            // Every write below goes through this one editor and reaches storage only when apply()
            // runs.
            SharedPreferences.Editor PreferenceEditor = SharedPreferencesManager.edit();

			
            //------------------------------------------------------------
            //-----------------------------------------------------------------------------------------Basic Settings
            if(true){
                // These basic values are overwritten on each call, unlike the user settings
                // further down, which keep a value already stored.
                ApplicationRegistry.SetAttribute("DBConstructor",this.DATABASE_CLASS);    
                PreferenceEditor.putString("DBConstructor",this.DATABASE_CLASS);
                
                ApplicationRegistry.SetAttribute("AppCommandClass",this.APPLICATION_COMMAND_CLASS);
                PreferenceEditor.putString("AppCommandClass",this.APPLICATION_COMMAND_CLASS);
                
                PreferenceEditor.putString("SerialPort_Class",this.SERIALPORT_CLASS);
                
	        // ApplicationID and NFCDomain go only to the Registry, not to preferences.
	        ApplicationRegistry.SetAttribute("ApplicationID",this.APPLICATIONID);
	        ApplicationRegistry.SetAttribute("NFCDomain", this.NFC_DOMAIN);
	    }
            
            //------------------------------------------------------------------------------------------------Settings
             {
                 //Sync Settings
                 LocationService.Settings.Default_Sync_Started = this.DEFAULT_SYNC_STARTED;
                    
                    // Pattern for each user setting: a stored value wins; otherwise the default is
                    // both saved and used, so a value the user changed survives later calls.
                    if (SharedPreferencesManager.contains("pref_serverIP")){
                        LocationService.Settings.ServerIP = SharedPreferencesManager.getString("pref_serverIP", this.DEFAULT_SERVERIP);
                    }
                    else{
                        PreferenceEditor.putString("pref_serverIP", this.DEFAULT_SERVERIP);
                        LocationService.Settings.ServerIP = this.DEFAULT_SERVERIP;
                    }
                    
                    if (SharedPreferencesManager.contains("pref_serverPort")){
                        // Read with getString because the port is stored as text; a value stored
                        // as an int under this key would make getString throw ClassCastException.
                        LocationService.Settings.ServerPort = Integer.parseInt(SharedPreferencesManager.getString("pref_serverPort", String.valueOf(this.DEFAULT_SERVERPORT)));
                    }
                    else{
                        PreferenceEditor.putString("pref_serverPort", String.valueOf(this.DEFAULT_SERVERPORT));
                        LocationService.Settings.ServerPort = this.DEFAULT_SERVERPORT;
                    }
                 
                    if(SharedPreferencesManager.contains("pref_tracking_logout")){
                        LocationService.Settings.TrackingOnLogout = SharedPreferencesManager.getBoolean("pref_tracking_logout", this.DEFAULT_TRACKING_ONLOGOUT);
                    }
                    else{
                        PreferenceEditor.putBoolean("pref_tracking_logout", this.DEFAULT_TRACKING_ONLOGOUT);
                        LocationService.Settings.TrackingOnLogout = this.DEFAULT_TRACKING_ONLOGOUT;
                    }
                    
                    if(SharedPreferencesManager.contains("pref_trackingSave")){
                        LocationService.Settings.TrackingSave = SharedPreferencesManager.getBoolean("pref_trackingSave", this.DEFAULT_TRACKING_SAVE);
                    }
                    else{
                        PreferenceEditor.putBoolean("pref_trackingSave", this.DEFAULT_TRACKING_SAVE);
                        LocationService.Settings.TrackingSave = this.DEFAULT_TRACKING_SAVE;
                    }    
                    
                    // Relies on TrackingOnLogout being resolved just above. Only the presence of
                    // "LoggedIn" is checked, not its value: present gives
                    // DEFAULT_TRACKING_STARTED, absent gives the logout tracking setting.
                    if(SharedPreferencesManager.contains("LoggedIn")){
                       LocationService.Settings.TrackingOn = this.DEFAULT_TRACKING_STARTED;
                    }
                    else{
                       LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;
                    }
                    
                    if(SharedPreferencesManager.contains("pref_showToast")){
                        // When the key is absent, the current static showToast is saved but left
                        // unchanged, so LogPublisher's starting value becomes the stored one.
                        LogPublisher.showToast = SharedPreferencesManager.getBoolean("pref_showToast",LogPublisher.showToast);
                    }
                    else{
                        PreferenceEditor.putBoolean("pref_showToast",LogPublisher.showToast);
                    }
                    
                    if(SharedPreferencesManager.contains("pref_freqSync")){
                        SyncAgent.Frequency_Sync = Integer.parseInt( SharedPreferencesManager.getString("pref_freqSync",String.valueOf(this.DEFAULT_SYNC_FREQUENCY)) );
                    }
                    else{
                        PreferenceEditor.putString("pref_freqSync",String.valueOf(this.DEFAULT_SYNC_FREQUENCY) );
                        SyncAgent.Frequency_Sync = this.DEFAULT_SYNC_FREQUENCY;
                    }
                    
                    // apply() writes in the background; this single call saves every put above,
                    // including the basic settings block.
                    PreferenceEditor.apply();
            }
            
            
            //-----------------------------------------------------------------------------------------Command Processor
            if(!this.APPLICATION_COMMAND_CLASS.equals("")){
				// GetModule returns an ICoreModule; if it is not a CoreCommandProcessor the cast
				// throws ClassCastException, which the catch below publishes.
				ICoreModule Module = ApplicationRegistry.GetModule(this.APPLICATION_COMMAND_CLASS);
				if(Module != null)
					this.CommandProcessor = (CoreCommandProcessor) Module;
			}
                    
        }
        catch(Exception ex){
            // Errors go to ExceptionManager instead of propagating, so callers get no signal that
            // the settings were only partly applied.
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ApplySettings");
        }
    }
    //----------------------------------------------- Methos
    //---------------------------------------------------------------------------------General Information
    public String GetNamespace() {
        return this.NAMESPACE;
    }
    public String GetWSUrl() {
        return this.WSURL;
    }
    public String GetDataBaseClass() {
        return this.DATABASE_CLASS;
    }
    public String GetApplicationCommandClass(){
        return this.APPLICATION_COMMAND_CLASS;
    }
    
    public String GetRestUrl(){
        return this.RESTURL;
    }
    public void SetRestUrl(String _url){
    	// An empty string keeps the current URL; a null argument throws NullPointerException from
    	// equals.
    	if(!_url.equals(""))
    		this.RESTURL = _url;
    }
    public int GetApplicationID(){
        return this.APPLICATIONID;
    }
    
    //---------------------------------------------------------------------------------Location and sync Tracking settings
    public boolean TrackingStarted(){
        // Returns the field default, not LocationService.Settings.TrackingOn as resolved by
        // ApplySettings.
        return this.DEFAULT_TRACKING_STARTED;
    }
    public boolean TrackingOnLogout(){
        return this.DEFAULT_TRACKING_ONLOGOUT;
    }
    public boolean TrackingSave(){
        return this.DEFAULT_TRACKING_SAVE;
    }
    public boolean SyncStarted(){
        return this.DEFAULT_SYNC_STARTED;
    }
    public String ServerIP(){
        // Returns the default field even when "pref_serverIP" holds another address that
        // ApplySettings put into LocationService.Settings.ServerIP.
        return this.DEFAULT_SERVERIP;
    }
    public int ServerPort(){
        return this.DEFAULT_SERVERPORT;
    }
    
    //----------------------------------------------------------------------------------------NFC
    public boolean EnabledPushNotifications(){
        return this.ENABLED_PUSH_NOTIFICATIONS;
    }
    public String GetNFCDomain(){
        return this.NFC_DOMAIN;
    }

    //----------------------------------------------------------------------------------------IOIO Variables
    public boolean UseIOIO(){
        return this.USE_IOIO;
    }
    public boolean EnabledSerialPort(){
        return this.ENABLED_SERIAL_PORT;
    }
    public String SerialPort_Class(){
        return this.SERIALPORT_CLASS;
    }

	//----------------------------------------------------------------------------------------Device Specific Variables
    public boolean EnabledECMReader(){
        return this.ENABLED_ECM_READER;
    }
    public boolean EnabledECMReaderLog(){
        return this.ENABLED_ECM_READER_LOG;
    }
    public boolean EnabledVideo(){
        return this.ENABLED_VIDEO;
    }
    public boolean EnabledLinkToUnitList(){
        return this.ENABLED_LINKTOUNIT_LIST;
    }
    public boolean EnabledSpeaker(){
        return this.ENABLED_SPEAKER;
    }
    
    //----------------------------------------------------------------------------------------Miscelaneous
    public boolean LocationServiceMustBeOn(){
        return this.LOCATION_SERVICE_MUSTBE_ON;
    }
    public boolean ScreenON(){
        return this.ENABLED_ALWAYS_SCREEN_ON;
    }
    
    //----------------------------------------------------------------------------------------Start on boot
    public boolean StartOnBoot(){
        return this.START_ON_BOOT;
    }
    
    public String GetStartOnBootClass(){
        return this.STARTAR_ON_BOOT_CLASS;
    }
    
}
