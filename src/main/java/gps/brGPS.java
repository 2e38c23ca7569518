/*
 * Forwards each POI operation to a newly created daGPS and returns its result unchanged;
 * exceptions from daGPS pass through to the caller.
 */
package gps;

import java.util.ArrayList;

public class brGPS 
{ 
	/**
	 * Both the returned long and whatever is put into pPOIs come from daGPS.GetPOIsToCalculate.
	 */
	public long GetPOIsToCalculate(boolean pOnlyDeliveryRoutes, ArrayList<bePOI> pPOIs)throws Exception
	{
		long retval = 0;
		
		daGPS objDA = new daGPS(); 
		retval = objDA.GetPOIsToCalculate(pOnlyDeliveryRoutes, pPOIs);

		return retval;
	}
	
	public boolean DeletePOI(int pintEntity, int pintEntityID)throws Exception
	{
		boolean retval = true;
		
		daGPS objDA = new daGPS();
		retval = objDA.DeletePOI(pintEntity, pintEntityID);
		
		return retval;
	}
	
	public boolean DeleteAllPOIs()throws Exception
	{
		boolean retval = true;
		
		daGPS objDA = new daGPS();
		retval = objDA.DeleteAllPOIs();
		
		return retval;
	}
	
	public boolean CreatePOIs(ArrayList<bePOI> pPOIs)throws Exception
	{
		boolean retval = true;
		
		daGPS objDA = new daGPS();
		retval = objDA.CreatePOIs(pPOIs);
		
		return retval;
	}
}
