/*
 * Describes a point of interest as a coordinate with a radius, plus distance, ETA and IN/OUT event
 * fields. It can be turned into an android Location or into a field-by-field copy.
 */
package gps;

import android.location.Location;

import exceptions.ExceptionManager;

public class bePOI implements Cloneable 
{
	public int Entity, EntityID;
	public int ID;
	public int Heading = -1;
	public double Latitude = 0;   
	public double Longitude = 0;
	public double RadiusMts = 0;
	public double Distance = -1;
	public double RealDistance = -1;
	public long ETAMaxSpeed = -1;
	public enumPOIEvent Event = enumPOIEvent.NOCHANGED;
	
	public enum enumPOIEvent
	{
		NOCHANGED(-1),
		IN(1),
		OUT(2);
		
		
		public int eventID = 0;
		enumPOIEvent(int pRes)
		{
			eventID = pRes;
		}
		
		public int getEventID() { return eventID; }
	}
	
	public bePOI()
	{
	}
    /**
     * The third argument is stored in Heading; ID, the distances and Event keep their defaults.
     */
    public bePOI(int idCompany, int idUnit, int idEvent, double gpsLatitude, double gpsLongitud, double radiusMts)
    {
    	this.Entity = idCompany;
    	this.EntityID = idUnit;
    	this.Heading = idEvent;
    	this.Latitude = gpsLatitude;
    	this.Longitude = gpsLongitud;
        this.RadiusMts = radiusMts;
    }
    
    public Location GetLocation()
	{
		// The provider name is empty; only latitude and longitude are set.
		Location retLocation = new Location("");
		retLocation.setLatitude(this.Latitude);
		retLocation.setLongitude(this.Longitude);
		
		return retLocation;
	}
	/**
	 * Object.clone copies every field, and all of them are primitives or an enum constant, so the
	 * copy shares no mutable state. Returns null if cloning fails.
	 */
	public bePOI Copy()
	{
		bePOI retPOI = null;

		try
		{
			retPOI = (bePOI) this.clone();
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Copy", false);
		}
		
		return retPOI;
	}
}
