/*
 * Gets one device location on demand, shows a progress dialog while it waits, and passes the
 * outcome to a LocationResult callback. GetLocation starts an AsyncTask. Its background step
 * starts a looper thread that either reuses a best location under three minutes old or asks for
 * one update, from the GPS provider if enabled and otherwise from the network provider, with a
 * timer as the deadline. The first of the update, the timer or a no-provider failure reaches
 * ReturnLocation. ReturnLocation builds a beAddress, may reverse geocode it, releases the timer
 * and listener, calls the callback and wakes the background step waiting on gotLocationLock.
 */
package gps;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import exceptions.ExceptionManager;

import general.Registry;

import googleMaps.GMapGeocoder;

import java.util.Timer;
import java.util.TimerTask;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class LocationOnDemand {

	public interface LocationResult {
		/**
		 * Receives the outcome, the raw Location (null for NOTGPS and TIMEOUT) and the address
		 * built from it, which stays null if no non-null location ever reached ReturnLocation.
		 */
		public void GotLocation(enumLocationOnDemandResult enumlocationondemandresult, Location location, beAddress address);
	};

	/**
	 * Codes carried in result: 1 when a location was delivered, 2 when no provider is enabled or
	 * the request threw, 9 when the timer ran out first.
	 */
	public enum enumLocationOnDemandResult
	{
		OK(1),
		NOTGPS(2),
		TIMEOUT(9);
		
		
		public int result = 0;
		enumLocationOnDemandResult(int pRes)
		{
			result = pRes;
		}
	}
	
	/**
	 * Returns at once. The callback fires later from the worker thread, the main thread or the
	 * timer thread, depending on which path finishes first.
	 */
	public void GetLocation(Context context, int timeOut, boolean geocodeAddress, LocationResult result) {
		try
		{
			
			AsyncTask_LocationOnDemand objAsyncTask = new AsyncTask_LocationOnDemand(context, timeOut, geocodeAddress, result); 
			objAsyncTask.execute();
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetLocation");
		}
		
	}
	private class AsyncTask_LocationOnDemand extends android.os.AsyncTask<String, String, beAddress> implements LocationListener
	{
		public LocationManager  locationOnDemandManager = null;
		private ProgressDialog     progressDialog;
		private LocationResult locationResult = null;
		/**
		 * Replaced by the constructor argument; a value of zero or less schedules no timeout
		 * timer.
		 */
		private int timeOut = 15000;
		private boolean geocodeAddress = false;
		private Timer timer = null;
		/**
		 * Monitor shared by doInBackground, which waits on it, and ReturnLocation, which notifies
		 * it; it also makes ReturnLocation calls run one after another.
		 */
		private final Object gotLocationLock = new Object();
		private Context context;
		private int maxWaitingTime;
		private beAddress address;
		
		
		public AsyncTask_LocationOnDemand(Context context, int timeOut, boolean geocodeAddress, LocationResult locationResult)
		{
			this.context = context;
			this.timeOut = timeOut;
			this.locationResult = locationResult;
			this.geocodeAddress = geocodeAddress;
			// The background wait outlasts the location timer by 3 s, e.g. timeOut 15000 gives
			// 18000 ms, so a TIMEOUT from the timer normally wakes it first.
			this.maxWaitingTime = this.timeOut + 3000;
		}
		
		@Override
		protected void onPreExecute() 
		{
			try 
			{
				//before the background processing starts, display a progress dialog
				
				progressDialog = ProgressDialog.show(this.context, this.context.getString(R.string.location_ondemand_title), this.context.getString(R.string.location_ondemand_message), true);
			}
			catch(Exception ex)
			{
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPreExecute");				
			}
		}
		
		@Override
		protected beAddress doInBackground(String... values) 
		{

			try
			{
				// The worker thread starts while this lock is held, so its ReturnLocation cannot
				// run notifyAll before the wait below releases the lock; otherwise the wakeup
				// would be lost and the task would sit for the full maxWaitingTime.
				synchronized (gotLocationLock)
				{
					//track user's location using a background Thread, delivering the location through a callback
					new Thread()
					{
						public void run()
						{
							Utilities.LooperPrepare();
							try
							{
								// False means neither provider is enabled; an exception thrown by
								// GetLocation is reported the same way, as NOTGPS.
								if (!GetLocation())
								{
									//no GPS found
									ReturnLocation(enumLocationOnDemandResult.NOTGPS, null);
								}
							}
							catch (Exception ex)
							{
								ReturnLocation(enumLocationOnDemandResult.NOTGPS, null);
							}
						
							Utilities.LooperClose();
						}
					}.start();
					
					// wait releases gotLocationLock so ReturnLocation can enter. It returns on
					// notifyAll or after maxWaitingTime, but must take the lock back first, so a
					// ReturnLocation still geocoding can hold it up by up to 10 s.
					gotLocationLock.wait(maxWaitingTime);
				}
			}
			catch (NullPointerException npex)
			{
				ExceptionManager.Publish(npex, this.getClass().getSimpleName(), "doInBackground_1");
			}
			catch (IllegalArgumentException iaex)
			{
				ExceptionManager.Publish(iaex, this.getClass().getSimpleName(), "doInBackground_2");
			}
			catch (Exception ex)
			{
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground_3");
			}
			// Null unless ReturnLocation received a non-null location before the wait ended.
			return this.address;
		}
		
		@Override
		protected void onPostExecute(beAddress result) 
		{
			try
			{
				super.onPostExecute(result);
			}
			catch(Exception ex)
			{
				ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");				
			}
			finally
			{
				// Dismissed in the finally block, so also when super.onPostExecute throws.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		}
		
		/**
		 * Synchronized on the task instance, not on gotLocationLock. Returns true when a cached
		 * result was already delivered or when a request and its timer are in place. Returns false
		 * when neither provider reports enabled.
		 */
		public synchronized boolean GetLocation() throws Exception
		{
			Boolean GpsEnabled, NetworkEnabled;
			GpsEnabled = false;
			NetworkEnabled = false;
			
			try
			{
				//do we have a recent best location ?
				if (LocationService.currentBestLocation != null && 180000L > System.currentTimeMillis() - LocationService.currentBestLocationTime)
				{
					//best location is recent, we'll use that value
					ReturnLocation(enumLocationOnDemandResult.OK, LocationService.currentBestLocation);
					// This path calls ReturnLocation itself and registers no listener and no
					// timer.
					return true;
				}

				//no recent best location, we will ask for a new one
				if (locationOnDemandManager == null)
				{
					// Fetched once per task and kept, so ReturnLocation can later remove this
					// listener from the same manager.
					locationOnDemandManager = (LocationManager) Registry.GetInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				}
				
				//check if we are able to get location from either GPS and network
				try
				{
					// If the check throws, the provider counts as disabled.
					GpsEnabled = locationOnDemandManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
				catch (Exception ex)
				{
				}	
				
				try
				{
					NetworkEnabled = locationOnDemandManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				}
				catch (Exception ex)
				{
				}	
				
				if(!GpsEnabled && !NetworkEnabled)
				{
					//neither GPS nor network provider is enabled
					return false;
				}

				//Now we try to get a current location
				if (GpsEnabled)
				{
					//use the location manager in order to get the current location
					locationOnDemandManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
				}
				else
				{
					//without the GPS, the network provider gives it
					locationOnDemandManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
				}
				
				//create a timeout timer to control the max time waiting for location
				if (timeOut > 0)
				{
					// Created after requestSingleUpdate. onLocationChanged reports only while this
					// field is non-null, and ReturnLocation sets it to null, so the field also
					// marks that no result has gone out yet.
					timer = new Timer();
					timer.schedule(new TimerTask() 
					{
			        	@Override
				        public void run() 
						{
			        		try
			        		{
			        			// Sends TIMEOUT with no location; it runs on the Timer's own
			        			// thread.
			        			ReturnLocation(enumLocationOnDemandResult.TIMEOUT, null);
			        		}
			        		catch (Exception ex) 
							{
							}
				        }
			        }, timeOut);
				}
				
				return true;
			}
			catch(Exception ex)
			{
				ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetLocation");				
			}
			return false;
		}
		
			public void ReturnLocation(enumLocationOnDemandResult result, Location Location)
			{
				try
				{
					// The lock is held for the whole step, including up to 10 s of geocoding, so
					// results from the timer and from the listener are handled one at a time.
					synchronized (gotLocationLock)
					{
						if (Location != null)
						{
							//create the address to return
							address = new beAddress();
							
							address.Latitude = Location.getLatitude();
							address.Longitude = Location.getLongitude();
							// A missing altitude or accuracy becomes 0.
							address.Altitude = (Location.hasAltitude() ? Location.getAltitude() : 0);
							address.Provider = Location.getProvider();
							address.Accuracy = (Location.hasAccuracy() ? Location.getAccuracy() : 0);
							address.GpsTime = Location.getTime();
							
							//Are we going to get the address ?
							if (geocodeAddress)
							{
								//do we have Internet access ?
								ConnectivityManager Connections = (ConnectivityManager) Registry.GetInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo activeNetwork = Connections.getActiveNetworkInfo();
								// Geocoding is tried only when there is an active network that is
								// connected or connecting; otherwise the address keeps only its
								// coordinates and ReverseGeocoding stays false.
								if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
								{
									//we have Internet access, we try to get the address
									final Object LOCK_REVERSEGEOCODING = new Object();
									
									synchronized (LOCK_REVERSEGEOCODING)
									{
										// Cleared first so the poll below waits for this lookup's
										// flag, which the thread sets only after copying all five
										// fields.
										address.ReverseGeocoding = false;
										
										new Thread()
										{
											public void run()
											{
												Utilities.LooperPrepare();
												try
												{
													GMapGeocoder objGeocoder = new GMapGeocoder();
													beAddress _address = objGeocoder.ReverseGeocoding(address.Latitude, address.Longitude);
													
													address.Address1 = _address.Address1;
													address.City = _address.City;
													address.State = _address.State;
													address.PostalCode = _address.PostalCode;
													address.CountryCode = _address.CountryCode;	
													
													address.ReverseGeocoding = true;
												}
												catch(Exception ex)
												{
													ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ReverseGeocoding1");									
												}
												Utilities.LooperClose();
											}
										}.start();
										
										
										//wait for the address (max 10 seconds)
										int intWait = 10; //seconds
										// The deadline is now + 10000 ms. The geocoding thread
										// never notifies this lock, so each wait(500) simply times
										// out and the loop checks the flag again, at most about 20
										// times.
										Long notifyEndTime = System.currentTimeMillis() + (intWait * 1000);
										
										while (System.currentTimeMillis() < notifyEndTime && !address.ReverseGeocoding)
										{
											LOCK_REVERSEGEOCODING.wait(500);
										}
									}
								}
							}
						}
						
						//release sources
						if (timer != null)
						{
							// Cancelling stops a pending TIMEOUT; setting the field to null also
							// makes later onLocationChanged calls skip ReturnLocation.
							timer.cancel();
							timer = null;
						}
						
						if (locationOnDemandManager != null)
						{
							// Unregisters the single-update listener whether it fired or the timer
							// ran out.
							locationOnDemandManager.removeUpdates(this);
						}
						
						//we give the location
						if (locationResult != null)
						{
							locationResult.GotLocation(result, Location, address);
						}
	
						// Wakes doInBackground so the task can finish and dismiss the dialog
						// without waiting out maxWaitingTime.
						gotLocationLock.notifyAll();
					}
				}
				catch (Exception ex)
				{
					ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ReturnLocation");
				}
			}

			@Override
			public void onLocationChanged(Location location) 
			{
				Location curLocation;
				
				try
				{
					//to optimize later tracking operations, we check if this location is better than the current best one
       				if (LocationService.GetInstance().isBetterLocation(location, LocationService.currentBestLocation))
       				{
       					// Stores this fix as the shared best location whenever LocationService
       					// judges it better, even after a result has already been delivered.
       					LocationService.SetCurrentBestLocation(location);
       				}
       				
       				// timer is null once a result has gone out, so late updates only refresh the
       				// shared best location.
       				if (timer != null)
       				{
	       				//return whichever is better: this location or the current best location
	       				LocationService locationService = LocationService.GetInstance(); 
	       				// Without a LocationService instance the new fix is returned as it is;
	       				// otherwise the callback gets whichever of the new fix and the stored best
	       				// one isBetterLocation prefers.
	       				if (locationService != null)
	       				{
	       					if (locationService.isBetterLocation(location, LocationService.currentBestLocation))
	       					{
	       						curLocation = location;
	       						LocationService.SetCurrentBestLocation(curLocation);
	       					}
	       					else
	       					{
	       						curLocation = LocationService.currentBestLocation;
	       					}
	       				}
	       				else
	       					curLocation = location;
	       				
	       				ReturnLocation(enumLocationOnDemandResult.OK, curLocation);
       				}
				}
				catch (Exception ex)
				{
					ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onLocationChanged");
				}
			}

			/**
			 * Provider and status changes are ignored; only the timer limits the wait.
			 */
			@Override
			public void onProviderDisabled(String provider) 
			{
			}

			@Override
			public void onProviderEnabled(String provider) 
			{
			}

			@Override
			public void onStatusChanged(String provider, int status,	Bundle extras) 
			{
			}

		}
}
