// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
package com.sollaria.eldblelib;

public enum EldBroadcastTypes {
    ELD_DATA_RECORD, ELD_BUFFER_RECORD, ELD_CACHED_RECORD, ELD_UNKNOWN
}
