package googleMaps;

public enum enumMapActions 
{
	UNDEFINED(-1),
	PAINT_MARKER(0), //creates a marker
	DRIVING_DIRECTIONS(1), //gets driving directions
	PAINT_MARKERS(2), //creates markers
	PAINT_MARKERS_POLYLINE(3); //creates markers and connects them with a polyline
	
	private int actionID = 0;
	
	private enumMapActions(int actionID)
	{
		this.actionID = actionID;
	}
	
	public int getValue()
	{
		return this.actionID;
	}
	
	public static enumMapActions fromInteger(int x) 
	{
		for (enumMapActions curr : enumMapActions.values()) 
			{
				if(curr.getValue() == x) return curr;
			}
		
		return enumMapActions.UNDEFINED;
	}
}
