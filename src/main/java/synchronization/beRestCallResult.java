/*
 * Holds the outcome of a REST call as an error code plus the response text.
 */
package synchronization;

public class beRestCallResult {
	
	public enumErrorCode ErrorCode;
    public String Result ="";
    
    public enum enumErrorCode {
    	
    	OK(0),
        CONNECTION_ERROR(1),
        CONNECTION_DISABLED(2),
        REQUEST_EXCEPTION(3),
        RESPONSE_INVALID(4),
        SERVERMESSAGE(5),
        UNDEFINED (10),
        PROVISIONING(11),
        LIMITREQUEST(1011);
        
        private int value = 0;
        
        enumErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * Maps an int back to a code; any unlisted value gives UNDEFINED, e.g. 6 gives UNDEFINED
         * and 1011 gives LIMITREQUEST.
         */
        public static enumErrorCode fromInteger(int x) {
            switch(x) {
            case 0:
                return OK;
            case 1:
                return CONNECTION_ERROR;
            case 2:
                return CONNECTION_DISABLED;
            case 3:
                return REQUEST_EXCEPTION;
            case 4:
            	return RESPONSE_INVALID;
            case 5:
            	return SERVERMESSAGE;
            case 10:
                return UNDEFINED;
            case 11:
            	return PROVISIONING;
            case 1011:
            	return LIMITREQUEST;
            }
            return UNDEFINED;
        }
    }
    
    /**
     * Leaves ErrorCode null and Result empty.
     */
    public beRestCallResult (){
    	
    }

    
    public beRestCallResult( enumErrorCode errorCode, String result){
    	ErrorCode = errorCode;
    	Result = result;
    }
    
    /**
     * A result given without a code is taken as OK.
     */
    public beRestCallResult(String result){
    	ErrorCode = enumErrorCode.OK;
    	Result = result;
    }
}
