/*
 * Encodes GPS signal state as an integer (lost 0, fix 1). fromInteger maps an integer back to its
 * constant and returns UNDEFINED for any other value.
 */
package gps;

public enum enumGPSSignalStatus {
   UNDEFINED(-1),
   GPS_LOST(0),
   GPS_FIX(1);
   
   public int value = -1;
	
   private enumGPSSignalStatus(int value) {         
      this.value = value;
   }
   
   public int GetValue() {
      return value;
   }   
   
	public static enumGPSSignalStatus fromInteger(int value) {
		enumGPSSignalStatus[] eventValue = values();
		for(int i=0; i < eventValue.length; i++){
			if (eventValue[i].value == value){
				return eventValue[i];
			}
		}	
		return UNDEFINED;
	}	
   
}
