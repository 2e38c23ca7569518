/*
 * Groups the sync enums with a payload of user ID, device ID and an untyped object; the IDs
 * default to -1 and empty text.
 */
package synchronization;

public class beSyncInfo {
	
	public enum enumSyncType {
		XmlString(1),JSON (2),SoapObject(3);
		
		private int value;

		enumSyncType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum enumSyncStatus {
		STOPED,STARTED,PAUSED,EXECUTING;
	}
	
	public enum enumACK{
		
		/**
		 * The codes are not sequential, so use getValue rather than ordinal().
		 */
		ACK(2),NAK_RETRY(1),NAK_ERROR(9);

		private int value;

		enumACK(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	public int UserID=-1;
	public String DeviceID="";
	public Object Obj;
	public enumSyncType SyncType;
	

}
