/*
 * Lists the supported navigation map apps, each with a fixed integer code and a display name, and
 * maps each one to the package name, service class name and processor class name used for it.
 * Lookups work both ways: fromInteger and fromPackageName scan the constants and fall back to
 * UNDEFINED when nothing matches.
 */
package general;

public enum enumMapPlugin
{
	UNDEFINED(0,"Undefined"), //UNDEFINED
	FLEET_3D(1,"Sygic Fleet 3D"), //3D sygic fleet map plugin
	TRUCK_3D(2,"Sygic Truck 3D"), //3D sygic truck map plugin
	TAXI_3D(3,"Sygic Taxi 3D"), //3D sygic taxi map plugin
	DRIVE_2D(4,"Sygic 2D"), //2D map plugin
	OSMAND_PLUS(5,"OsmAnd plus"), // OsmAnd plus
	OSMAND(6,"OsmAnd"); // OsmAnd

	public int value = -1;
	public String appName = "";
	
	private enumMapPlugin (int pValue, String pAppName)
	{
		this.value = pValue;
		this.appName = pAppName;
		
	}
	
	public int GetValue()
	{
		return this.value;
	}
	
	public String GetAppName()
	{
		return this.appName;
	}
	
	/**
	 * Linear scan over values(); e.g. 5 gives OSMAND_PLUS, while 9 or any other unlisted code
	 * gives UNDEFINED, as does 0 since UNDEFINED carries that code.
	 */
	public static enumMapPlugin fromInteger(int x) 
	{
		for (enumMapPlugin curr : enumMapPlugin.values())
				{
					if(curr.value == x) return curr;
				} 
		return enumMapPlugin.UNDEFINED;
	}
	
	/**
	 * Matches against GetPackageName(), so the package strings below are the lookup keys; a null
	 * argument matches nothing, because String.equals returns false for null, and yields
	 * UNDEFINED.
	 */
	public static enumMapPlugin fromPackageName(String packageName) 
	{
		for (enumMapPlugin curr : enumMapPlugin.values())
				{
					if(curr.GetPackageName().equals(packageName)) return curr;
				} 
		return enumMapPlugin.UNDEFINED;
	}
	

	public String GetClassName()
	{
		String className = "";
		// UNDEFINED has no case and returns the initial empty string; for the two OsmAnd entries
		// the class name is the package name itself.
		switch (this)
			{
				case FLEET_3D:
					className = "com.sygic.fleet.SygicService";
					break;
				case TRUCK_3D:
					className = "com.sygic.truck.SygicService";
					break;
				case TAXI_3D:
					className = "com.sygic.taxi.SygicService";
					break;
				case DRIVE_2D:
					className = "com.sygic.drive.SygicService";
					break;
				case OSMAND_PLUS:
					className = "net.osmand.plus";
					break;
				case OSMAND:
					className = "net.osmand";
					break;
			}
		return className;
	}
	
	public String GetPackageName()
	{
		String packageName = "";
		switch (this)
			{
				case FLEET_3D:
					packageName = "com.sygic.fleet";
					break;
				case TRUCK_3D:
					packageName = "com.sygic.truck";
					break;
				case TAXI_3D:
					packageName = "com.sygic.taxi";
					break;
				case DRIVE_2D:
					packageName = "com.sygic.drive";
					break;
				case OSMAND_PLUS:
					packageName = "net.osmand.plus";
					break;
				case OSMAND:
					packageName = "net.osmand";
					break;
			}
		return packageName;
	}
	
	public String ProcessorClass()
	{
		String processorClass = "";
		// Several plugins share a processor: the three 3D entries all map to one class, and the
		// two OsmAnd entries map to another.
		switch (this)
		{
			case FLEET_3D:
				processorClass = "sygicmaps3d.SygicRemoteMaps";
				break;
			case TRUCK_3D:
				processorClass = "sygicmaps3d.SygicRemoteMaps";
				break;
			case TAXI_3D:
				processorClass = "sygicmaps3d.SygicRemoteMaps";
				break;
			case DRIVE_2D:
				processorClass = "sygicmaps2d.SygicRemoteMaps";
				break;
			case OSMAND_PLUS:
				processorClass = "osmand.OsmandMaps";
				break;
			case OSMAND:
				processorClass = "osmand.OsmandMaps";
				break;
		}
		return processorClass;
	}

}
