/*
 * Holds one location's coordinates, source details and postal fields, and GetFullAddress joins the
 * postal parts into one line. LocationOnDemand fills the coordinates and, when geocoding succeeds,
 * the postal fields.
 */
package gps;

public class beAddress 
{
	public String Address1 = "";
	public String Address2 = "";
	public String City = "";
	public String State = "";
	public String PostalCode = "";
	public String CountryCode = "";
	public double Latitude = 0;
	public double Longitude = 0;
	public String Provider = "";
	public float Accuracy = 0;
	public long GpsTime = 0;
	public double Altitude = 0;
	public double Distance = 0;
	/**
	 * LocationOnDemand sets this true only after copying the geocoded fields, and its poll loop
	 * waits on this flag.
	 */
	public boolean ReverseGeocoding = false;
	
	public beAddress()
	{
	}
	public beAddress(String address1, String address2, String city, String state, String postalCode, String countryCode, double latitude, double longitude, float accuracy, String provider)
	{
		this.Address1 = address1;
		this.Address2 = address2;
		this.City = city;
		this.State = state;
		this.PostalCode = postalCode;
		this.CountryCode = countryCode;
		this.Latitude = latitude;
		this.Longitude = longitude;
		this.Accuracy = accuracy;
		this.Provider = provider;
	}
	
	//aux functions
	public String GetFullAddress()
	{
		// Example: Address1 "Main St", Address2 "", City "Springfield", State "", PostalCode
		// "12345" gives "Main St, Springfield, 12345". If an exception is thrown, the string built
		// so far is returned.
		String FullAddress = "";
		
		try
		{
			//create an string with the full address
			FullAddress = this.Address1.trim() + " " + this.Address2.trim();
			FullAddress = FullAddress.trim();
			
			// An empty part adds neither itself nor a separator
			FullAddress += (FullAddress.equals("") || this.City.trim().equals("") ? "" : ", ") + this.City.trim();
			FullAddress += (FullAddress.equals("") || this.State.trim().equals("") ? "" : ", ") + this.State.trim();
			FullAddress += (FullAddress.equals("") || this.PostalCode.trim().equals("") ? "" : ", ") + this.PostalCode.trim();
			FullAddress = FullAddress.trim().replace(", ,", "");
		}
		catch (Exception ex)
		{
		}
		
		return FullAddress;
	}
}
