/*
 * Decides from successive ECM speed samples whether the vehicle is moving, with a delay so that
 * short dips or spikes do not flip the state. checkMotion starts a timer when a sample crosses the
 * 5.0 threshold. It commits the change only when a later sample finds the condition has held long
 * enough. generateStopped and generateMotion then reset both timers, update the shared vehicle
 * info, notify the command processor if one exists, and broadcast the new state.
 */
package ecm;

import android.content.Intent;
import android.util.Log;

import exceptions.ExceptionManager;

import general.Registry;

import log.LogPublisher;

public class ECMMotionSettings {
	public final float MoveMinSpeed   = 5.0f;
	public int StopMinTime            = 3000;
	public int MoveMinTime            = 5000;
	public final float MoveMaxSpeed   = 20f;
	public long motionFrom            = 0;
	public long stoppedFrom           = 0;
	public boolean moving = false;	
	private Intent broadcastIntentMoving = new Intent("tso.gps.movingevent");
	
	public void checkMotion(double ECMSpeed) {
		try {
			// Time is measured only when a sample arrives. With StopMinTime at 3000, samples of 4
			// at 0 ms and at 3100 ms stop the vehicle on the second sample, while any sample above
			// 5 in between restarts the wait.
			if (moving) {
				if (ECMSpeed <= MoveMinSpeed) {
					if (stoppedFrom == 0) {
						stoppedFrom = System.currentTimeMillis();
					} else {
						long stoppedTime = System.currentTimeMillis()
								- stoppedFrom;

						if (stoppedTime >= StopMinTime) {
							generateStopped();
							if(LogPublisher.showToast || ECMService.isLogEnabled()) {
								ECMService.GetInstance().writeFile(";Stopped;" + ECMSpeed,"ECMMoving.txt",false, false);
							} 
						}
					}
				} else {
					stoppedFrom = 0;
				}
			} else {
				if (ECMSpeed > MoveMinSpeed) {
					if (motionFrom == 0) {
						motionFrom = System.currentTimeMillis();
					} else {						
						long movedTime = System.currentTimeMillis() - motionFrom;
						
						// The first fast sample only records motionFrom, so two samples are needed
						// even above MoveMaxSpeed. For example, 8 at 0 ms and then 25 at 1000 ms
						// reports motion on the second sample, because 25 exceeds 20.
						if (movedTime >= MoveMinTime || ECMSpeed > MoveMaxSpeed) {
							generateMotion();
							if(LogPublisher.showToast || ECMService.isLogEnabled()) 
								ECMService.GetInstance().writeFile(";Moving;" + ECMSpeed,"ECMMoving.txt",false, false);							
						}
					}
				} else {
					motionFrom = 0;
				}
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),	"checkMotion", false);
		}
	}
	
	public void generateStopped() {
		try {
			moving = false;
			motionFrom = 0;
			stoppedFrom = 0;
			
			ECMService.currentVehicleInfo.setMoving(false);
			
			final Registry mRegistry = Registry.GetInstance();
			
			if(mRegistry.coreAppInfo != null && mRegistry.coreAppInfo.CommandProcessor != null)
				mRegistry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(false, true);
			
			// The same Intent is reused; each call overwrites both extras before sending.
			broadcastIntentMoving.putExtra("isMoving", false);
			broadcastIntentMoving.putExtra("fromemc", true);
			mRegistry.sendBroadcast(broadcastIntentMoving);
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "generateStopped", false);
		}
	}
	
	public void generateMotion() {
		try {
			moving = true;
			motionFrom = 0;
			stoppedFrom = 0;
			
			ECMService.currentVehicleInfo.setMoving(true);
			
			Log.d("ECMMotion", "Moving");
			
			final Registry mRegistry = Registry.GetInstance();
			
			if(mRegistry.coreAppInfo != null && mRegistry.coreAppInfo.CommandProcessor != null)
				mRegistry.coreAppInfo.CommandProcessor.onVehicleMotionChanged(true, true);			
			
			broadcastIntentMoving.putExtra("isMoving", true);
			broadcastIntentMoving.putExtra("fromemc", true);
			mRegistry.sendBroadcast(broadcastIntentMoving);
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "generateMotion", false);
		}
	}
}
