/*
 * Lists the stages of a Wi-Fi Direct connection attempt, each with an integer id from 0 to 5 that
 * getID returns.
 */
package ecm;

public enum enumWIFIDirectStatus {
    INITIAL_PROCESS (0),
    CREATING_WIFI_DIRECT_CONNECTION (1),
    DISCOVERING_WIFI_DIRECT_PEERS (2),
    WIFI_DIRECT_PEERS_DISCOVERED (3),
    WIFI_DIRECT_CONNECTION_PROCESS_FINISH (4),
    WIFI_CONNECTION_SUCCESFULLY (5);
    public int value = 0;

    // Constructor
    enumWIFIDirectStatus(int _value){
        this.value = _value;
    }

    public int getID(){
        return this.value;
    }
}
