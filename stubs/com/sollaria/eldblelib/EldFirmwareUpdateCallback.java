// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
package com.sollaria.eldblelib;

public interface EldFirmwareUpdateCallback {
    void onUpdateNotification(String message);
}
