/*
 * Carries a sync outcome code with a server message and a data string. The no-argument form starts
 * as UNDEFINED, and each constructor fills any string it does not take with empty text.
 */
package synchronization;

public class beSyncResult {
		
	public enum enumSyncResult {
		UNDEFINED(0),OK(1),PROCESSISRUNNING(2), 
		NODATA(3),
		CONNECTIONERROR(1001),
		FAILED(1002),
		INVALIDCREDENTIALS(1003),
		SVRMESSAGE(1004),
		FAILEDPROCESSINGDATA(1005),
		CONNECTIONDISABLED(1006);
		
		private int value;

		enumSyncResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
	    /**
	     * Scans values() in order for a matching int; no match gives UNDEFINED, e.g. 1003 gives
	     * INVALIDCREDENTIALS and 7 gives UNDEFINED.
	     */
	    public static enumSyncResult fromInteger(int x) {
	        for(enumSyncResult l_el :enumSyncResult.values())
	            if(l_el.getValue() == x)
	                return l_el;
	        return  enumSyncResult.UNDEFINED;
	    }
	}
	
	public enumSyncResult Result;
	public String ServerMessage;
	public String Data;
	
	public beSyncResult (){
		Result = enumSyncResult.UNDEFINED;
		ServerMessage ="";
		Data ="";
	}
	
	public beSyncResult (enumSyncResult result, String svrMessage){
		Result = result;
		ServerMessage = svrMessage;
		Data ="";
	}
	
	public beSyncResult (enumSyncResult result, String svrMessage, String data){
		Result = result;
		ServerMessage = svrMessage;
		Data = data;
	}
	
	public beSyncResult (enumSyncResult result){
		this.Result = result;
		this.ServerMessage = "";
		this.Data ="";
	}

}
