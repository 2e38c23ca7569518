/*
 * Runs three periodic background jobs: data sync, UDP tracking sync and binaries sync. Each job
 * has its own status field and a one-shot AlarmManager alarm that broadcasts to MainReceiver with
 * a "Type" extra. onStartCommand refreshes connectivity and stores the SyncStarted flag, then
 * StartService arms the timers and starts the first runs on threads. Each Sync method stops its
 * own timer, marks its status EXECUTING and does the network work. Its finally block then restores
 * the earlier status and re-arms the timer only when that status is STARTED, so a stop during a
 * run suppresses the next alarm.
 */
package synchronization;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import exceptions.ExceptionManager;

import general.ICoreSync;
import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.ArrayList;

import log.LogPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utilities;
import utilities.enumRequestCode;

/**
 * DESCRIPTION
 * 	The SyncAgent service manages the data and the binaries sync and the timers services.
 * 	It raises an intent when the data sync has completed and uses AlarmManager timers that
 * 	invoke the Receiver, which dispatches the event.
 */
public class SyncAgent extends Service {
	//Brodcast Event Settings
	public static final String BROADCAST_ACTION_SYNC_FINISH = "tso.sync.finish";
		
	/**
	 * Sent by Connected() only when the connectivity state flips, not on every check.
	 */
	public static final String BROADCAST_ACTION_CONNECTION = "tso.sync.syncevent";
	public static final String BROADCAST_ACTION_DOWNLOAD_BINARIES = "tso.download.binaries";

	//Sync Manager
	private brSync obSync = null;
	/**
	 * Data sync state: STOPED or PAUSED lets StartService restart it, STARTED allows timer-driven
	 * runs, and EXECUTING marks a run in progress so overlapping calls return PROCESSISRUNNING.
	 */
	public beSyncInfo.enumSyncStatus SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
	/**
	 * UDP tracking sync state, driven the same way as SYNCSTATUS but by the UDP timer.
	 */
	private beSyncInfo.enumSyncStatus SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STOPED;
	/**
	 * Binaries sync state; unlike the other two, SyncBinaries also runs when this is PAUSED.
	 */
	private beSyncInfo.enumSyncStatus SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.STOPED;
	/**
	 * Used by DownloadAppInfo and DownloadInformation; created last in the constructor, so it
	 * stays null if a Registry read throws first, and those methods then report FAILED through
	 * their catch blocks.
	 */
	private MobileSync obMobileSync = null;
	/**
	 * Set in onCreate, not in the constructor, so GetInstance returns null until the system has
	 * created the service.
	 */
	private static SyncAgent syncAgent;
	public String DeviceID = "";
	public int UserID = -1;
	public int ApplicationID = -1;
	/**
	 * Interval in milliseconds for both the data timer and the binaries timer; onCreate overwrites
	 * it from the "pref_freqSync" preference, and a value of 0 or less leaves both timers unarmed.
	 */
	public static int Frequency_Sync = 180000; //3 minutes
	/**
	 * UDP timer interval in milliseconds, read from "pref_freqSyncUDP"; 0 or less disables the UDP
	 * timer.
	 */
	public int Frequency_SyncUDP = 120000; //2 minutes
	public int TotalMessagesSent = 0;
	public int TotalMessagesFailed = 0;
	public int TotalUDPMessagesSent = 0;
	public int TotalUDPMessagesFailed = 0;
	public int SyncFails=0;
	public int SyncUDPFails=0;
    //Notifications
    public SyncProgressCallback syncProgressCallback;
	protected int iNotificationProgressID = 100;
	NotificationCompat.Builder mBuilder = null;
	NotificationCompat.Builder mBuilderRegular = null;
    protected PendingIntent mPendingIntent;
	// Intent used to schedule the sync tool
    private PendingIntent pi_StopService;
    /**
     * Each timer keeps its PendingIntent here so it can be cancelled; null means the Stop method
     * has cancelled it or it was never armed.
     */
    private PendingIntent pi_Sync;
    private PendingIntent pi_SyncUDP;
    private PendingIntent pi_SyncBinaries;
    //Timers of maintenance and app info
    private long lastMaintenance = 0;
    private long maintenanceFrequency = (1000 * 60 * 10);		//Elapsed time in milliseconds (600000 = 10 min)
    /**
     * Starts at 0, so the first data sync always fetches app info; afterwards app info is fetched
     * at most once per appInfoFrequency (3,600,000 ms, one hour).
     */
    private long lastSyncTime_AppInfo = 0;
    private long appInfoFrequency = (1000 * 60 * 60);
    /**
     * True after an initial sync has scheduled the 5-second first timer; StartTimer_Sync then
     * leaves that pending alarm in place instead of replacing it with a full-interval one.
     */
    private boolean InitialSync = false;

    /**
     * Starts true and is refreshed by Connected(); all three Sync methods check it before doing
     * any work.
     */
    public boolean isConnected = true;
    /**
     * Wall-clock time of the last change of isConnected, set together with the connection
     * broadcast.
     */
    public long connectionStatusChangedOn = System.currentTimeMillis();

