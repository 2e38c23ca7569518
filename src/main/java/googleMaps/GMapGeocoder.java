/*
 * Turns a latitude/longitude pair into a street address by calling an HTTP JSON geocoding service
 * and reading the first result's address components into a beAddress. The service base URL comes
 * from shared preferences, the full URL is passed through Encryption.GetGoogleURLKey, and the
 * connection uses fixed read and connect timeouts. Errors go to ExceptionManager rather than to
 * the caller.
 */
package googleMaps;

import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import gps.beAddress;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Encryption;
import utilities.Utilities;

public class GMapGeocoder 
{
	public static final String MODE_DRIVING = "driving";
	public static final String MODE_WALKING = "walking";
	
	
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects.
	 */
	private final int TIMEOUT_READ = 15000;
    private final int TIMEOUT_CONNECTION = 20000;
	
	
	/**
	 * Returns null unless the reply is HTTP 200, non-empty, has status OK and holds at least one
	 * result; past that point, an exception during parsing returns the partly filled address.
	 */
	public beAddress ReverseGeocoding(double dblLatitude, double dblLongitude) 
    {
		HttpURLConnection cn = null;
		beAddress oResult = null;
		try 
	    {
	    	// A run points it at another geocoding service through this preference
	    	String strURL = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("pref_geocoderUrl", "https://maps.googleapis.com/maps/api/geocode/json")
	    			+ "?latlng=" + dblLatitude + "," + dblLongitude;
	    	// The URL returned by Encryption replaces the one built above and is the one actually
	    	// opened.
	    	strURL = Encryption.GetGoogleURLKey(strURL);

			URL url = new URL(strURL);
			cn = (HttpURLConnection)url.openConnection();
			cn.setReadTimeout(TIMEOUT_READ);
			cn.setConnectTimeout(TIMEOUT_CONNECTION);
			
	        if (cn.getResponseCode() == HttpURLConnection.HTTP_OK) 
	        {
	           InputStream in = new BufferedInputStream(cn.getInputStream());
	           
	           String strJSON = Utilities.convertInputStreamToString(in);
	           if (!(strJSON.equals("")))
	           {
		           JSONObject jRet = new JSONObject(strJSON);
		           if (jRet.has("status"))
		           {
		        	   if (jRet.getString("status").equals("OK"))
		        	   {
		        		   JSONArray jResults = jRet.getJSONArray("results");
		        		   if (jResults.length() > 0)
		        		   {
		        			   // Only the first result is read; any later results are ignored.
		        			   JSONArray jAddressParts = jResults.getJSONObject(0).getJSONArray("address_components");
		        			   
		        			   oResult = new beAddress();
		        			   oResult.Latitude = dblLatitude;
		        			   oResult.Longitude = dblLongitude;
		        			   
		        			   for (int i = 0; i < jAddressParts.length(); i ++)
		        			   {
		        				   JSONObject jAddressPartAttrs = jAddressParts.getJSONObject(i);
		        				   // Each component is classified by the first entry in its types
		        				   // array alone, and components with any other first type are
		        				   // skipped.
		        				   String strType = jAddressPartAttrs.getJSONArray("types").getString(0);
		        				   if (strType.equals("street_number"))
		        				   {
			        				   // Street number and route are appended in the order the
			        				   // service lists them, each followed by a space; e.g. "12"
			        				   // then "Main St" gives "12 Main St " with a trailing space.
			        				   oResult.Address1 = oResult.Address1 + jAddressPartAttrs.getString("long_name") + " ";
		        				   }
		        				   else if (strType.equals("route"))
		        				   {
			        				   oResult.Address1 = oResult.Address1 + jAddressPartAttrs.getString("long_name") + " ";
		        				   }
		        				   else if (strType.equals("sublocality_level_1"))
		        				   {
			        				   oResult.Address1 = oResult.Address1 + jAddressPartAttrs.getString("long_name");
		        				   }
		        				   else if (strType.equals("sublocality_level_1"))
		        				   {
			        				   oResult.Address1 = oResult.Address1 + jAddressPartAttrs.getString("long_name");
		        				   }
		        				   else if (strType.equals("locality"))
		        				   {
			        				   oResult.City = oResult.City + jAddressPartAttrs.getString("long_name");
		        				   }
		        				   else if (strType.equals("administrative_area_level_1"))
		        				   {
			        				   oResult.State = oResult.State + jAddressPartAttrs.getString("long_name");
		        				   }
		        				   else if (strType.equals("country"))
		        				   {
			        				   // Country and postal code take short_name, while the other
			        				   // fields take long_name.
			        				   oResult.CountryCode = oResult.CountryCode + jAddressPartAttrs.getString("short_name");
		        				   }	
		        				   else if (strType.equals("postal_code"))
		        				   {
			        				   oResult.PostalCode = oResult.PostalCode + jAddressPartAttrs.getString("short_name");
		        				   }		        				   
		        			   }
		        		   }
		        	   }
		           }
	           }
	        }
	    } 
	    catch (Exception e)
	    {
	    	// Any failure, including JSON parse errors, is published here and not rethrown, so
	    	// callers only see null or a partial result.
	    	ExceptionManager.Publish(e,getClass().getSimpleName(),"ReverseGeocoding");
	    }
	    finally
	    {
	    	if(cn != null)
	    	{
	    		try
	    		{
	    			// Runs on every path; errors from disconnect are swallowed so they cannot
	    			// replace the return value.
	    			cn.disconnect();
	    		}
	    		catch (Exception e)
		    	{
	    			
		    	}
	    	}
	    }
		return oResult;
    }	
}
