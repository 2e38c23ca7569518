package gps;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

public class beLocationSettings 
{
	//Tracking
	public boolean TrackingOn = false;
	public boolean TrackingSave = true;
	public boolean TrackingOnLogout = false;
	public int TrackingChannel = 0;
	public int MaxCircularBuffer = 5000;
	
	//Server
	public String ServerIP = "";
	public int ServerPort = 0;
	
	//frequency related
	public int FrecuencyMoving = 90000;					//milliseconds // 90 seconds
	public int FrecuencyStop = 3600000;					//milliseconds // 1 hour
	public int GpsSignalLostTimeOut = 45000;	 		//milliseconds // 45 seconds
	public int GpsSignalFoundTimeOut = 25000;			//milliseconds// 25 seconds
	public int StoppedAfterLostSignalTime = 120000;		//milliseconds // 2 minutes
	public int IdleLimit = 300000;						//milliseconds // 5 minutes

	//Position related
	public float MoveMinSpeed = 3.57632f;				//MPS
	public int MoveMinTime = 12000;						//12 seconds
	public int StopMinTime = 10000;						// 10 seconds
	public float SpeedLimit = 29.0576f;    			//MPS
	
	//Ignition 
	public boolean HasIgnition = false;
	public boolean IgnitionStatusOn = true;
	public long IgnitionTransitionAt = -1;
	public long IgnitionTransitionSystemTime = -1;
	
	//Turn by Turn
	public int TurnByTurnDegrees = 25;
	public int FrecuencyTurnByTurn = 3000;				//milliseconds
	public int TravelStopMinTime = 40000;				//40 seconds
	
	//Power Saving mode
	public boolean PowerSavingMode = false;
	public float AccThresholdMin = 0.05f;
	public float AccThresholdMax = 9.85f;
	public int FrecuencyPowerSaving = 30000;
	
	//GPS timeout
	public int GPSTimeout = 120000;
	
	//maps and messaging switches
	public boolean MapsEnabled = false;
	public boolean MessagingEnabled = false;
	
	//accelerometer
	public boolean UseAccelerometerWhenAvailable = true;
	
	//sync flag
	public boolean Default_Sync_Started = false;
	
	public beLocationSettings()
	{
		//read the server settings from the shared preferences
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
			if (settings.contains("pref_serverIP"))
				ServerIP = settings.getString("pref_serverIP", "");
			
			if (settings.contains("pref_serverPort"))
			{
				ServerPort = Integer.valueOf(settings.getString("pref_serverPort", "0"));
			}
			
			 
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "beLocationSettings");
		}
	}
}