    /**
     * Set at the end of every SyncBinaries run, whether it succeeded, failed or had no DeviceID.
     */
    public long lastSyncTime_Binaries = 0;
	
	/**
	 * Reads the identifiers from Registry. Any exception is published and leaves the defaults (""
	 * and -1). An empty DeviceID is later fetched lazily by each Sync method.
	 */
	public SyncAgent(){
		try {
			Registry _reg = Registry.GetInstance();
			this.DeviceID = _reg.GetAttributeAsString("DeviceID");
			this.UserID = _reg.GetAttributeAsInt("UserID");
			this.ApplicationID = _reg.GetAttributeAsInt("ApplicationID");
			obMobileSync = new MobileSync();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),  "SyncAgent");
		}
	}


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through startService intents and
        // alarm broadcasts.
        return null;
    }
	
	/**
	 * Returns the instance stored by onCreate, or null before the service has been created.
	 */
	public static SyncAgent GetInstance(){
		return syncAgent;
	}

	//Define the Broadcast data
    private Intent broadcastIntent;

	/**
	 * 	The service is using an alarm manager to manage the sync, when time comes it send a broadcast
	 * 	to the receiver and it dispatches the request to the sync service
	 */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
			// Stored first so GetInstance works even if reading the preferences below throws.
			syncAgent = this;

	        //Get the sync defaults and frequency sync
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
	        // Preferences hold the interval as a string; the current field value is the default,
	        // so a missing key keeps 180000, while a non-numeric value throws and the catch skips
	        // the rest of onCreate.
	        Frequency_Sync = Integer.valueOf(prefs.getString("pref_freqSync", String.valueOf(Frequency_Sync)));
	        Frequency_SyncUDP = Integer.valueOf(prefs.getString("pref_freqSyncUDP", String.valueOf(Frequency_SyncUDP)));
            //Define the Broadcast data
		    broadcastIntent = new Intent(BROADCAST_ACTION_SYNC_FINISH);
	    } catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate");
		}
    }

	/**
	 * This method call the StartService to start the three timers that run during the main business cycle
	 */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
		try {
			// Refreshes isConnected before StartService so the syncs it launches see the current
			// network state.
			Connected();
            // A local variable, separate from the InitialSync field; it only carries the extra
            // into Registry.
            boolean InitialSync = false;
            Bundle mData = intent.getExtras();
            // The flag defaults to false when the key is absent; StartService reads the value
            // stored in Registry, not this local.
            if(!mData.isEmpty() && mData.containsKey("SyncStarted")) InitialSync = mData.getBoolean("SyncStarted");
			Registry.GetInstance().SetAttribute("SyncStarted", InitialSync);

        	StartService(true);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onStartCommand");
		}
        // After a kill, the system restarts the service and redelivers the last intent, so the
        // SyncStarted extra is applied again.
        return START_REDELIVER_INTENT;
    }

	/**
	 * Acts only when the "LoggedIn" preference key exists (its value is not checked here) and data
	 * sync is STOPED or PAUSED; otherwise it just cancels a pending delayed stop so an already
	 * running service is not shut down.
	 */
	public void StartService(boolean force){
		try {
			// Refreshes UserID because the user may have changed since the constructor ran.
			UserID = Registry.GetInstance().GetAttributeAsInt("UserID");
			if(PreferenceManager.getDefaultSharedPreferences(this).contains("LoggedIn") && (SYNCSTATUS == beSyncInfo.enumSyncStatus.STOPED || SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED)){
				// Data and binaries sync start only after the SyncStarted flag has been stored as
				// true; UDP can still start without it.
				if(Registry.GetInstance().GetAttributeAsBoolean("SyncStarted")){
					//Enable data sync services
					SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;
					SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.STARTED;
					// Arms the data and binaries alarms first, then runs both syncs at once on
					// background threads instead of waiting a full interval.
					StartService_Data();

					syncAgent.SyncNowInThread();
					syncAgent.SyncBinariesInThread();
				}
				// UDP tracking runs only while tracking is being saved, and is independent of the
				// SyncStarted flag.
				if(LocationService.Settings.TrackingSave){
					//Enable UDP sync service if the tracking is active
					SYNCSTATUS_UDP = SYNCSTATUS;
					StartService_UDP();
				}
			}else{	//Cancel any pending stop request
				// Reached when the user is not logged in or data sync is already started or
				// executing.
				AlarmManager amService = (AlarmManager)this.getSystemService(ALARM_SERVICE);
				if(pi_StopService != null){
					amService.cancel(pi_StopService);
					pi_StopService = null;
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService");
		}
	}

    @Override
    public void onDestroy(){
        try {
            // Stops the data and binaries timers immediately; the UDP timer is stopped only when
            // the user is logged out and tracking on logout is off.
            super.onDestroy();
            //Stop all external services associated with me
            StopService(0, false);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onDestroy");
        }
    }

    /**
     * Forwards progress only when a callback is registered; the callback is cleared after each
     * data sync broadcast.
     */
    public void SyncProgress(int progress, int max){
		try {
			if(syncProgressCallback != null){
				syncProgressCallback.sendProgress(progress, max);
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNotification");
		}
	}
	
	/**
	 * Called by DownloadInformation after a successful first fetch to remove the progress
	 * notification.
	 */
	public void ClearProgress(){
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(101);
        } catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ClearProgress");
		}
	}

	 //SERVICES MANAGEMENT
    public void StartService_Data(){
		// Cancels any delayed stop first so a stop alarm scheduled earlier cannot undo this start.
		// The binaries status is not changed here; StartService sets it before calling.
		try {
			AlarmManager amService = (AlarmManager)this.getSystemService(ALARM_SERVICE);
			if(pi_StopService != null){
				amService.cancel(pi_StopService);
				pi_StopService = null;
			}
			SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;
			StartTimer_Sync();
            StartTimer_SyncBinaries();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService_Data");
		}
    }
    public void StartService_UDP(){
		// Same sequence as StartService_Data, but for the UDP timer only.
		try {
			AlarmManager amService = (AlarmManager)this.getSystemService(ALARM_SERVICE);
			if(pi_StopService != null){
				amService.cancel(pi_StopService);
				pi_StopService = null;
			}
			SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STARTED;
			StartTimer_SyncUDP();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartService_UDP");
		}
    }
    //Sleep mode means that the service does not shutdown only the timers (the service is responsible of shutdown itself)
    public void StopService(int timeOut, boolean sleepMode){
		// With timeOut > 0 nothing stops yet: a single alarm is scheduled, replacing any earlier
		// one, which broadcasts SYNC_STOPSERVICE with the SleepMode flag after timeOut ms (e.g.
		// 30000 gives now + 30 s). With timeOut of 0 or less, the timers are stopped at once.
		try {
			if(timeOut > 0){
				AlarmManager amService = (AlarmManager)this.getSystemService(ALARM_SERVICE);
				if(pi_StopService != null){
					amService.cancel(pi_StopService);
					pi_StopService = null;
				}
				
				Intent mIntent = new Intent(this, MainReceiver.class);
				mIntent.putExtra("Type", "SYNC_STOPSERVICE");
				mIntent.putExtra("SleepMode", sleepMode);
				pi_StopService = PendingIntent.getBroadcast(this,
						enumRequestCode.SYNC_STOPSERVICE.getValue(), mIntent, 0);
				amService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+timeOut, pi_StopService);
			}else{
                // In sleep mode the statuses stay as they are, so only the alarms are cancelled; a
                // SyncNow started by other code while STARTED will re-arm the data timer in its
                // finally block.
                if(!sleepMode){
                    SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
                    SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.STOPED;
                }
				StopTimer_Sync();
                StopTimer_SyncBinaries();
				//Stop all external services associated with me
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Here the "LoggedIn" value must be true to count as logged in, while StartService
				// only checks that the key exists.
				if(	(!mPrefs.contains("LoggedIn")
					|| !mPrefs.getBoolean("LoggedIn",false))
                    && !LocationService.Settings.TrackingOnLogout){ //Stop the UDP service only if the tracking on logout is disabled
					if(!sleepMode)
						SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STOPED;
					StopTimer_SyncUDP();
				}
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StopService_Data");
		}
    }
    /**
     * Schedules the data timer 5000 ms ahead. It uses the same request code and Type as
     * StartTimer_Sync, so either call replaces the other's alarm.
     */
    public void StartFirstTimer_Sync(){
    	try {
    		//Initialize the Sync 
    		AlarmManager amSync = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
    		if(pi_Sync != null){
	    		amSync.cancel(pi_Sync);
	    		pi_Sync = null;
    		}
			Intent mInt = new Intent(this, MainReceiver.class);
			mInt.putExtra("Type", "SYNC_TIMER");
			pi_Sync = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_TIMER.getValue(), mInt, 0);
			amSync.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, pi_Sync);
    	} catch (Exception e) {
		}
    }
    /**
     * Re-arms unless an initial sync has already set a pending timer. Example: after
     * SyncNow(true), InitialSync is true and pi_Sync holds the 5 s alarm, so a StartService_Data
     * call leaves it alone. The next regular SyncNow resets InitialSync to false before calling
     * here. The alarms are one-shot, so each run must call this again.
     */
    public void StartTimer_Sync(){
		try {
			if(!this.InitialSync || pi_Sync == null){
	    		AlarmManager amSync = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
	    		if(pi_Sync != null){
		    		amSync.cancel(pi_Sync);
		    		pi_Sync = null;
	    		}
	    		// With Frequency_Sync of 0 or less, pi_Sync stays null and data sync only runs
	    		// when triggered explicitly.
	    		if(Frequency_Sync > 0){
					Intent mInt = new Intent(this, MainReceiver.class);
					mInt.putExtra("Type", "SYNC_TIMER");
					pi_Sync = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_TIMER.getValue(), mInt, 0);
					amSync.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+Frequency_Sync, pi_Sync);
				}
			}
		} catch (Exception e) {
		}
    }
    /**
     * A no-op when the data timer is not armed.
     */
    private void StopTimer_Sync(){	

		try {
			if(pi_Sync!= null){
				AlarmManager amSync = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
				amSync.cancel(pi_Sync);
				pi_Sync = null;
			}
		} catch (Exception e) {
		}
    }

    /**
     * Cancels and replaces the UDP alarm; it is a one-shot alarm, so SyncUDP re-arms it after each
     * run while STARTED.
     */
    public void StartTimer_SyncUDP(){
		try {
			AlarmManager amSyncUDP = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
			if(pi_SyncUDP != null){
				amSyncUDP.cancel(pi_SyncUDP);
				pi_SyncUDP = null;
			}
			if( Frequency_SyncUDP > 0){
				Intent mInt = new Intent(this, MainReceiver.class);
				mInt.putExtra("Type", "SYNCUDP_TIMER");
				pi_SyncUDP = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_UDP.getValue(), mInt, 0);
				amSyncUDP.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+Frequency_SyncUDP, pi_SyncUDP);
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * The binaries alarm shares Frequency_Sync but has its own request code and Type, so it is
     * cancelled separately from the data timer.
     */
    public void StartTimer_SyncBinaries(){
		try {
			AlarmManager amSyncBinaries = (AlarmManager)this.getSystemService(ALARM_SERVICE);
			if(pi_SyncBinaries != null){
				amSyncBinaries.cancel(pi_SyncBinaries);
				pi_SyncBinaries = null;
			}
			if(Frequency_Sync > 0){
				Intent mInt = new Intent(this, MainReceiver.class);
				mInt.putExtra("Type", "SYNCBINARIES_TIMER");
				pi_SyncBinaries = PendingIntent.getBroadcast(this, enumRequestCode.SYNC_BINARIES.getValue(), mInt, 0);
                // Example: with Frequency_Sync 180000 and obSync reporting 3 pending binaries, the
                // next run is 5000 ms away; with none pending, or before SyncBinaries has created
                // obSync, it is 180000 ms away.
                amSyncBinaries.set(AlarmManager.RTC_WAKEUP,
						(obSync != null && obSync.BinariesPending() > 0 ? System.currentTimeMillis()+5000: System.currentTimeMillis()+Frequency_Sync),
                        pi_SyncBinaries);
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * A no-op when the UDP timer is not armed.
     */
    private void StopTimer_SyncUDP(){
		try {
			if(pi_SyncUDP != null){
				AlarmManager amSync = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
				amSync.cancel(pi_SyncUDP);
				pi_SyncUDP = null;
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * A no-op when the binaries timer is not armed.
     */
    private void StopTimer_SyncBinaries(){
		try {
			if(pi_SyncBinaries != null){
				AlarmManager amSync = (AlarmManager)this.getSystemService(ALARM_SERVICE); 
				amSync.cancel(pi_SyncBinaries);
				pi_SyncBinaries = null;
			}
		} catch (Exception e) {
		}
    }
	
	//SERVICE METHODS
	public beSyncResult SyncNow(boolean initialSync){
		beSyncResult mReturn = new beSyncResult();
		// The pre-run status is restored in finally, so a run does not leave the service in
		// EXECUTING.
		beSyncInfo.enumSyncStatus syncAgentStatusBK = SYNCSTATUS;
		try {
			//Check connection
			if(isConnected){
				// initialSync bypasses the status check, so the initial download runs even when
				// data sync is STOPED or PAUSED.
				if(SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || initialSync){
					//Stop the timers before start the process	
					StopTimer_Sync();
                    LogPublisher.Publish("Sync Now running ...");

					try {
						// While EXECUTING, other SyncNow calls take the else branch and return
						// PROCESSISRUNNING without a broadcast.
						SYNCSTATUS = beSyncInfo.enumSyncStatus.EXECUTING;

						if(DeviceID.equals(""))
							DeviceID = Registry.GetInstance().GetDeviceID();

						// With no DeviceID all network work is skipped, but the status restore and
						// broadcast below still run.
						if(!DeviceID.equals("")){
							//Get the app info
							if(System.currentTimeMillis() - lastSyncTime_AppInfo >= appInfoFrequency){
								// lastSyncTime_AppInfo only advances on an OK response, so a
								// failed fetch is retried on the next sync.
								DownloadAppInfo();
							}
							
							// The initial sync only downloads; the upload and maintenance steps
							// run only on regular syncs.
							if(initialSync){	//Initial download
                                mReturn = DownloadInformation(initialSync);
							}else{	//Regular download
								// Pending local changes are uploaded before new server data is
								// downloaded.
								UploadDataToServer();

                                mReturn = DownloadInformation(initialSync);

								//Run the maintenance every maintenanceFrequency milliseconds
								if(System.currentTimeMillis() - lastMaintenance >= maintenanceFrequency){
									// Runs after the download; lastMaintenance only advances when
									// Maintenance completes, so a failure is retried on the next
									// sync.
									Maintenance();
								}
							}
						}
					} catch (Exception e) {
						// An exception still reaches the finally and the broadcast, with a FAILED
						// result.
						mReturn.Result = beSyncResult.enumSyncResult.FAILED;
					}finally{
						// Restores only if the status is still EXECUTING; if StopService set
						// STOPED during the run, that status stays and no timer is re-armed.
						if(SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING){
							SYNCSTATUS = syncAgentStatusBK;
							if(initialSync){
								this.InitialSync = true;
								// Schedules the next run 5 s later instead of a full interval,
								// whatever status was restored.
								StartFirstTimer_Sync();
							}else{ //Check if timer is allowed
								// Regular runs re-arm the data timer only when the restored status
								// allows timer-driven sync.
								if(SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED){
									this.InitialSync = false;
									StartTimer_Sync();
								}
							}
						}
					}

		            //Set the broadcast Data
		            Bundle bRet = new Bundle();
		            // Listeners receive the result as a JSON string under "JSONParams", for
		            // example {"SyncResult": value}.
		            JSONObject xmlRet = new JSONObject();
					xmlRet.put("SyncResult", mReturn.Result.getValue());
		            bRet.putString("JSONParams", xmlRet.toString());
		            // The same intent is reused for each broadcast; putExtras overwrites the
		            // "JSONParams" key each time.
		            broadcastIntent.putExtras(bRet);
		            sendBroadcast(broadcastIntent);
		            
		            //Close the sync progress dialog, if visible
		            if(syncProgressCallback != null) {
						// The callback is dropped after dismissing, so a progress dialog must
						// register again for the next sync.
						syncProgressCallback.dismiss();
						syncProgressCallback = null;
		            }
				}else{
					// No work and no broadcast: PROCESSISRUNNING if a run is executing, otherwise
					// UNDEFINED (for example STOPED or PAUSED without initialSync).
					mReturn.Result = (SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING ? beSyncResult.enumSyncResult.PROCESSISRUNNING : beSyncResult.enumSyncResult.UNDEFINED);
				}
			}else{
				// When offline, listeners still get a broadcast with CONNECTIONERROR, but no timer
				// is re-armed on this path.
				mReturn.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
	            //Set the broadcast Data
	            Bundle bRet = new Bundle();
	            JSONObject xmlRet = new JSONObject();
	            xmlRet.put("SyncResult", mReturn.Result.getValue());
	            bRet.putString("JSONParams", xmlRet.toString());
	            broadcastIntent.putExtras(bRet);
	            sendBroadcast(broadcastIntent);
	            
	            //Close the sync progress dialog, if visible
	            if(syncProgressCallback != null){
					syncProgressCallback.dismiss();
					syncProgressCallback = null;
	            }
			}
		} catch (Exception e) {
			// Reached if building or sending the broadcast throws; the dialog is still dismissed
			// so it does not stay open.
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNow");
	    	//Close the sync progress dialog, if visible
	        if(syncProgressCallback != null) {
				syncProgressCallback.dismiss();
				syncProgressCallback = null;
	        }
		}
		return mReturn;
	}
	
	public beSyncResult.enumSyncResult SyncUDP(){
		// Stays UNDEFINED after a normal run; only failures and rejections set a specific value.
		beSyncResult.enumSyncResult mReturn = beSyncResult.enumSyncResult.UNDEFINED;
		beSyncInfo.enumSyncStatus syncUDPStatusBK = SYNCSTATUS_UDP;
		try {
			//Check connection
			if(isConnected){
				// Unlike SyncNow, there is no forcing flag; UDP runs only while STARTED.
				if(SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED){
					//Stop the timer before start the process	
					StopTimer_SyncUDP();

					try {
						SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.EXECUTING;
						
						if(DeviceID.equals(""))
							DeviceID = Registry.GetInstance().GetDeviceID();

						if(!DeviceID.equals("")){
							// A new brSync is created for each run, so no state carries over
							// between UDP syncs.
							brSync bsync = new brSync();
							bsync.SendTrackingByUDP(DeviceID, UserID, null);
						}
					} catch (Exception e) {
						mReturn = beSyncResult.enumSyncResult.FAILED;
					}finally{
						// Same restore rule as SyncNow: the timer is re-armed only if nothing
						// changed the status during the run and it returns to STARTED.
						if(SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING){
							SYNCSTATUS_UDP = syncUDPStatusBK;
							if(SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED){
								StartTimer_SyncUDP();
							}
						}
					}
				}else{
					mReturn = (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING ? beSyncResult.enumSyncResult.PROCESSISRUNNING : beSyncResult.enumSyncResult.UNDEFINED);
				}
			}else{
				mReturn = beSyncResult.enumSyncResult.CONNECTIONERROR;
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncUDP");
		}
		return mReturn;
	}

    public beSyncResult.enumSyncResult SyncBinaries(){
        beSyncResult.enumSyncResult mReturn = beSyncResult.enumSyncResult.UNDEFINED;
        beSyncInfo.enumSyncStatus syncBinariesStatusBK = SYNCSTATUS_BINARIES;
        try {
            //Check connection
            if(isConnected){
                // Also runs while PAUSED; the finally then restores PAUSED and does not re-arm, so
                // a paused binaries sync runs once per explicit call.
                if(SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED || SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.PAUSED){
                    //Stop the timer before start the process
                    StopTimer_SyncBinaries();

                    try {
                        SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.EXECUTING;

                        if(DeviceID.equals(""))
                            DeviceID = Registry.GetInstance().GetDeviceID();

                        if(!DeviceID.equals("")){
                            // Kept across runs so StartTimer_SyncBinaries can ask it how many
                            // binaries are pending.
                            if(obSync == null) obSync = new brSync();
                            obSync.UploadBinaries(DeviceID, UserID);
							//Send the first pending "Binaries" sync object to the server
							ArrayList<beSyncObject> syncObjectPending = obSync.GetSyncObjects("Binaries");
							if(syncObjectPending != null && syncObjectPending.size() > 0) {
								Registry _reg = Registry.GetInstance();
								// Uses identifiers read from Registry here, rather than the fields
								// used elsewhere in this method.
								obSync.SendNewDataToServer(_reg.GetApplicationID(), _reg.GetDeviceID(), _reg.GetAttributeAsInt("UserID"), syncObjectPending.get(0));
							}
                            // Downloads run after uploads in the same pass.
                            obSync.DownloadBinaries();
                        }
                    } catch (Exception e) {
                        mReturn = beSyncResult.enumSyncResult.FAILED;
                    }finally{
                        // Set before the status check, so the timestamp advances even when the run
                        // failed.
                        lastSyncTime_Binaries = System.currentTimeMillis();
                        if(SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.EXECUTING){
                            SYNCSTATUS_BINARIES = syncBinariesStatusBK;
                            if(SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED ){
                                StartTimer_SyncBinaries();
                            }
                        }
                    }
                }else{
                    mReturn = (SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.EXECUTING ? beSyncResult.enumSyncResult.PROCESSISRUNNING : beSyncResult.enumSyncResult.UNDEFINED);
                }
            }else{
                // Offline is reported here as CONNECTIONDISABLED and written to the binaries log,
                // while the other sync methods return CONNECTIONERROR.
                mReturn = beSyncResult.enumSyncResult.CONNECTIONDISABLED;
                //Log to file
                Utilities.WriteLog("SyncBinaries", "INTERNET CONNECTION DISABLED", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");
            }
        } catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncBinaries");
        }
        return mReturn;
    }

    /**
     * Sends each pending object in list order. A connection error or disabled connection stops the
     * loop, leaving the remaining objects for the next sync, while other failures move on to the
     * next object. Exceptions are swallowed, so upload problems never change SyncNow's result.
     */
    private void UploadDataToServer(){
		brSync bsync = null;
		try {
			bsync = new brSync();
			ArrayList<beSyncObject> aSyncObjects = bsync.GetSyncObjectsUpload();
			if(aSyncObjects != null){
				beSyncResult syncResult;
				for(beSyncObject sObject: aSyncObjects){
					syncResult = bsync.SendNewDataToServer(this.ApplicationID, this.DeviceID, this.UserID, sObject);
                    if(syncResult.Result == beSyncResult.enumSyncResult.CONNECTIONERROR
                            || syncResult.Result == beSyncResult.enumSyncResult.CONNECTIONDISABLED)
					    break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Expects a JSON array and reads only its first object. Dates and version values found there
	 * are stored in Registry.
	 */
	public beSyncResult DownloadAppInfo(){
		beSyncResult result = new beSyncResult();
		try {
			result = this.obMobileSync.GetAppInfo(this.ApplicationID, this.DeviceID, this.UserID);
			if(result.Result == beSyncResult.enumSyncResult.OK){
				// Recorded on any OK response, before parsing, so a parse failure still delays the
				// next fetch by an hour.
				lastSyncTime_AppInfo = System.currentTimeMillis();
				JSONArray xmlAppInfo = new JSONArray(result.Data);
				if(xmlAppInfo.length() > 0){
					JSONObject jsonData = xmlAppInfo.getJSONObject(0);
					if (jsonData.has("ServerDate")){
						// elapsedRealtimeNanos needs API level 17 (JELLY_BEAN_MR1); it stores the
						// server time together with the device's monotonic clock reading taken at
						// the same moment.
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							Registry.GetInstance().SetAttribute("ServerUnixTime", jsonData.getLong("ServerDate"));
							Registry.GetInstance().SetAttribute("LastSyncDateServerUnixTime", SystemClock.elapsedRealtimeNanos());
						}
					}

					//Set the Version values
					if (jsonData.has("VersionCode")){
						// org.json returns JSONObject.NULL for JSON null, and String.valueOf of
						// that is "null", so null values are skipped. Once VersionCode is present,
						// get() throws if VersionName or VersionInstaller is missing, and the
						// result becomes FAILED.
						Object jo = jsonData.get("VersionCode");
						if(jo != null && !String.valueOf(jo).equals("null")) Registry.GetInstance().SetAttribute("LatestVersionCode", jsonData.getInt("VersionCode"));
						jo = jsonData.get("VersionName");
						if(jo != null && !String.valueOf(jo).equals("null")) Registry.GetInstance().SetAttribute("LatestVersionName", jsonData.getString("VersionName"));
						jo = jsonData.get("VersionInstaller");
						if(jo != null && !String.valueOf(jo).equals("null")) Registry.GetInstance().SetAttribute("LatestVersionInstaller", jsonData.getString("VersionInstaller"));
					}
				}
			}
		} catch (Exception e) {
			result.Result = beSyncResult.enumSyncResult.FAILED;
		}
		return result;
	}

    /**
     * Fetches batches until the server sends an empty one, a batch fails to process, a fetch is
     * not OK, no data remains, or the sync status leaves EXECUTING. The returned result is the
     * last fetch's result, or FAILED on a processing failure or exception.
     */
    private beSyncResult DownloadInformation(boolean InitialSync){
		beSyncResult syncResult = new beSyncResult();
		try {
			syncResult = this.obMobileSync.GetNewData(this.ApplicationID, this.DeviceID, this.UserID);
			if(syncResult.Result == beSyncResult.enumSyncResult.OK){
				//Check if data was returned
				JSONArray xmlData = new JSONArray(syncResult.Data);
				// An empty first batch skips processing but still clears the progress
				// notification.
				if(xmlData.length() > 0){
					//Copy the sync information
					beSyncInfo syncInfo = new beSyncInfo();
					syncInfo.DeviceID = this.DeviceID;
					syncInfo.UserID = this.UserID;
					syncInfo.SyncType = beSyncInfo.enumSyncType.JSON;
					syncInfo.Obj = xmlData;

					//Create new instance
					DataProcessor dProcessor = new DataProcessor(syncInfo);
					JSONArray jsonData;
					boolean repeat = true;
					// Each pass processes the current batch. If data remains and the run is still
					// EXECUTING, it acknowledges the batch and fetches the next one into the same
					// processor. A StopService during the run ends the loop after the current
					// batch.
					while(syncResult.Result == beSyncResult.enumSyncResult.OK && repeat){
						if(!dProcessor.ProcessData()){
							syncResult.Result = beSyncResult.enumSyncResult.FAILED;
							repeat = false;
						}else{
							//Keep downloading data while there are data pending and the sync was not stopped
							if(dProcessor.Remaining > 0 && SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING){
								//Send TxACKs
								dProcessor.SendTxACKs();

								//Download new data
								syncResult = obMobileSync.GetNewData(this.ApplicationID, this.DeviceID, this.UserID);
								if(syncResult.Result == beSyncResult.enumSyncResult.OK){
									//Check total messages received and download
									jsonData = new JSONArray(syncResult.Data);
									dProcessor.syncInfo.Obj = jsonData;
									repeat = (jsonData.length() > 0);
								}else{
									repeat = false;
								}
							}else{
								repeat = false;
							}
						}
					}

					// Acknowledges the last batch, which the loop does not acknowledge; this also
					// runs after a processing failure.
					dProcessor.SendTxACKs();
                    //Run the after-download handlers of the modules that received data
                    if(dProcessor.jsonSummary != null){
                        // The summary is cleared after use, so the handlers are called once per
                        // download.
                        AfterDownloadProcess(dProcessor.jsonSummary, InitialSync);
                        dProcessor.jsonSummary = null;
                    }
				}
				// Called only when the first fetch was OK, including when it returned no data.
				GetInstance().ClearProgress();
			}
		} catch (Exception e) {
			syncResult.Result = beSyncResult.enumSyncResult.FAILED;
		}
		return syncResult;
	}

    /**
     * Method that is called when the download process is complete, in order to perform any other post-process
     * @param summary JSONObject with the information about the objects that were inserted and the objects that were updated
     * @param initialSync True if the initial download is being performed
     */
    private void AfterDownloadProcess(JSONObject summary, boolean initialSync){
        // Summary keys "I:<TableName>" and "U:<TableName>" hold insert and update counts. Example:
        // {"I:Orders":5} for an object with a handler class calls AfterDownload(5, 0,
        // initialSync), with the missing update count as 0. Objects with an empty class name or no
        // matching key are skipped.
        try {
            brSync obSync = new brSync();
            ArrayList<beSyncObject> aObjects = obSync.GetSyncObjectsWithAfterDownload();
            if(aObjects != null){
                Registry reg = Registry.GetInstance();
                for(beSyncObject syncObject: aObjects){
                    // Each module is called inside its own try, so one failing handler does not
                    // stop the others.
                    try{
                        if((summary.has("I:"+syncObject.TableName) || summary.has("U:"+syncObject.TableName)) && !syncObject.AfterDownload_ClassName.equals("")){
                            int countInsert = 0;
                            int countUpdate = 0;
                            if(summary.has("I:"+syncObject.TableName)) countInsert = summary.getInt("I:"+syncObject.TableName);
                            if(summary.has("U:"+syncObject.TableName)) countUpdate = summary.getInt("U:"+syncObject.TableName);
                            //Get the module that handles the AfterDownload event
                            ICoreSync module = reg.GetModule(syncObject.AfterDownload_ClassName);
                            //Call the event
                            module.AfterDownload(countInsert, countUpdate, initialSync);
                        }
                    }catch(Exception e){
						Log.e("SyncA - AfterDownloadP", e.getMessage());
					}
                }
            }
        }catch(Exception e){
        }
    }

	private void Maintenance(){
		try {
			brSync obMaintenance = new brSync();
			// lastMaintenance is only updated if this call returns normally.
			obMaintenance.Maintenance();
			
			//Update the value
			lastMaintenance = System.currentTimeMillis();
			
			//Save the value
			SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
	        // Also written to shared preferences; apply() writes asynchronously.
	        mEditor.putLong("LastMaintenance", lastMaintenance);
	        mEditor.apply();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance");
		}
	}

    /**
     * Verify if the network connection is present, and broadcast a connection event when the status changes
     * @return True if the data connection is up. False in other case.
     */
	public boolean Connected(){
        // First scans every network for a CONNECTED state and then falls back to the active
        // network. It broadcasts BROADCAST_ACTION_CONNECTION and stamps connectionStatusChangedOn
        // only when the result differs from the previous value.
        try {
            boolean oldValue = isConnected;
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo[] info = conMgr.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            connected = true;
                            // Setting the index to the length ends the loop after the first
                            // connected network.
                            i = info.length;
                        }
                    }
                }
            }

            //Check the value using the other method
            if(!connected){
                // The second check runs only when the scan found nothing connected.
                ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                connected = (ni != null && ni.isConnected());
            }

            //If there is a change update the value
            if (oldValue != connected) {
                //Update intern value
                isConnected = connected;
                //A change was found, set the timestamp
                connectionStatusChangedOn = System.currentTimeMillis();

                //Send the connection event
                sendBroadcast(new Intent(BROADCAST_ACTION_CONNECTION));
            }
        }catch(Exception e){

        }

        // If any check throws, the previous isConnected value is returned unchanged.
        return isConnected;
	}
	
	/**
	 * Starts a new thread on each call without checking for a running sync; overlapping calls rely
	 * on SyncNow's status check, and the result is discarded.
	 */
	public void SyncNowInThread(){
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					SyncNow(false);
				}
			};
			thread.start();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncNowInThread");
		}
	}

	/**
	 * Same pattern as SyncNowInThread for the UDP job.
	 */
	public void SyncUDPInThread(){
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					SyncUDP();
				}
			};
			thread.start();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncUDPInThread");
		}
	}

    /**
     * Same pattern as SyncNowInThread for the binaries job.
     */
    public void SyncBinariesInThread(){
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    SyncBinaries();
                }
            };
            thread.start();
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SyncBinariesThread");
        }
    }

	/**
	 * Asks the server for raw data of one table, waiting up to timeoutRead, then runs a regular
	 * SyncNow on the same thread so the reply is downloaded right away. Exceptions inside the
	 * thread are swallowed.
	 */
	public void ProcessRawDataRequestInThread(final String tableName, final int timeoutRead){
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try{
						//Send read request to the server
						MobileSync mbSync = new MobileSync();
						mbSync.ProcessRawDataRequest(ApplicationID, DeviceID, UserID, tableName, timeoutRead);
						//Call the sync method
						SyncNow(false);
					}catch(Exception e){

					}
				}
			};
			thread.start();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessRawDataRequestInThread", false);
		}
	}

    //This method set the timers to a paused status, the timers shall be resumed when the network connection is available
    public void PauseService(){
        // Only jobs in STARTED move to PAUSED and lose their alarm; an executing job keeps running
        // and restores STARTED when it finishes. StartService treats PAUSED data sync as
        // restartable.
        try {
            if(SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED) {
                SYNCSTATUS = beSyncInfo.enumSyncStatus.PAUSED;
                StopTimer_Sync();
            }

            if(SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED) {
                SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.PAUSED;
                StopTimer_SyncUDP();
            }

            if(SYNCSTATUS_BINARIES == beSyncInfo.enumSyncStatus.STARTED) {
                SYNCSTATUS_BINARIES = beSyncInfo.enumSyncStatus.PAUSED;
                StopTimer_SyncBinaries();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "PauseService");
        }
    }
}
