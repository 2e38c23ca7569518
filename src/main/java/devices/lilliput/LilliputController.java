/*
 * Watches an ignition line on GPIO 177 and runs a staged power-down when it drops. The constructor
 * picks a backlight brightness file from the SoC name, sets up the pin with shell commands and
 * starts one background thread that passes pin changes from the native reader to AccLow. While the
 * pin reads 0, a timer chain on the Handler blanks the backlight after about a minute, then powers
 * off after about thirty more minutes. User interaction in that state restores the screen and
 * restarts the chain. timerStage, mPreBrightness and sCurrentValue are shared by the GPIO thread,
 * the short-lived posting threads and the Handler callbacks.
 */
package devices.lilliput;

import android.os.Handler;

import exceptions.ExceptionManager;

import general.ICoreDeviceController;

import gps.LocationService;

import java.util.concurrent.atomic.AtomicInteger;

public class LilliputController implements ICoreDeviceController
{
	/**
	 * Stages of the ignition-off sequence, each carrying a numeric code and a delay before the
	 * next stage.
	 */
	public enum enumTimerStage
	{
		UNDEFINED(-1),
		IGNON_STOPPED(0),
		IGNOFF_CHECKINACTIVITY(1),
		IGNOFF_SCREENOFF(2),
		IGNOFF_SHUTDOWN(3);
		
		public int value = -1; 
		  
		private enumTimerStage(int value) { 
		    this.value = value;   
		  } 
		
		public int GetValue() { 
		    return value;
		} 
		
		/**
		 * Linear search by code; any code not listed, e.g. 7, yields UNDEFINED.
		 */
		public static enumTimerStage fromInteger(int x) { 
		    enumTimerStage[] values = enumTimerStage.values(); 
		    for(int i = 0; i < values.length; i++) {  
		        if(values[i].value == x) {  
		          return values[i]; 
		        } 
		    }
		    return UNDEFINED;
		  } 
		
		/**
		 * Delay in seconds, which callers multiply by 1000; stages without a timed successor
		 * return 0.
		 */
		public int getTimerDelay()
		{
			if (this == IGNOFF_CHECKINACTIVITY)
			{
				return 60;
			}
			else if (this == IGNOFF_SCREENOFF)
			{
				return 1800;
			}
			else
			{
				return 0;
			}
		}
	}
	
	/**
	 * Single shared instance, created by the first GetInstance call.
	 */
	private static LilliputController agent = null;				
	/**
	 * Stays null when the SoC name matches none of the three branches in the constructor.
	 */
	private String mBrightPWM ;
	private ShellUtils mShellUtils;	
	private static Thread sGpioThread;
	private static Thread sRunThread;
	/**
	 * Last ignition level seen by the GPIO callback: 0 means off and 1 means on.
	 */
	private static final AtomicInteger sCurrentValue = new AtomicInteger(0);
	private int mPreBrightness = 0;
	/**
	 * Starts at -1, so the first callback brings it to 0.
	 */
	private static int sInterruptCount = -1;
	private Handler handler;
	private Boolean gpiolisten;
	/**
	 * Null until the first pin change; onUserInteraction relies on this to do nothing before then.
	 */
	private enumTimerStage timerStage;
	
	private final Runnable mGpioRunnable = new Runnable()
	{
		public void run()
		{
			try {
				// readGpio is called again on each pass for as long as gpiolisten stays true.
				while(gpiolisten){
					NativeGpio.readGpio("/sys/class/gpio/gpio177/value", new NativeGpio.GpioInterruptCallback() {
						
						@Override
						public void onNewValue(int value) {
							sInterruptCount++;
						    // The callback ignores its argument and rereads the pin through the
						    // shell; any other result, such as -1 on failure, leaves the state
						    // unchanged.
						    if((getvalue() == 0)){
						    	sCurrentValue.set(0);
						    	AccLow(true);
						    }
						    else if((getvalue() == 1)){
						    	sCurrentValue.set(1);
						    	AccLow(false);
						    }
						}
					});
				} 
			}catch(Exception e1) {
				ExceptionManager.Publish(e1, getClass().getSimpleName(), "mGpioRunnable.run", false);
			}
		}	
	};
			
