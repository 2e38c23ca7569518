/*
 * Tracks how long the ignition has been on or off since the last ignition transition, and how far
 * the vehicle has travelled in that time. InitializeValues takes the ignition state from
 * LocationService settings and the odometers and engine hours from ECMService as baselines.
 * UpdateAccumulators subtracts those baselines from current readings and takes new ones when the
 * settings show a different ignition state or transition time. Each getter runs UpdateAccumulators
 * first, so totals and transitions are refreshed only when read.
 */
package gps;

import ecm.ECMService;

import utilities.Utilities;

public class beIgnitionAccumulators
{
	private boolean IgnitionStatusOn;
	private long IgnitionTransitionAt = 0;
	private long IgnitionTransitionSystemTime = 0;
	private double ECMOdometer = 0;
	private double ECMDerivedOdometer = 0;
	private double ECMGPSOdometer = 0;
	private double APPOdometer = 0;
	private double ECMEngineHours = 0;
	
	private double AccumOdometer = 0;
	private long AccumIgnitionON = 0;
	private long AccumIgnitionOFF = 0;
	
    /**
     * If taking the baselines fails, they stay at 0, which UpdateAccumulators treats as not yet
     * captured.
     */
    public beIgnitionAccumulators()
    {
        try
        {
            InitializeValues();
        }
        catch (Exception ex)
        {
        }
    }
    
	private void InitializeValues()
	{
		try
		{
			this.IgnitionStatusOn = LocationService.GetInstance().Settings.IgnitionStatusOn;
			this.IgnitionTransitionAt = LocationService.GetInstance().Settings.IgnitionTransitionAt;
			this.IgnitionTransitionSystemTime = LocationService.GetInstance().Settings.IgnitionTransitionSystemTime;
			this.ECMOdometer = ECMService.currentVehicleInfo.getOdometer();
			this.ECMDerivedOdometer = ECMService.currentVehicleInfo.getDerivedOdometer();
			this.ECMGPSOdometer = ECMService.currentVehicleInfo.getGpsOdometer();
			this.APPOdometer = ECMService.currentVehicleInfo.getAppOdometer();
			this.ECMEngineHours = ECMService.currentVehicleInfo.getEngineHours();
		}
		catch (Exception ex)
		{
		}
	}

    public void UpdateAccumulators()
    {
        try
        {
			LocationService.GetInstance();
			//is this the first time ?
			if (this.IgnitionTransitionAt <= 0)
			{
				this.IgnitionTransitionAt = LocationService.Settings.IgnitionTransitionAt;
				this.IgnitionTransitionSystemTime = System.currentTimeMillis();
			}
        	//if we have engine hours we update ignition ON/OFF based on that
			if (ECMService.currentVehicleInfo.getEngineHours() > 0)
			{
				//first time engine hours is reported, we store first values
				if (ECMEngineHours <= 0)
				{
					ECMEngineHours = ECMService.currentVehicleInfo.getEngineHours();
					AccumIgnitionON = 0;
					AccumIgnitionOFF = 0;
				}
				else if (IgnitionStatusOn)
					AccumIgnitionON = Utilities.convertHoursToMilliseconds(ECMService.currentVehicleInfo.getEngineHours()) - Utilities.convertHoursToMilliseconds(ECMEngineHours);
				else
				{
					// With engine hours, on-time is the growth in engine hours since the baseline
					// (e.g. 100.0 h to 100.5 h gives 0.5 h in milliseconds). Off-time uses clock
					// time: the settings transition minus the stored transition, plus now minus
					// the stored transition while the state is unchanged. E.g. both at 1000 and
					// now 61000 gives 0 + 60000 = 60000 ms.
					AccumIgnitionOFF = LocationService.Settings.IgnitionTransitionAt - IgnitionTransitionAt;

					if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn && IgnitionTransitionAt != -1)
						AccumIgnitionOFF += (System.currentTimeMillis() - IgnitionTransitionAt);
				}
			}
			else
			{
				// Without engine hours, both totals use the transition timestamps the same way the
				// off case above does.
				long ElapsedTime = LocationService.Settings.IgnitionTransitionAt - IgnitionTransitionAt;
				
				if (IgnitionStatusOn)
				{
					AccumIgnitionON = ElapsedTime;
					
					if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn && IgnitionTransitionAt != -1)
						AccumIgnitionON += (System.currentTimeMillis() - IgnitionTransitionAt);
				}
				else
				{
					AccumIgnitionOFF = ElapsedTime;
					
					if (IgnitionStatusOn == LocationService.Settings.IgnitionStatusOn && IgnitionTransitionAt != -1)
						AccumIgnitionOFF += (System.currentTimeMillis() - IgnitionTransitionAt);
				}
			}
			
			//if we have odometer we update Odometer based on that
			if (ECMService.currentVehicleInfo.getOdometer() > 0)
			{
				// Odometer sources are tried in the order ECM, derived, GPS, app; each of the
				// first three is used only when positive, and the app reading is the fallback.
				// Each source keeps its own baseline, e.g. baseline 12000 and current 12035 give
				// 35.
				if (ECMOdometer <= 0)
				{
					ECMOdometer = ECMService.currentVehicleInfo.getOdometer();
					AccumOdometer = 0;
				}
				else
					AccumOdometer = ECMService.currentVehicleInfo.getOdometer() - ECMOdometer; 
			}
			else if (ECMService.currentVehicleInfo.getDerivedOdometer() > 0)
			{
				if (ECMDerivedOdometer <= 0)
				{
					ECMDerivedOdometer = ECMService.currentVehicleInfo.getDerivedOdometer();
					AccumOdometer = 0;
				}
				else
					AccumOdometer = ECMService.currentVehicleInfo.getDerivedOdometer() - ECMDerivedOdometer; 
			}
			else if (ECMService.currentVehicleInfo.getGpsOdometer() > 0)
			{
				if (ECMGPSOdometer <= 0)
				{
					ECMGPSOdometer = ECMService.currentVehicleInfo.getGpsOdometer();
					AccumOdometer = 0;
				}
				else
					AccumOdometer = ECMService.currentVehicleInfo.getGpsOdometer() - ECMGPSOdometer; 
			}
			else
			{
				if (APPOdometer <= 0)
				{
					APPOdometer = ECMService.currentVehicleInfo.getAppOdometer();
					AccumOdometer = 0;
				}
				else
					AccumOdometer = ECMService.currentVehicleInfo.getAppOdometer() - APPOdometer; 
			}
			
			//is this an ignition transition ?
			if (IgnitionStatusOn != LocationService.Settings.IgnitionStatusOn ||
					IgnitionTransitionAt != LocationService.GetInstance().Settings.IgnitionTransitionAt)
			{
				//we have to reset the accumulator
				InitializeValues();

				// InitializeValues has just loaded the new state and baselines, so only the total
				// for that state starts again at 0; the other total keeps its last computed value.
				if (IgnitionStatusOn)
					AccumIgnitionON = 0;
				else
					AccumIgnitionOFF = 0;
			}
        }
        catch (Exception ex)
        {
        }
    }
	
	/**
	 * Milliseconds, read after the same refresh that may detect a transition and reset the totals.
	 */
	public long GetAccumulatedIgnitionON()
	{
		UpdateAccumulators();
		return AccumIgnitionON;
	}
	
	public long GetAccumulatedIgnitionOFF()
	{
		UpdateAccumulators();
		return AccumIgnitionOFF;
	}
	
	public double GetAccumulatedOdometer()
	{
		UpdateAccumulators();
		return AccumOdometer;
	}
}
