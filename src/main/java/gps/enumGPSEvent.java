/*
 * Gives each GPS or device event an integer ID and turns those IDs into outgoing event code
 * strings. fromInteger maps an ID back to its constant. GetEventCode switches on the same integer
 * IDs, so a caller can pass getEventID() straight in. Adding or renumbering a constant therefore
 * also needs a matching case in GetEventCode.
 */
package gps;

public enum enumGPSEvent {
   UNDEFINED(-1),
   HEARTBEAT(0),
   IGNITION_ON(1),
   IGNITION_OFF(2),
   MOVING(3),
   IDLING_START(4),
   IDLING_END(5), 
   STOPPED(6),
   TRAVEL_START(7),
   TRAVEL_STOP(8),
   SPEEDING_START(9),
   SPEEDING_END(10),
   UNPLUGGED(11),
   POWERUP(12),
   BATTERY_LEVEL_DOWN(13),
   PING_REQUESTED(14),
   GPS_PROV_DISABLED(15),
   GPS_PROV_ENABLED(16),
   NETWORK_PROV_DISABLED(17),
   NETWORK_PROV_ENABLED(18),
   BOOT_COMPLETED(19),
   TURNBYTURN(20),
   LOGIN(21),
   LOGOUT(22),
   POI_IN(23),
   POI_OUT(24), 
   GPS_LOST(25),
   GPS_FOUND(26), 
   ECM_READER_CONNECTED(27),
   ECM_READER_DISCONNECTED(28),
   IN_COVERAGE(29),
   OUT_COVERAGE(30),
   WIFI_CONNECTED(31),
   WIFI_DISCONNECTED(32),
   MOBILE_DATA_CONNECTED(33),
   MOBILE_DATA_DISCONNECTED(34);
   
   /**
    * Set only by the constructor. The IDs run from -1 to 34 with no repeats, so fromInteger
    * matches at most one constant.
    */
   public int eventID = 0;
	
   private enumGPSEvent(int eventID) {         
      this.eventID = eventID;
   }
   
   public int getEventID() {
      return eventID;
   }
   
   /**
    * Decimal text of the ID, for example "23" for POI_IN. This is not the event code that
    * GetEventCode returns.
    */
   public String getEventID_AsString() {
      return String.valueOf(eventID);
   }
   
   /**
	 * 
	 * GetEventByID
	 *
	 */
	public static enumGPSEvent fromInteger(int eventID) {
		// Scans the constants in declaration order. An unknown ID such as 99 returns UNDEFINED
		// instead of null, so callers always get a constant.
		enumGPSEvent[] eventByHeartbeatReason = values();
		for(int i=0; i < eventByHeartbeatReason.length; i++){
			if (eventByHeartbeatReason[i].eventID == eventID){
				return eventByHeartbeatReason[i];
			}
		}	
		return UNDEFINED;
	}
	
	/*Devuelve el codigo de evento*/
	public static String GetEventCode(int Event)
	{
		// Any Event with no case below keeps "00". This includes -1, the ID of UNDEFINED.
		String result = "00";
		
		switch (Event) {
			case 0:
				result = "48";
				break;
			case 1:
				result = "01";
				break;
			case 2:
				result = "02";
				break;
			case 3:
				result = "03";
				break;
			case 4:
				result = "45";
				break;
			case 5:
				result = "52";
				break;
			case 6:
				result = "05";
				break;
			case 7:
				result = "08";
				break;
			case 8:
				result = "09";
				break;
			case 9:
				result = "38";
				break;
			case 10:
				result = "34";
				break;
			case 11:
				result = "43";
				break;
			case 12:
				result = "06";
				break;
			case 13:
				result = "46";
				break;
			case 14:
				result = "07";
				break;
			case 15:
				result = "157";
				break;
			case 16:
				result = "158";
				break;
			case 17:
				result = "159";
				break;
			case 18:
				result = "160";
				break;
			case 19:
				result = "161";
				break;
			// TURNBYTURN (20) returns "03", the same code as MOVING (3), so a code cannot always
			// be traced back to one event.
			case 20:
				result = "03";
				break;
			case 21:
				result = "162";
				break;
			case 22:
				result = "163";
				break;
			case 23:
				result = "74";
				break;
			case 24:
				result = "75";
				break;
			case 25:
				result = "81";
				break;
			case 26:
				result = "80";
				break;
			case 27:
				result = "178";
				break;
			case 28:
				result = "179";
				break;
			case 29:
				result = "94";
				break;
			case 30:
				result = "95";
				break;
			case 31:
				result = "180";
				break;
			case 32:
				result = "181";
				break;
			case 33:
				result = "182";
				break;
			case 34:
				result = "183";
				break;
		}

		return result;
	}
	
}