	private final Runnable mRunnable = new Runnable()
    {   
    	public void run()
    	{
    		try{
	    		// Posted from a worker thread, but the runnable runs on the Handler's thread; for
	    		// the first stage the delay is 60*1000-630 = 59370 ms.
	    		handler.postDelayed(mTimerRunnable, (timerStage.getTimerDelay() * 1000) - 630); //fire 630 ms before the stage delay ends
    		}catch(Exception e1){
    			ExceptionManager.Publish(e1, getClass().getSimpleName(), "mRunnable.run", false);
    		}
    	}
    };
    
	/**
	 * Moves forward one stage per run: inactivity check to screen off, then screen off to
	 * shutdown.
	 */
	private final Runnable mTimerRunnable = new Runnable()
    {   
    	public void run()
    	{
    		try{
	    		if(timerStage == enumTimerStage.IGNOFF_CHECKINACTIVITY)
	    		{
	    			timerStage = enumTimerStage.IGNOFF_SCREENOFF;
	    			ScreenOff(true);
	    			// The screen-off stage waits 1800*1000-630 = 1799370 ms before shutdown.
	    			handler.postDelayed(mTimerRunnable, (timerStage.getTimerDelay() * 1000) - 630); //fire 630 ms before the stage delay ends
	    		}
	    		else if(timerStage == enumTimerStage.IGNOFF_SCREENOFF)
	    		{
	    			timerStage = enumTimerStage.IGNOFF_SHUTDOWN;
	    			ShutDown();
	    		}
    		}catch(Exception e1){
	    		ExceptionManager.Publish(e1, getClass().getSimpleName(), "mTimerRunnable.run", false);
	    	}
    	}
    };
	
	public LilliputController()
	{
		try
		{			
			String socName = getSocName();
			if(socName.contains("6Q"))
			{
				mBrightPWM = "/sys/devices/soc0/pwm-backlight.27/backlight/pwm-backlight.0/brightness";
			}
			else if(socName.contains("6DL"))
			{
				mBrightPWM = "/sys/devices/soc0/pwm-backlight.28/backlight/pwm-backlight.0/brightness";
			}
			else if(socName.contains("undined"))
			{
				mBrightPWM = "/sys/devices/platform/pwm-backlight.0/backlight/pwm-backlight.0/brightness";
			}
			// The Handler binds to the constructing thread's Looper, so every timer callback runs
			// on that thread.
			handler = new Handler();
			
			//Gpio Set
			gpioInit();
			
			//Gpio poll
			startRun();
		}
		catch(Exception e1)
		{
			ExceptionManager.Publish(e1, getClass().getSimpleName(), "LilliputController", false);
		}
	}
	
	public static LilliputController GetInstance()
    {
    	if (agent == null)
        {
	    	agent = new LilliputController();
        }
    	return agent;
    }
	
	private void gpioInit(){
		try
		{	
			// Exports the pin, makes it an input and enables both edges, so changes are reported
			// on rise and fall.
			String[] commands = {
			  "echo 177 > /sys/class/gpio/export",
			  "echo in > /sys/class/gpio/gpio177/direction",
			  "echo both > /sys/class/gpio/gpio177/edge"
			};
			ShellUtils.execCommand(commands, true);			
		}
		catch( Exception e1 ){
			 ExceptionManager.Publish( e1, getClass().getSimpleName(), "gpioInit", false );
		}
	}
	
	private void startRun()
	{
		try 
		{
			// The thread is static, so only the first construction starts a listener.
			if(sGpioThread == null)
			{
				gpiolisten = true;
				sGpioThread = new Thread(mGpioRunnable, "GPIO-Thread");
				sGpioThread.start();
			}		
		} 
		catch (Exception e) 
		{
			ExceptionManager.Publish(e, getClass().getSimpleName(), "startRun", false);
		}		
	}
	
