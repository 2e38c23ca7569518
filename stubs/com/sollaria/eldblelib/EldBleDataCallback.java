// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
package com.sollaria.eldblelib;

public interface EldBleDataCallback {
    void OnDataRecord(EldBroadcast broadcast, EldBroadcastTypes type);
}