	@Override
	public void onUserInteraction() {
		try
		{
			// Acts only while ignition is off and a stage has already been set.
			if (sCurrentValue.get() == 0 && timerStage != null)
			{
				// Drops the pending stage so the inactivity countdown restarts from its full
				// delay.
				handler.removeCallbacks(mTimerRunnable);
				timerStage = enumTimerStage.IGNOFF_CHECKINACTIVITY;
				ScreenOff(false);	
				sRunThread = new Thread(mRunnable);
	    		sRunThread.start();
			}
		}
		catch(Exception e1)
		{
		}
	}
	

    private void AccLow(boolean dir)
	{
		try{
			// Cancels any pending stage before the new ignition state takes over.
			handler.removeCallbacks(mTimerRunnable);
			if(dir){
				
				timerStage = enumTimerStage.IGNOFF_CHECKINACTIVITY;
				sRunThread = new Thread(mRunnable);
				sRunThread.start();
				
				LocationService locationService = LocationService.GetInstance();
				if (locationService != null)
				{
					locationService.onIgnitionChanged(false);
					
				}
			}
			else{
				timerStage = enumTimerStage.IGNON_STOPPED;
				ScreenOff(false);
				LocationService.GetInstance().onIgnitionChanged(true);
			}
		}
		catch(Exception e1){
			ExceptionManager.Publish( e1, getClass().getSimpleName(), "AccLow", false );
		}
	}
	
	public int getvalue()
    {
    	int rtnVal = -1;
		try
		{
		    ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("cat /sys/class/gpio/gpio177/value", false);
			if(cmdResult.result == 0)
			{
				if(cmdResult.successMsg != null && cmdResult.successMsg.length() > 0)
				{
					// Only the first character is parsed, so "1\n" gives 1.
					rtnVal = Integer.parseInt(cmdResult.successMsg.substring(0, 1));
				}
			}
		}
		catch(Exception e1)
		{
			ExceptionManager.Publish( e1, getClass().getSimpleName(), "getvalue", false );
		}
		return rtnVal;
	}
	
	private void ScreenOff(boolean bStatus)
	{
		try
		{
			if(bStatus)
			{
				ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("cat " + mBrightPWM, true);		
				if(cmdResult.result == 0)
				{
	  			    if(cmdResult.successMsg != null && cmdResult.successMsg.length() > 0){
	  					// Parses the whole output, so any trailing characters make parseInt throw
	  					// and skip saving.
	  					int value = Integer.parseInt(cmdResult.successMsg.substring(0, cmdResult.successMsg.length()));  			
	  					// A zero reading is not saved, so a blanked screen never becomes the value
	  					// restored later.
	  					if (value != 0)
	  					{
	  						mPreBrightness = value;
	  					}
	  			    }
				}
				
				cmdResult = ShellUtils.execCommand("echo 0 > " + mBrightPWM, true);
			}
			else
			{
				// Falls back to 74 when no nonzero brightness has been recorded.
				if (mPreBrightness == 0)
				{
					mPreBrightness = 74;
				}
				ShellUtils.execCommand("echo " + mPreBrightness + " > " + mBrightPWM, true);			
			}		
		}
		catch( Exception e1)
		{
			ExceptionManager.Publish( e1, getClass().getSimpleName(), "ScreenOff", false );			
		}		
	}
	
	private void ShutDown() {
		try {
			// The -p option of reboot powers the device off.
			ShellUtils.execCommand("reboot -p", false);	
		   
		} catch (Exception e1) {
			ExceptionManager.Publish( e1, getClass().getSimpleName(), "ShutDown", false );
		}
	}
	
	public String getSocName()
	{
		String socName = null;
		try
		{
		    ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("getprop ro.soc", false);
			if(cmdResult.result == 0)
			{
				if(cmdResult.successMsg != null && cmdResult.successMsg.length() > 0)
				{
					socName = cmdResult.successMsg;
				}
			}
			// An empty or failed reply becomes "undined", which the constructor maps to the
			// platform backlight path; an exception returns null instead.
			if(socName == null || socName.length() == 0){
				socName = "undined";
			}
		}
		catch(Exception e1)
		{
			ExceptionManager.Publish(e1, getClass().getSimpleName(), "getSocName", false);
			socName = null;
		}
		
		return socName;
	}

}
